/*
 * Maps the picker's layout names onto the app's generated R.layout ids.
 */
package pickerresources;

import com.ralroza.recorder.R;

/**
 * The layouts of the file picker.
 */
public final class FilePickerLayouts {
    public static final int dialog_file_picker = R.layout.dialog_file_picker;
    /**
     * FileAdapter inflates this once for each row.
     */
    public static final int item_file_picker = R.layout.item_file_picker;

    private FilePickerLayouts() {
    }
}
