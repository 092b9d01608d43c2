/*
 * Checks AudioUtils time formatting and duration reading. The test files are built byte by byte in
 * a ByteBuffer and written to the app's files folder, so getDurationFromPath reads a real file.
 */
package util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatTimeWithAndWithoutHours() {
        // 3723000 ms is 3723 s, or 1 h 2 min 3 s. 83999 ms gives "01:23", so the leftover 999 ms
        // is dropped, not rounded up to 01:24.
        assertEquals("01:02:03", AudioUtils.formatTime(3723000, 3));
        assertEquals("01:23", AudioUtils.formatTime(83999, 2));
    }

    /** 1.5 s of 8 kHz mono 16-bit PCM, with a LIST chunk before the data. */
    @Test
    public void waveDurationComesFromItsHeader() throws IOException {
        // The byte rate of 16000 is 8000 samples a second times 2 bytes, so 24000 data bytes last
        // 1.5 s. The 12-byte LIST chunk between fmt and data means the reader must skip chunks to
        // find the data.
        ByteBuffer wave = ByteBuffer.allocate(44 + 12 + 24000).order(ByteOrder.LITTLE_ENDIAN);
        wave.put(ascii("RIFF")).putInt(wave.capacity() - 8).put(ascii("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put(ascii("LIST")).putInt(4).put(ascii("INFO"))
                .put(ascii("data")).putInt(24000);
        assertEquals(1500, AudioUtils.getDurationFromPath(context, write("take.wav", wave.array())));
    }

    /** An ID3v2 tag, 100 MPEG-1 layer III frames (128 kbps, 44.1 kHz) and an ID3v1 tag. */
    @Test
    public void mp3DurationCountsItsFrames() throws IOException {
        ByteBuffer mp3 = ByteBuffer.allocate(30 + 100 * 417 + 128);
        mp3.put(ascii("ID3")).put(new byte[]{3, 0, 0, 0, 0, 0, 20}).position(30);
        for (int frame = 0; frame < 100; frame++) {
            // Each frame gets a 4-byte header and 413 skipped bytes, 417 in all, the frame length
            // for 128 kbps at 44.1 kHz.
            mp3.putInt(0xFFFB9000).position(mp3.position() + 413);
        }
        mp3.put(ascii("TAG"));
        // A layer III frame holds 1152 samples, so 100 frames at 44100 Hz last 2612 ms after
        // integer division.
        assertEquals(100 * 1152 * 1000 / 44100, AudioUtils.getDurationFromPath(context, write("take.mp3", mp3.array())));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private String write(String name, byte[] bytes) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }
}
