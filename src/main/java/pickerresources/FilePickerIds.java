/*
 * Maps the view ids that the picker code uses onto the app's generated R.id values; the private
 * constructor keeps it a constant holder.
 */
package pickerresources;

import com.ralroza.recorder.R;

/**
 * The view ids of dialog_file_picker and of its row, item_file_picker.
 */
public final class FilePickerIds {
    public static final int file_list = R.id.file_list;
    public static final int progress_bar = R.id.progress_bar;
    public static final int select = R.id.select;
    public static final int dname = R.id.dname;
    public static final int title = R.id.title;
    public static final int dir_path = R.id.dir_path;
    public static final int cancel = R.id.cancel;
    /**
     * FileAdapter's ViewHolder looks up these two in every inflated row.
     */
    public static final int file_name = R.id.file_name;
    public static final int file_check = R.id.file_check;

    private FilePickerIds() {
    }
}
