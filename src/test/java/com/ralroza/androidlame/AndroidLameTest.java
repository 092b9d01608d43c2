/*
 * Checks that a stereo MP3 made by AndroidLame keeps its two channels' tones apart. encode writes
 * one sine per channel into an interleaved 16-bit buffer, feeds it to the encoder chunk by chunk
 * and then flushes it. decode runs the bytes through jump3r's MPGLib into separate left and right
 * arrays. frequency counts rising zero crossings over one second to read each channel's pitch. The
 * test expects about two seconds of samples, 440 Hz on the left and 1000 Hz on the right, each
 * within 5 Hz.
 */
package com.ralroza.androidlame;

import static org.junit.Assert.assertEquals;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class AndroidLameTest {
    private static final int SAMPLE_RATE = 44100;
    private static final int SECONDS = 2;

    @Test
    public void stereoKeepsTheInterleavedChannelsApart() {
        final short[][] decoded = decode(encode(2, 440, 1000));
        // The decoded length may differ from 88200 by the encoder's delay and padding, so a tenth
        // of a second (4410 samples) of slack is allowed.
        assertEquals(SECONDS * SAMPLE_RATE, decoded[0].length, SAMPLE_RATE / 10);
        assertEquals(440, frequency(decoded[0]), 5);
        assertEquals(1000, frequency(decoded[1]), 5);
    }

    /** Encodes a tone per channel the way RecorderService does: one interleaved buffer at a time. */
    private static byte[] encode(int channels, double left, double right) {
        final AndroidLame lame = new LameBuilder()
                .setInSampleRate(SAMPLE_RATE)
                .setOutChannels(channels)
                .setMode(channels == 1 ? LameBuilder.Mode.MONO : LameBuilder.Mode.STEREO)
                .setOutBitrate(128)
                .setOutSampleRate(SAMPLE_RATE)
                .setScaleInput(1f)
                .setId3tagTitle("Test tone")
                .setId3tagArtist("Recorder")
                .setId3tagAlbum(null)
                .setId3tagComment(null)
                .setId3tagYear("2024")
                .build();
        // 3584 shorts hold 1792 stereo frames per call, or 3584 mono frames.
        final short[] inputBuffer = new short[3584];
        // For the 3584-sample buffer this gives 7200 + 3584 * 2 * 1.25 = 16160 bytes of room for
        // one encode call's output.
        final byte[] mp3Buffer = new byte[(int) (7200 + inputBuffer.length * 2 * 1.25)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // frames counts samples per channel in one chunk: 3584 / 2 = 1792 for stereo.
        final int frames = inputBuffer.length / channels;
        // 88200 / 1792 is about 49.2, so 50 chunks run and the last one is partial.
        for (int start = 0; start < SECONDS * SAMPLE_RATE; start += frames) {
            for (int i = 0; i < frames; i++)
                for (int channel = 0; channel < channels; channel++)
                    inputBuffer[i * channels + channel] = (short) (12000 * Math.sin(
                            2 * Math.PI * (channel == 0 ? left : right) * (start + i) / SAMPLE_RATE));
            // readSize counts interleaved samples, not frames: the last chunk has 88200 - 49 *
            // 1792 = 392 frames, so 784 samples. The rest of the buffer is filled but not passed
            // to the encoder.
            final int readSize = Math.min(frames, SECONDS * SAMPLE_RATE - start) * channels;
            // The same interleaved buffer goes in both the left and right slots; the returned
            // count of MP3 bytes is appended to out.
            out.write(mp3Buffer, 0, lame.encode(inputBuffer, inputBuffer, readSize, mp3Buffer));
        }
        // flush writes out the frames the encoder still holds, so the end of the tone is included.
        out.write(mp3Buffer, 0, lame.flush(mp3Buffer));
        lame.close();
        return out.toByteArray();
    }

    /** The left and right samples, decoded by jump3r's MPEG decoder. */
    public static short[][] decode(byte[] mp3) {
        final MPGLib mpgLib = new MPGLib();
        final Interface mpgInterface = new Interface();
        final Common common = new Common();
        // The modules must be wired before hip_decode_init: MPGLib needs Interface and Common, and
        // Interface needs VBRTag and Common.
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(new VBRTag(), common);
        final MPGLib.mpstr_tag decoder = mpgLib.hip_decode_init();
        // 1152 samples per channel is one MPEG-1 Layer III frame, the most that one decode call
        // returns.
        final short[] left = new short[1152];
        final short[] right = new short[1152];
        // The room allowed is 50 samples per MP3 byte. At 128 kbit/s, 16000 bytes a second carry
        // 44100 samples, which is about 2.8 per byte.
        final short[][] out = {new short[mp3.length * 50], new short[mp3.length * 50]};
        int length = 0;
        for (int start = 0; start < mp3.length; start += 1024) {
            final byte[] chunk = Arrays.copyOfRange(mp3, start, Math.min(mp3.length, start + 1024));
            // The first call feeds the chunk. Later calls pass length 0 to take further frames
            // already buffered, until n is no longer positive and more input is needed.
            for (int n = mpgLib.hip_decode1_headers(decoder, chunk, chunk.length, left, right, new MP3Data()); n > 0;
                 n = mpgLib.hip_decode1_headers(decoder, chunk, 0, left, right, new MP3Data())) {
                System.arraycopy(left, 0, out[0], length, n);
                System.arraycopy(right, 0, out[1], length, n);
                length += n;
            }
        }
        return new short[][]{Arrays.copyOf(out[0], length), Arrays.copyOf(out[1], length)};
    }

    /** The rising zero crossings of the middle second, which is the frequency in Hz. */
    private static int frequency(short[] samples) {
        int crossings = 0;
        // The loop covers the middle second, from sample 22050 to 66150, which avoids the start
        // and end the encoder shifts or pads. Each rising crossing is one cycle, so the count is
        // the frequency in Hz.
        for (int i = SAMPLE_RATE / 2; i < SAMPLE_RATE * 3 / 2; i++)
            if (samples[i - 1] < 0 && samples[i] >= 0) crossings++;
        return crossings;
    }
}
