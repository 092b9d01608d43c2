/*
 * Maps FilePickerPreference's declared attributes onto the app's generated R.styleable values.
 */
package pickerresources;

import com.ralroza.recorder.R;

/**
 * The XML attributes of FilePickerPreference.
 */
public final class FilePickerStyleables {
    /**
     * The array is passed to obtainStyledAttributes, and each index constant below picks one
     * attribute's slot in the returned TypedArray.
     */
    public static final int[] FilePickerPreference = R.styleable.FilePickerPreference;
    public static final int FilePickerPreference_selection_mode = R.styleable.FilePickerPreference_selection_mode;
    public static final int FilePickerPreference_selection_type = R.styleable.FilePickerPreference_selection_type;
    public static final int FilePickerPreference_root_dir = R.styleable.FilePickerPreference_root_dir;
    public static final int FilePickerPreference_error_dir = R.styleable.FilePickerPreference_error_dir;
    public static final int FilePickerPreference_extensions = R.styleable.FilePickerPreference_extensions;
    public static final int FilePickerPreference_title_text = R.styleable.FilePickerPreference_title_text;

    private FilePickerStyleables() {
    }
}
