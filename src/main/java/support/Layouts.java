/*
 * Maps a layout name onto the app's generated R.layout id.
 */
package support;

import com.ralroza.recorder.R;

/** SafAccessActivity's layouts. */
public final class Layouts {
    public static final int dialog_saf_access = R.layout.dialog_saf_access;

    private Layouts() {
    }
}
