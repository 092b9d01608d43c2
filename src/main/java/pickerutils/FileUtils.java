package pickerutils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pickercallbacks.TaskCallbacks;
import pickermodel.FileItem;

/**
 * Loads the entries of a folder for the picker's list.
 */
@SuppressWarnings("deprecation")
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Lists dir through the filter on a background thread, folders first, each group by name.
     * On the UI thread, callbacks.onStart runs first; at the end, items is replaced by backItem
     * (when not null, at index 0) and the entries, then callbacks.onFinish runs. A folder that
     * cannot be listed gives no entries. Returns the started task, which may be cancelled.
     */
    public static AsyncTask<Void, Void, List<FileItem>> loadFilesAsync(List<FileItem> items, FileItem backItem,
            File dir, FileFilterHelper filter, TaskCallbacks callbacks) {
        return new LoadTask(items, backItem, dir, filter, callbacks).execute();
    }

    /** The path shown under the folder name: the folder's absolute path. */
    public static String getDisplayPath(Context context, File file) {
        return file.getAbsolutePath();
    }

    private static class LoadTask extends AsyncTask<Void, Void, List<FileItem>> {

        private final List<FileItem> items;
        private final FileItem backItem;
        private final File dir;
        private final FileFilterHelper filter;
        private final TaskCallbacks callbacks;

        LoadTask(List<FileItem> items, FileItem backItem, File dir, FileFilterHelper filter, TaskCallbacks callbacks) {
            this.items = items;
            this.backItem = backItem;
            this.dir = dir;
            this.filter = filter;
            this.callbacks = callbacks;
        }

        @Override
        protected void onPreExecute() {
            callbacks.onStart();
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            File[] files = dir.listFiles(filter);
            List<File> sorted = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
            Collections.sort(sorted, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            List<FileItem> result = new ArrayList<>();
            for (File file : sorted)
                result.add(new FileItem(file));
            return result;
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            items.clear();
            if (backItem != null)
                items.add(backItem);
            items.addAll(result);
            callbacks.onFinish();
        }
    }
}
