// Stand-in for outside code that can't be had: a hook that other builds attach to every screen
// on resume. Here attach() does nothing.
package botX.mod.hook;

import android.app.Activity;

/** Attached by each screen in onResume. */
public final class ActivityHook {

    private ActivityHook() {
    }

    public static void attach(Activity activity) {
    }
}
