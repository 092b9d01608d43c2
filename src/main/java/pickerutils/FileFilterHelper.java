package pickerutils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import pickermodel.PickerConfig;

/**
 * Lets through every folder, and the files that the picker may list: none when it picks folders
 * only, else those whose extension is one of the configured ones (any case), or all when none is
 * configured.
 */
public class FileFilterHelper implements FileFilter {

    private final PickerConfig config;

    public FileFilterHelper(PickerConfig config) {
        this.config = config;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory())
            return true;
        if (config.selectionType == 1)
            return false;
        if (config.extensions == null)
            return true;
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : config.extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }
}
