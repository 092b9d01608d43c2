/*
 * Holds one layout id copied from R; no instances.
 */
package feedbackkit;

import com.ralroza.recorder.R;

/** FeedbackActivity's layouts. */
public final class LayoutRes {
    public static final int activity_feedback = R.layout.activity_feedback;

    private LayoutRes() {
    }
}
