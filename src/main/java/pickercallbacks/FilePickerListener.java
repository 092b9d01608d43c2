package pickercallbacks;

import java.util.List;

/**
 * Receives the absolute paths chosen in a FilePickerDialog.
 */
public interface FilePickerListener {
    void onFilesSelected(List<String> files);
}
