/*
 * Gathers the string ids that SafAccessActivity uses as constants of the support package, and the
 * private constructor keeps anyone from creating an instance.
 */
package support;

import com.ralroza.recorder.R;

/** SafAccessActivity's strings. */
public final class Strings {
    public static final int needs_access_title = R.string.needs_access_title;
    public static final int needs_access_msg = R.string.needs_access_msg;
    public static final int ok = R.string.ok;
    public static final int cancel = R.string.cancel;

    private Strings() {
    }
}
