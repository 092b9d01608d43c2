/*
 * Holds the two dimension ids that TimelyTimeView reads as constants of the timely package, and
 * nothing creates an instance.
 */
package timely;

import com.ralroza.recorder.R;

/**
 * The dimension resources of TimelyTimeView.
 */
public final class Dimens {
    public static final int ttv_separators_text_size = R.dimen.ttv_separators_text_size;
    public static final int ttv_stroke_width = R.dimen.ttv_stroke_width;

    private Dimens() {
    }
}
