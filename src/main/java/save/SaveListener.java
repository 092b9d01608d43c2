package save;

import com.ralroza.recorder.model.Recording;

/**
 * Told on the UI thread when a trimmed recording has been saved.
 */
public interface SaveListener {
    void onSaved(Recording recording);
}
