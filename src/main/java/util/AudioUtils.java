package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ralroza.androidlame.WaveReader;
import com.ralroza.recorder.R;
import com.ralroza.recorder.model.Recording;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Storage, duration, time format and sharing helpers for recordings.
 */
public final class AudioUtils {

    /** Bit rates in kbps by header index: MPEG-1 layer III, then MPEG-2 and 2.5 layer III. */
    private static final int[] MPEG1_BIT_RATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BIT_RATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /** MPEG-1 sample rates by header index; MPEG-2 halves them and MPEG-2.5 quarters them. */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private AudioUtils() {
    }

    /** Format 3 gives hh:mm:ss (for an hour or more), any other mm:ss. */
    public static String formatTime(int millis, int format) {
        int seconds = millis / 1000;
        if (format == 3) {
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(int millis) {
        return formatTime(millis, millis >= 3600000 ? 3 : 2);
    }

    /** From Android 10 recordings are written and listed through MediaStore. */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** MediaStore.createDeleteRequest needs Android 11. */
    public static boolean isBatchDeleteSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** MediaStore RELATIVE_PATH of new recordings: "Music/<app name>/". */
    public static String getRelativePath(Context context) {
        return Environment.DIRECTORY_MUSIC + "/" + context.getString(R.string.app_name) + "/";
    }

    /**
     * The recordings folder on the file path: below Android 10 the folder chosen in the settings
     * (Prefs.Key.SAVE_FOLDER), else the same place as getRelativePath.
     */
    public static File getRecordingsDir(Context context) {
        if (!isScopedStorage()) {
            return new File(Prefs.getString(Prefs.Key.SAVE_FOLDER, Prefs.PrefDefault.RECORDINGS_PATH));
        }
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                context.getString(R.string.app_name));
    }

    /** Duration in ms read from the file itself; 0 when it cannot be read. */
    public static int getDurationFromPath(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readDuration(in);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** Duration in ms read from the content itself; 0 when it cannot be read. */
    public static int getDurationFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? 0 : readDuration(in);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** A WAV file starts with "RIFF"; anything else is read as MP3 frames. */
    private static int readDuration(InputStream input) throws IOException {
        InputStream in = new BufferedInputStream(input);
        in.mark(4);
        byte[] magic = new byte[4];
        boolean wave = readFully(in, magic) && "RIFF".equals(new String(magic, "US-ASCII"));
        in.reset();
        if (wave) {
            WaveReader reader = new WaveReader(in);
            reader.openWave();
            return reader.getLength();
        }
        return readMp3Duration(in);
    }

    /**
     * Walks the MPEG layer III frames after any ID3v2 tag and sums their samples; it stops at the
     * first bytes that are no frame header (an ID3v1 tag, or the end).
     */
    private static int readMp3Duration(InputStream in) throws IOException {
        byte[] header = new byte[10];
        in.mark(header.length);
        if (!readFully(in, header)) return 0;
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // The tag size is stored in four 7-bit bytes and leaves out the 10-byte header
            int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | header[9] & 0x7f;
            if (!skipFully(in, size)) return 0;
        } else {
            in.reset();
        }
        header = new byte[4];
        long samples = 0;
        int sampleRate = 0;
        while (readFully(in, header)) {
            int b1 = header[1] & 0xff, b2 = header[2] & 0xff;
            int version = b1 >> 3 & 3, layer = b1 >> 1 & 3, bitRateIndex = b2 >> 4, rateIndex = b2 >> 2 & 3;
            // version 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5 (1 is reserved); layer 1 is layer III
            if ((header[0] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer != 1
                    || bitRateIndex == 0 || bitRateIndex == 15 || rateIndex == 3) break;
            boolean mpeg1 = version == 3;
            sampleRate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int frameSamples = mpeg1 ? 1152 : 576;
            int bitRate = (mpeg1 ? MPEG1_BIT_RATES : MPEG2_BIT_RATES)[bitRateIndex] * 1000;
            int frameLength = frameSamples / 8 * bitRate / sampleRate + (b2 >> 1 & 1);
            samples += frameSamples;
            if (!skipFully(in, frameLength - header.length)) break;
        }
        return sampleRate == 0 ? 0 : (int) (samples * 1000 / sampleRate);
    }

    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        for (int read = 0, n; read < buffer.length; read += n) {
            if ((n = in.read(buffer, read, buffer.length - read)) < 0) return false;
        }
        return true;
    }

    private static boolean skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) return false;
                skipped = 1;
            }
            count -= skipped;
        }
        return true;
    }

    /** Shares one recording through a chooser. */
    public static void share(Context context, Recording recording) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(recording.getMimeType())
                .putExtra(Intent.EXTRA_STREAM, recording.getUri())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /** Shares several recordings through a chooser. */
    public static void shareRecordings(Context context, ArrayList<Recording> recordings) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Recording recording : recordings) uris.add(recording.getUri());
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }
}
