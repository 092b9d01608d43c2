package helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ralroza.recorder.model.Recording;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import common.ConnectivityUtils;
import listener.LoadListener;
import util.AudioUtils;
import util.Prefs;

/**
 * Loads the app's recordings from the MediaStore off the main thread: under scoped storage the
 * rows of its relative path, else the files of its folder. They are sorted by the current sort and
 * handed to the listener on the main thread, unless the task was cancelled.
 */
public class RecordingsLoader extends AsyncTask<Void, Void, List<Recording>> {
    private final Context context;
    private final LoadListener listener;

    public RecordingsLoader(Context context, LoadListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected List<Recording> doInBackground(Void... voids) {
        final List<Recording> recordings = new ArrayList<>();
        final Uri collection = AudioUtils.isScopedStorage() ?
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final File folder = AudioUtils.getRecordingsDir(context);
        final String selection;
        final String[] selectionArgs;
        if (AudioUtils.isScopedStorage()) {
            selection = MediaStore.Audio.Media.RELATIVE_PATH + " = ?";
            selectionArgs = new String[]{AudioUtils.getRelativePath(context)};
        } else {
            selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            selectionArgs = new String[]{folder.getPath() + "/%"};
        }
        try (Cursor cursor = context.getContentResolver().query(collection, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATE_MODIFIED},
                selection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                final String name = cursor.getString(1);
                final String path = cursor.getString(2);
                // Only .mp3 and .wav files; on the file path, only those right in the folder
                if (!accept(name) || !AudioUtils.isScopedStorage() && !folder.equals(new File(path).getParentFile())) {
                    continue;
                }
                recordings.add(new Recording(cursor.getLong(0), name, path, cursor.getInt(3),
                        cursor.getLong(4), cursor.getLong(5) * 1000));
            }
        }
        sort(recordings);
        return recordings;
    }

    @Override
    protected void onPostExecute(List<Recording> recordings) {
        listener.onRecordingsLoaded(recordings);
    }

    private static boolean accept(String name) {
        return name != null && (name.toLowerCase().endsWith(".mp3") || name.toLowerCase().endsWith(".wav"));
    }

    /**
     * Sorts by Prefs.PrefKey.sortBy (0 date, 1 name, 2 duration, 3 type) in the order stored for
     * that field: 0 ascending (oldest, A to Z, shortest), 1 descending.
     */
    private void sort(List<Recording> recordings) {
        final int sortType = Prefs.getInt(Prefs.PrefKey.sortBy, 0);
        final Comparator<Recording> comparator;
        final String orderKey;
        if (sortType == 0) {
            comparator = (r1, r2) -> Long.compare(r1.getLastModified(), r2.getLastModified());
            orderKey = Prefs.PrefKey.sortDateOrder;
        } else if (sortType == 1) {
            comparator = (r1, r2) -> ConnectivityUtils.normalize(r1.getDisplayName())
                    .compareToIgnoreCase(ConnectivityUtils.normalize(r2.getDisplayName()));
            orderKey = Prefs.PrefKey.sortNameOrder;
        } else if (sortType == 2) {
            // A duration the MediaStore does not know yet is read from the file
            for (Recording recording : recordings) {
                if (recording.getDuration() <= 0) {
                    recording.setDuration(AudioUtils.getDurationFromPath(context, recording.getPath()));
                }
            }
            comparator = (r1, r2) -> Integer.compare(r1.getDuration(), r2.getDuration());
            orderKey = Prefs.PrefKey.sortDurationOrder;
        } else {
            comparator = (r1, r2) -> r1.getExtension().compareToIgnoreCase(r2.getExtension());
            orderKey = Prefs.PrefKey.sortTypeOrder;
        }
        Collections.sort(recordings, Prefs.getInt(orderKey, 0) == 0 ? comparator : Collections.reverseOrder(comparator));
    }
}
