package pickermodel;

import android.os.Environment;

import java.io.File;

/**
 * What a FilePickerDialog lists and what it lets the user choose.
 */
public class PickerConfig {
    /** 0: one path (a tapped file, or the folder shown); 1: every checked path. */
    public int selectionMode = 0;
    /** 0: files, 1: folders, 2: both. */
    public int selectionType = 0;
    /** The top folder: the list starts here and goes no higher. */
    public File rootDir = Environment.getExternalStorageDirectory();
    /** The folder shown instead when rootDir is missing. */
    public File errorDir = rootDir;
    /** Extensions of the files listed, without the dot; null lists every file. */
    public String[] extensions = null;
}
