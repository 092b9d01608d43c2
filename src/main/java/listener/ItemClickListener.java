package listener;

import android.view.View;

import com.ralroza.recorder.model.Recording;

/**
 * Told when a recording row of a list is tapped.
 */
public interface ItemClickListener {
    /** The row itself was tapped. */
    void onRecordingSelected(View view, Recording recording);

    /** The row's avatar was tapped. */
    void onRecordingClick(View view, Recording recording);

    /** The row's overflow icon was tapped. */
    void onRecordingMenuClick(View view, Recording recording);
}
