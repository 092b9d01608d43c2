package com.ralroza.audiovisualization;

import android.media.audiofx.Visualizer;

import java.util.Arrays;

/**
 * Feeds a visualizer view with what plays in an audio session: android.media.audiofx.Visualizer
 * captures the session's waveform, and the peak of each capture goes in as a level in dB, as the
 * recorder's buffers do.
 */
public class AudioHandler extends VisualizerListener implements Visualizer.OnDataCaptureListener {

    /** Makes handlers. */
    public static class Factory {
        /** Starts capturing the session at once. */
        public static AudioHandler forAudioSession(int sessionId) {
            return new AudioHandler(new Visualizer(sessionId));
        }
    }

    private final Visualizer visualizer;

    private AudioHandler(Visualizer visualizer) {
        this.visualizer = visualizer;
        visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    /**
     * The waveform is 8-bit unsigned: the peak's distance from 128, taken to 16 bits, gives the
     * level as the recorder measures it (about 95 dB at full scale, 0 for silence).
     */
    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        int peak = 0;
        for (byte sample : waveform) peak = Math.max(peak, Math.abs((sample & 0xff) - 128));
        updateAmplitude(peak == 0 ? 0f : (float) (Math.log10(peak * 256 / 0.6) * 20.0));
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
    }

    /** Every layer shows the level as a part of full scale, 0 to 1. */
    @Override
    public void onDataReceived(Object data, int layersCount, float[] levels, float[] peaks) {
        final float level = Math.min(1f, (Float) data / 95f);
        Arrays.fill(levels, level);
        Arrays.fill(peaks, level);
    }

    /** Also ends the capture. */
    @Override
    public synchronized void release() {
        super.release();
        visualizer.release();
    }
}
