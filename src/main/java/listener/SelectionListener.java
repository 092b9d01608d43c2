package listener;

import android.view.View;

import com.ralroza.recorder.model.Recording;

/**
 * Told of the taps on a recording row and of a long press, which starts a selection or opens the
 * row's menu.
 */
public interface SelectionListener extends ItemClickListener {
    /** Returns true when the long press was consumed. */
    boolean onRecordingLongClick(View view, Recording recording);
}
