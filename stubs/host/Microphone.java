// Stand-in for the device's microphone, which Robolectric lacks: the source behind Robolectric's
// ShadowAudioRecord. It records a signal that the caller chooses (a 440 Hz tone until then), at
// the AudioRecord's own sample rate and channel count, in real time.
package host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A read blocks, as on a device, for as long as the samples it returns take to record. The clock
 * is the real one: Robolectric's SystemClock only moves when its main looper is idled.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    /** The sound at the microphone: a value from -1 to 1 at a time, for a channel (0 is left). */
    public interface Signal {
        double valueAt(double seconds, int channel);
    }

    private static final Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile Signal signal;
    private final int sampleRate;
    private final int channels;
    // The position of the next frame to be read, in frames since the first read
    private long position;

    private Microphone(AudioRecord audioRecord) {
        sampleRate = audioRecord.getSampleRate();
        channels = audioRecord.getChannelCount();
    }

    static void install() {
        setSignal(tone(440));
        ShadowAudioRecord.setSourceProvider(audioRecord -> microphones.computeIfAbsent(audioRecord, Microphone::new));
    }

    /** Sets what the microphone hears from now on. */
    public static void setSignal(Signal signal) {
        Microphone.signal = signal;
    }

    /** A sine tone at half the full scale, on every channel. */
    public static Signal tone(double frequency) {
        return (seconds, channel) -> 0.5 * Math.sin(2 * Math.PI * frequency * seconds);
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        final int frames = sizeInShorts / channels;
        try {
            Thread.sleep(frames * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        for (int frame = 0; frame < frames; frame++, position++)
            for (int channel = 0; channel < channels; channel++) {
                final double value = Math.max(-1, Math.min(1, signal.valueAt((double) position / sampleRate, channel)));
                audioData[offsetInShorts + frame * channels + channel] = (short) Math.round(value * Short.MAX_VALUE);
            }
        return frames * channels;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        final short[] samples = new short[sizeInBytes / 2];
        final int read = readInShortArray(samples, 0, samples.length, isBlocking);
        ByteBuffer.wrap(audioData, offsetInBytes, read * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
        return read * 2;
    }
}
