/*
 * Holds one drawable id copied from the app's R; no instances.
 */
package feedbackkit;

import com.ralroza.recorder.R;

/** FeedbackActivity's drawables. */
public final class DrawableRes {
    public static final int ic_dialog_feedback = R.drawable.ic_dialog_feedback;

    private DrawableRes() {
    }
}
