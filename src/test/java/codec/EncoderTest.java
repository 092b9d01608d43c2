/*
 * Robolectric tests of Encoder, which prepares a MediaStore recording and writes the part between
 * two millisecond offsets to a stream while reporting progress. Sources are built in memory and
 * stored through the content resolver: MP3 through the LAME encoder, and WAV behind a 44-byte
 * header. The tests check where a tone lands after an MP3 cut, how long a cut lasts, that a
 * listener returning false stops both prepare and encode, and that mismatched content is refused.
 */
package codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralroza.androidlame.AndroidLame;
import com.ralroza.androidlame.AndroidLameTest;
import com.ralroza.androidlame.LameBuilder;
import com.ralroza.androidlame.WaveReader;
import com.ralroza.recorder.model.Recording;

import host.HostStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import util.AudioUtils;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
    private static final int RATE = 44100;
    /**
     * One MPEG-1 layer III frame of 1152 samples, about 26.1 ms at 44.1 kHz.
     */
    private static final double FRAME_MS = 1152 * 1000.0 / RATE;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostStandIns.install(RuntimeEnvironment.getApplication());
    }

    /**
     * A tone from 1 s to 2 s in 3 s of silence, cut from 500 to 1500 ms. The cut keeps the
     * source's decoded sound from 500 ms on (with the encoder's lead-in, so the tone starts after
     * two lead-ins), and lasts the range plus the encoder's own overhead, within one frame.
     */
    @Test
    public void cutsMp3ToTheRangeAtItsOffset() throws IOException {
        final byte[] source = mp3(toneInSilence(), 128);
        final byte[] out = cut(store("take.mp3", source), 500, 1500, fraction -> true);
        // The tone starts at 1000 ms in the input, so any later onset after decoding is the
        // encoder's lead-in.
        final double leadIn = onsetMs(source) - 1000;
        // The decoded source from 500 ms on already carries one lead-in, and re-encoding adds a
        // second. For example, a 50 ms lead-in puts the tone at 500 + 2 × 50 = 600 ms, and a 3 ms
        // tolerance is allowed.
        assertEquals(500 + 2 * leadIn, onsetMs(out), 3);
        // Measures the time the frames add beyond the 3000 ms of input, read the way the app reads
        // durations.
        final int overhead = duration(source) - 3000;
        // The same overhead is expected on the 1000 ms range, within one frame.
        assertEquals(1000 + overhead, duration(out), FRAME_MS);
    }

    /** 10 s at 64 kbit/s, cut 6.0 to 9.2 s: the end of the range is still in the decoder after the last read. */
    @Test
    public void cutsMp3ToTheWholeRange() throws IOException {
        // Silence is enough here, because only the decoded length is measured.
        final byte[] out = cut(store("take.mp3", mp3(new short[10 * RATE], 64)), 6000, 9200, fraction -> true);
        // The cut must decode to 3.2 s of samples, within two frames (about 52 ms).
        assertEquals(3200, AndroidLameTest.decode(out)[0].length * 1000.0 / RATE, 2 * FRAME_MS);
    }

    @Test
    public void aListenerThatReturnsFalseStopsTheWork() throws IOException {
        final int[] calls = {0};
        final Encoder decoding = Encoder.create(context, store("take.mp3", mp3(toneInSilence(), 128)));
        // The first call makes calls[0] 1, and 1 > 1 is false, so prepare stops after one report.
        decoding.prepare(fraction -> ++calls[0] > 1);
        assertEquals(1, calls[0]);

        // The encode's first call makes calls[0] 2, and 2 > 2 is false, so encoding stops after
        // one report. The prepare inside cut has its own listener.
        final byte[] out = cut(store("take.wav", wave(new byte[3 * RATE * 4])), 0, 3000, fraction -> ++calls[0] > 2);
        assertEquals(2, calls[0]);
        // A full 3 s of 16-bit stereo is 3 × 44100 × 4 = 529200 bytes. Stopping early must leave
        // under a tenth of that, 52920 bytes.
        assertTrue(out.length < 3 * RATE * 4 / 10);
    }

    @Test
    public void refusesWhatIsNeitherWaveNorMp3() throws IOException {
        // Each case pairs a name and content that do not fit together: wave data named .txt, text
        // named .wav, and text named .mp3.
        final byte[] text = "Neither a wave nor an MP3 frame.".getBytes(StandardCharsets.US_ASCII);
        assertThrows(IOException.class, () -> cut(store("notes.txt", wave(new byte[4])), 0, 1, f -> true));
        // Text named .wav reaches the wave reader, which rejects it with its own exception type.
        assertThrows(WaveReader.InvalidWaveException.class, () -> cut(store("notes.wav", text), 0, 1, f -> true));
        assertThrows(IOException.class, () -> cut(store("notes.mp3", text), 0, 1, f -> true));
    }

    private byte[] cut(Recording origin, int startMs, int endMs, Encoder.ProgressListener listener) throws IOException {
        final Encoder encoder = Encoder.create(context, origin);
        // Prepares with a listener that never stops, so only the encode listener can end the work
        // early.
        encoder.prepare(fraction -> true);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.encode(out, startMs, endMs, listener);
        return out.toByteArray();
    }

    /** A recording in the MediaStore, as the recordings list gives it. */
    private Recording store(String name, byte[] bytes) throws IOException {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri("external"), values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return new Recording(ContentUris.parseId(uri), name, "", 3000, bytes.length, 0);
    }

    /** 16-bit stereo at 44.1 kHz. */
    private static byte[] wave(byte[] data) {
        // Header fields in order: the RIFF size (36 + data length), fmt chunk size 16, PCM format
        // 1, 2 channels, 44100 Hz, byte rate 176400, block align 4 and 16 bits per sample, then
        // the data chunk and its length.
        return ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(RATE).putInt(RATE * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
    }

    /** 3 s of mono: a 440 Hz tone from 1 s to 2 s, silence around it. */
    private static short[] toneInSilence() {
        final short[] samples = new short[3 * RATE];
        // The amplitude of 12000 is well above the 3000 threshold that onsetMs looks for.
        for (int i = RATE; i < 2 * RATE; i++) samples[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / RATE));
        return samples;
    }

    private static byte[] mp3(short[] samples, int bitrate) {
        final AndroidLame lame = new LameBuilder().setInSampleRate(RATE).setOutSampleRate(RATE)
                .setOutChannels(1).setMode(LameBuilder.Mode.MONO).setOutBitrate(bitrate).build();
        // Leaves room for the whole encoded stream: 7200 bytes plus 1.25 bytes per sample.
        final byte[] buffer = new byte[(int) (7200 + samples.length * 1.25)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same samples go to both channel arguments, and the encoder is set to mono output.
        out.write(buffer, 0, lame.encode(samples, samples, samples.length, buffer));
        // flush writes out the frames still buffered, and without it the end of the sound would be
        // missing.
        out.write(buffer, 0, lame.flush(buffer));
        lame.close();
        return out.toByteArray();
    }

    /** The duration that the app reads from an MP3 file (its frames). */
    private int duration(byte[] mp3) throws IOException {
        final File file = new File(context.getCacheDir(), "duration.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(mp3);
        }
        // Goes through the app's own duration reader, which takes a file path and not bytes, hence
        // the cache file.
        return AudioUtils.getDurationFromPath(context, file.getPath());
    }

    /** Where the decoded sound first gets loud. */
    private static double onsetMs(byte[] mp3) {
        final short[] left = AndroidLameTest.decode(mp3)[0];
        // Scans only the first channel. The first sample above 3000 in magnitude marks the onset,
        // and -1 means none is found.
        for (int i = 0; i < left.length; i++) if (Math.abs(left[i]) > 3000) return i * 1000.0 / RATE;
        return -1;
    }
}
