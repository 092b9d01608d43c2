package codec;

import android.content.Context;
import android.media.AudioFormat;

import com.ralroza.androidlame.AndroidLame;
import com.ralroza.androidlame.LameBuilder;
import com.ralroza.androidlame.WaveReader;
import com.ralroza.recorder.model.Recording;
import com.ralroza.recorder.service.RecorderService;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import util.AudioUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Cuts a range out of a recording, in the recording's own format. prepare reads the
 * source: a WAV file is read in place, from the format in its header; an MP3 file is decoded to
 * 16-bit PCM in a cache file. encode then writes the range as WAV, with its header, or encodes it to
 * MP3 again at the source's bit rate. A file that is neither WAV nor MP3 is refused.
 */
public class Encoder {
    /** Receives the fraction of the work done, 0 to 1; returning false stops the work. */
    public interface ProgressListener {
        boolean onProgress(double fraction);
    }

    /** PCM frames (one sample of every channel) per step of the work. */
    private static final int FRAMES = 8192;

    private final Context context;
    private final Recording origin;
    private int channels;
    private int sampleRate;
    /** Bytes per PCM frame. */
    private int frameSize;
    /** Bytes of PCM in the source. */
    private long dataSize;
    /** The decoded PCM of an MP3 source, and its bit rate in kbit/s. */
    private File pcmFile;
    private int bitrate;

    private Encoder(Context context, Recording origin) {
        this.context = context;
        this.origin = origin;
    }

    /** Nothing is read yet: a file that can't be used fails in prepare. */
    public static Encoder create(Context context, Recording origin) {
        return new Encoder(context, origin);
    }

    /** Prepares the source (by its extension), reporting the progress of an MP3 decode. */
    public void prepare(ProgressListener listener) throws IOException {
        if (origin.isMp3()) {
            decodeMp3(listener);
        } else if ("wav".equalsIgnoreCase(origin.getExtension())) {
            try (InputStream in = openSource()) {
                final WaveReader reader = new WaveReader(in);
                reader.openWave();
                channels = reader.getChannels();
                sampleRate = reader.getSampleRate();
                frameSize = reader.getByteRate() / sampleRate;
                dataSize = reader.getDataSize();
            }
            listener.onProgress(1);
        } else {
            throw new IOException("Neither WAV nor MP3: " + origin.getDisplayName());
        }
    }

    /**
     * Writes the range from startMs to endMs (clipped to the source) to out, and closes it. When
     * the listener returns false, it stops there.
     */
    public void encode(OutputStream out, int startMs, int endMs, ProgressListener listener) throws IOException {
        final long start = Math.min(dataSize, (long) startMs * sampleRate / 1000 * frameSize);
        final long length = Math.min(dataSize, (long) endMs * sampleRate / 1000 * frameSize) - start;
        final byte[] buffer = new byte[FRAMES * frameSize];
        final short[] samples = new short[FRAMES * channels];
        final byte[] mp3Buffer = new byte[(int) (7200 + samples.length * 1.25)];
        final AndroidLame lame = pcmFile == null ? null : new LameBuilder()
                .setInSampleRate(sampleRate)
                .setOutSampleRate(sampleRate)
                .setOutChannels(channels)
                .setMode(channels == 1 ? LameBuilder.Mode.MONO : LameBuilder.Mode.STEREO)
                .setOutBitrate(bitrate)
                .build();
        try (OutputStream output = out; DataInputStream in = new DataInputStream(openPcm())) {
            for (long skipped = 0; skipped < start; ) {
                final int n = in.skipBytes((int) Math.min(start - skipped, Integer.MAX_VALUE));
                if (n <= 0) throw new EOFException();
                skipped += n;
            }
            if (lame == null) output.write(new RecorderService.WavHeader(sampleRate,
                    channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                    frameSize == channels ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
                    44 + length).toBytes());
            for (long done = 0; done < length; ) {
                final int size = (int) Math.min(buffer.length, length - done);
                in.readFully(buffer, 0, size);
                if (lame == null) {
                    output.write(buffer, 0, size);
                } else {
                    ByteBuffer.wrap(buffer, 0, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, size / 2);
                    output.write(mp3Buffer, 0, lame.encode(samples, samples, size / 2, mp3Buffer));
                }
                done += size;
                if (!listener.onProgress((double) done / length)) return;
            }
            if (lame != null) output.write(mp3Buffer, 0, lame.flush(mp3Buffer));
        } finally {
            if (lame != null) lame.close();
            if (pcmFile != null) pcmFile.delete();
        }
    }

    /**
     * Decodes the MP3 source into pcmFile, as interleaved 16-bit little-endian samples. The progress
     * is the part of the recording's size read so far.
     */
    private void decodeMp3(ProgressListener listener) throws IOException {
        final MPGLib mpgLib = new MPGLib();
        final Interface mpgInterface = new Interface();
        final Common common = new Common();
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(new VBRTag(), common);
        final MPGLib.mpstr_tag decoder = mpgLib.hip_decode_init();
        final MP3Data info = new MP3Data();
        final short[] left = new short[1152];
        final short[] right = new short[1152];
        final byte[] input = new byte[16384];
        final ByteBuffer pcm = ByteBuffer.allocate(4 * left.length).order(ByteOrder.LITTLE_ENDIAN);
        pcmFile = File.createTempFile("trim", ".pcm", context.getCacheDir());
        long bytesRead = 0;
        boolean complete = false;
        try (InputStream in = openSource(); OutputStream out = new BufferedOutputStream(new FileOutputStream(pcmFile))) {
            for (int read; (read = in.read(input)) > 0; ) {
                // The decoder also answers 0 for a step that gives no samples (the VBR header, the
                // first header, the end of a frame): only a third 0 in a row means it needs more data
                for (int n = mpgLib.hip_decode1_headers(decoder, input, read, left, right, info), zeros = 0;
                     n >= 0 && (zeros = n > 0 ? 0 : zeros + 1) < 3;
                     n = mpgLib.hip_decode1_headers(decoder, input, 0, left, right, info)) {
                    pcm.clear();
                    for (int i = 0; i < n; i++) {
                        pcm.putShort(left[i]);
                        if (info.stereo == 2) pcm.putShort(right[i]);
                    }
                    out.write(pcm.array(), 0, pcm.position());
                }
                bytesRead += read;
                if (!listener.onProgress(Math.min(1, (double) bytesRead / origin.getSize()))) return;
            }
            complete = info.header_parsed;
        } finally {
            mpgLib.hip_decode_exit(decoder);
            // A stopped, failed or empty decode leaves no file behind
            if (!complete) pcmFile.delete();
        }
        if (!complete) throw new IOException("No MP3 frames in " + origin.getDisplayName());
        channels = info.stereo;
        sampleRate = info.samplerate;
        bitrate = info.bitrate;
        frameSize = 2 * channels;
        dataSize = pcmFile.length();
    }

    /** The recording's data: through its content Uri under scoped storage, else from its path. */
    private InputStream openSource() throws IOException {
        return new BufferedInputStream(AudioUtils.isScopedStorage()
                ? context.getContentResolver().openInputStream(origin.getUri())
                : new FileInputStream(origin.getPath()));
    }

    /** The source's PCM from its first frame: the decoded file, or the WAV data after its header. */
    private InputStream openPcm() throws IOException {
        if (pcmFile != null) return new BufferedInputStream(new FileInputStream(pcmFile));
        final InputStream in = openSource();
        // WaveReader reads through an unbuffered DataInputStream, so in is left at the data
        new WaveReader(in).openWave();
        return in;
    }
}
