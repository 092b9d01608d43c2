// Stand-in for the media player's track info, which Robolectric's ShadowMediaPlayer must be given
// for every data source: the duration of the recording behind a MediaStore Uri or a path, read
// from the file itself (the WAV header, or the MP3 frames counted).
package host;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Knows the files of the MediaStore stand-in; any other source stays unknown to the player. */
public class MediaPlayerInfo implements ShadowMediaPlayer.MediaInfoProvider {
    // Layer III bit rates in kbit/s by index: MPEG 1, then MPEG 2 and 2.5
    private static final int[][] BIT_RATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    private final Context context;
    private final MediaStoreProvider mediaStore;

    MediaPlayerInfo(Context context, MediaStoreProvider mediaStore) {
        this.context = context;
        this.mediaStore = mediaStore;
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        try (Cursor cursor = mediaStore.query(Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID, Media.DATA}, null, null, null)) {
            while (cursor.moveToNext()) {
                boolean found = source.equals(DataSource.toDataSource(cursor.getString(1)));
                for (String volume : new String[]{"external", "external_primary"})
                    found |= source.equals(DataSource.toDataSource(context,
                            ContentUris.withAppendedId(Media.getContentUri(volume), cursor.getLong(0))));
                if (found) return new ShadowMediaPlayer.MediaInfo((int) durationOf(new File(cursor.getString(1))), 0);
            }
        }
        return null;
    }

    /** The duration of a WAV or MP3 file in milliseconds, 0 when it holds no audio. */
    static long durationOf(File file) {
        try {
            final byte[] bytes = Files.readAllBytes(file.toPath());
            if (bytes.length >= 44 && new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF"))
                // the data that follows RecorderService's 44-byte header, at the header's byte rate
                return (bytes.length - 44) * 1000L / Math.max(1, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(28));
            // MPEG layer III frames, after an ID3v2 tag if there is one
            int position = bytes.length >= 10 && new String(bytes, 0, 3, StandardCharsets.US_ASCII).equals("ID3")
                    ? 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | bytes[9] & 0x7f) : 0;
            double seconds = 0;
            for (; position + 4 <= bytes.length; position++) {
                final int header = ByteBuffer.wrap(bytes, position, 4).getInt();
                final int version = header >> 19 & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
                final int bitRateIndex = header >> 12 & 15;
                final int sampleRateIndex = header >> 10 & 3;
                if ((header & 0xffe00000) != 0xffe00000 || version == 1 || (header >> 17 & 3) != 1
                        || bitRateIndex == 0 || bitRateIndex == 15 || sampleRateIndex == 3) continue;
                final int sampleRate = SAMPLE_RATES[sampleRateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                final int samples = version == 3 ? 1152 : 576;
                final int bitRate = BIT_RATES[version == 3 ? 0 : 1][bitRateIndex] * 1000;
                seconds += (double) samples / sampleRate;
                position += samples / 8 * bitRate / sampleRate + (header >> 9 & 1) - 1;
            }
            return Math.round(seconds * 1000);
        } catch (IOException e) {
            return 0;
        }
    }
}
