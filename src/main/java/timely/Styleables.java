/*
 * Gathers the TimelyTimeView attribute array and the indexes of its five attributes as constants
 * of the timely package.
 */
package timely;

import com.ralroza.recorder.R;

/**
 * The XML attributes of TimelyTimeView.
 */
public final class Styleables {
    /**
     * Pass this array to obtainStyledAttributes. Each int below is an index into the TypedArray
     * that the call returns.
     */
    public static final int[] TimelyTimeView = R.styleable.TimelyTimeView;
    public static final int TimelyTimeView_text_color = R.styleable.TimelyTimeView_text_color;
    public static final int TimelyTimeView_rounded_corner = R.styleable.TimelyTimeView_rounded_corner;
    public static final int TimelyTimeView_separator_text_size = R.styleable.TimelyTimeView_separator_text_size;
    public static final int TimelyTimeView_stroke_width = R.styleable.TimelyTimeView_stroke_width;
    public static final int TimelyTimeView_animation_type = R.styleable.TimelyTimeView_animation_type;

    private Styleables() {
    }
}
