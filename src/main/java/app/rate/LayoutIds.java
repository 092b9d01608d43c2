/*
 * Re-exports a generated layout resource id as a named constant.
 */
package app.rate;

import com.ralroza.recorder.R;

/** RateDialog's layouts. */
public final class LayoutIds {
    public static final int dialog_rate = R.layout.dialog_rate;

    /**
     * Private, so the class is never instantiated.
     */
    private LayoutIds() {
    }
}
