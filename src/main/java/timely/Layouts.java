package timely;

import com.ralroza.recorder.R;

/**
 * The layout resources of TimelyTimeView.
 */
public final class Layouts {
    public static final int timely_timeview_layout = R.layout.timely_timeview_layout;

    private Layouts() {
    }
}
