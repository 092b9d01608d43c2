/*
 * Holds five string ids, each copied from the app's R class; the private constructor prevents
 * instances.
 */
package feedbackkit;

import com.ralroza.recorder.R;

/** FeedbackActivity's strings. */
public final class StringRes {
    public static final int not_be_empty = R.string.not_be_empty;
    public static final int feedback = R.string.feedback;
    public static final int thank_you_for_your_feedback = R.string.thank_you_for_your_feedback;
    public static final int ok = R.string.ok;
    public static final int error = R.string.error;

    private StringRes() {
    }
}
