package listener;

import com.ralroza.recorder.model.Recording;

import java.util.List;

/**
 * Told when the recordings are loaded. A screen that never starts a helper.RecordingsLoader (the
 * player) has nothing to do with either event.
 */
public interface LoadListener {
    /** The recordings, sorted by the current sort; called on the main thread. */
    default void onRecordingsLoaded(List<Recording> recordings) {
    }

    /** The user asked for the recordings to be loaded again. */
    default void onRefresh() {
    }
}
