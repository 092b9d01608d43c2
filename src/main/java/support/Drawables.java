/*
 * Maps a drawable name onto the app's generated R.drawable id.
 */
package support;

import com.ralroza.recorder.R;

/** SafAccessActivity's drawables. */
public final class Drawables {
    public static final int ic_dialog_storage = R.drawable.ic_dialog_storage;

    private Drawables() {
    }
}
