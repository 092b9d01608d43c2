package pickermodel;

import java.io.File;

/**
 * One row of the file list: a file or folder, shown under its own name unless another is set
 * (the entry that leads up is named "...").
 */
public class FileItem {

    private final File file;
    private String name;

    public FileItem(File file) {
        this.file = file;
        this.name = file.getName();
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
