/*
 * Holds one menu id copied from R; no instances.
 */
package feedbackkit;

import com.ralroza.recorder.R;

/** FeedbackActivity's menus. */
public final class MenuRes {
    public static final int feedback = R.menu.feedback;

    private MenuRes() {
    }
}
