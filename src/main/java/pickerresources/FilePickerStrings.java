/*
 * Maps the picker's message and button text names onto the app's generated R.string ids, for use
 * wherever a string resource id is taken.
 */
package pickerresources;

import com.ralroza.recorder.R;

/**
 * The strings of the file picker.
 */
public final class FilePickerStrings {
    public static final int msg_no_files_or_folder_selected = R.string.msg_no_files_or_folder_selected;
    public static final int msg_cannot_be_accessed = R.string.msg_cannot_be_accessed;
    public static final int select = R.string.select;

    private FilePickerStrings() {
    }
}
