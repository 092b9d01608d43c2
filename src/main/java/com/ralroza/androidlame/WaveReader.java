package com.ralroza.androidlame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WaveReader {
    private final DataInputStream in;
    private int channels;
    private int sampleRate;
    private int byteRate;
    private long dataSize;

    public WaveReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Reads the RIFF header up to the start of the "data" chunk, taking the byte rate from the
     * "fmt " chunk and skipping any other chunk.
     */
    public void openWave() throws IOException {
        byte[] chunk = new byte[12];
        in.readFully(chunk);
        if (!"RIFF".equals(new String(chunk, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(chunk, 8, 4, "US-ASCII"))) {
            throw new InvalidWaveException();
        }
        while (true) {
            in.readFully(chunk, 0, 8);
            String id = new String(chunk, 0, 4, "US-ASCII");
            long size = littleEndian(chunk, 4) & 0xffffffffL;
            if ("data".equals(id)) {
                dataSize = size;
                return;
            }
            if ("fmt ".equals(id)) {
                in.readFully(chunk, 0, 12);
                channels = littleEndian(chunk, 2) & 0xffff;
                sampleRate = littleEndian(chunk, 4);
                byteRate = littleEndian(chunk, 8);
                size -= 12;
            }
            // Chunks are padded to an even size
            in.skipBytes((int) (size + (size & 1)));
        }
    }

    /** Length of the audio in milliseconds: the data size over the byte rate. */
    public int getLength() {
        return byteRate <= 0 ? 0 : (int) (dataSize * 1000 / byteRate);
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** Bytes per second of audio; a frame (one sample of every channel) is byteRate / sampleRate. */
    public int getByteRate() {
        return byteRate;
    }

    /** Size in bytes of the audio in the "data" chunk. */
    public long getDataSize() {
        return dataSize;
    }

    private static int littleEndian(byte[] bytes, int offset) {
        return bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8
                | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    /**
     * Inner, non-static exception type, so an instance can only be created through an enclosing
     * WaveReader.
     */
    public class InvalidWaveException extends IOException {
    }
}
