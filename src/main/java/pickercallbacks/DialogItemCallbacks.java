package pickercallbacks;

import android.view.View;

/**
 * Told when a row of the file list is tapped.
 */
public interface DialogItemCallbacks {
    /** The row at position (an index into the listed items) was tapped. */
    void onItemClick(View view, int position);
}
