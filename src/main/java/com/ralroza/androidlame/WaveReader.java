package com.ralroza.androidlame;

import java.io.IOException;

public class WaveReader {
    /**
     * Inner, non-static exception type, so an instance can only be created through an enclosing
     * WaveReader.
     */
    public class InvalidWaveException extends IOException {
    }
}
