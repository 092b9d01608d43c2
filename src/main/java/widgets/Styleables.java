/*
 * Gathers the ColorView attribute array and the indexes of its shape, color, border color and
 * border width attributes as constants of the widgets package.
 */
package widgets;

import com.ralroza.recorder.R;

/**
 * The XML attributes of ColorView.
 */
public final class Styleables {
    /**
     * The int constants below index the TypedArray obtained with this array.
     */
    public static final int[] ColorView = R.styleable.ColorView;
    public static final int ColorView_mp_cv_shape = R.styleable.ColorView_mp_cv_shape;
    public static final int ColorView_mp_cv_color = R.styleable.ColorView_mp_cv_color;
    public static final int ColorView_mp_cv_border_color = R.styleable.ColorView_mp_cv_border_color;
    public static final int ColorView_mp_cv_border_width = R.styleable.ColorView_mp_cv_border_width;

    private Styleables() {
    }
}
