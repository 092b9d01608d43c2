package helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;

import com.ralroza.recorder.model.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HostStandIns;
import listener.LoadListener;
import util.AudioUtils;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class RecordingsLoaderTest {
    private static final long T0 = 1600000000000L;
    private static final String[] ORDER_KEYS = {Prefs.PrefKey.sortDateOrder, Prefs.PrefKey.sortNameOrder,
            Prefs.PrefKey.sortDurationOrder, Prefs.PrefKey.sortTypeOrder};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Adds a pending row, writes its WAV file (8-bit mono at 1 kHz: a byte a millisecond) and publishes the row. */
    public static Recording addRecording(String relativePath, String name, int millis, long lastModified) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Media.RELATIVE_PATH, relativePath);
        values.put(Media.DISPLAY_NAME, name);
        values.put(Media.IS_PENDING, 1);
        Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor cursor = resolver.query(uri, new String[]{Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = new File(cursor.getString(0));
        }
        ByteBuffer bytes = ByteBuffer.allocate(44 + millis).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put("RIFF".getBytes()).putInt(36 + millis).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(millis);
        Files.write(file.toPath(), bytes.array());
        file.setLastModified(lastModified);
        values.clear();
        values.put(Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return new Recording(ContentUris.parseId(uri), name, file.getPath(), millis, 44 + millis, lastModified);
    }

    /** The names loaded with sortBy in the given order (the other fields' orders opposite). */
    private List<String> load(int sortBy, int order) throws Exception {
        Prefs.putInt(Prefs.PrefKey.sortBy, sortBy);
        for (String key : ORDER_KEYS) Prefs.putInt(key, key.equals(ORDER_KEYS[sortBy]) ? order : 1 - order);
        List<String> names = new ArrayList<>();
        RecordingsLoader loader = new RecordingsLoader(app, new LoadListener() {
            @Override
            public void onRecordingsLoaded(List<Recording> recordings) {
                for (Recording recording : recordings) names.add(recording.getDisplayName());
            }
        });
        loader.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    @Test
    public void loadsTheAppsRecordingsInTheChosenOrder() throws Exception {
        HostStandIns.install(app);
        String folder = AudioUtils.getRelativePath(app);
        addRecording(folder, "b.wav", 3000, T0 + 2000);
        addRecording(folder, "a.wav", 1000, T0 + 3000);
        addRecording(folder, "c.mp3", 2000, T0 + 1000);
        // Neither a file of another kind nor one of another folder is the app's recording.
        addRecording(folder, "notes.txt", 500, T0);
        addRecording("Music/Other/", "other.wav", 500, T0);

        assertEquals(Arrays.asList("c.mp3", "b.wav", "a.wav"), load(0, 0));
        assertEquals(Arrays.asList("a.wav", "b.wav", "c.mp3"), load(1, 0));
        assertEquals(Arrays.asList("b.wav", "c.mp3", "a.wav"), load(2, 1));
        assertEquals(Arrays.asList("c.mp3", "b.wav", "a.wav"), load(3, 0));
    }
}
