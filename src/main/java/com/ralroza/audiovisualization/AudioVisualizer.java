package com.ralroza.audiovisualization;

/**
 * What RecorderService drives while it records: the level of each buffer it reads (called on its
 * recording thread), and its pause, resume and release.
 */
public interface AudioVisualizer {
    /** The level of the latest buffer, in dB: about 0 to 95, and 0 while paused or stopped. */
    void updateAmplitude(float db);

    void pause();

    void resume();

    void release();
}
