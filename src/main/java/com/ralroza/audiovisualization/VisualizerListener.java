package com.ralroza.audiovisualization;

/**
 * Turns the recorder's levels into what a visualizer view draws. Each updateAmplitude hands the
 * level to onDataReceived, which fills one value per layer into the levels and peaks arrays (0 to
 * 1), and then hands the arrays to the attached view, if there is one.
 */
public abstract class VisualizerListener implements AudioVisualizer {
    /** A view that draws the levels. It receives them on the recorder's thread. */
    public interface Receiver {
        /** The arrays are filled again on the next update: copy what is kept. */
        void onLevels(float[] levels, float[] peaks);
    }

    private Receiver receiver;
    private float[] levels = new float[1];
    private float[] peaks = new float[1];

    /**
     * Fills levels and peaks, one value per layer, from data: the level in dB as a Float.
     */
    public abstract void onDataReceived(Object data, int layersCount, float[] levels, float[] peaks);

    /** Attaches the view that draws layersCount layers; null detaches it. */
    public synchronized void setReceiver(Receiver receiver, int layersCount) {
        this.receiver = receiver;
        levels = new float[Math.max(1, layersCount)];
        peaks = new float[levels.length];
    }

    @Override
    public synchronized void updateAmplitude(float db) {
        onDataReceived(db, levels.length, levels, peaks);
        if (receiver != null) receiver.onLevels(levels, peaks);
    }

    /** The visual falls to rest while the recording is paused. */
    @Override
    public void pause() {
        updateAmplitude(0f);
    }

    /** The next level brings it back. */
    @Override
    public void resume() {
    }

    /** Lets the view go: the service may keep sending levels after the screen is gone. */
    @Override
    public synchronized void release() {
        setReceiver(null, 1);
    }
}
