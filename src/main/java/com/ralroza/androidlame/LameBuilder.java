package com.ralroza.androidlame;

/**
 * Settings of an MP3 encoder: the PCM that goes in, the MP3 that comes out, and the ID3 tags written
 * into the file. build() creates the encoder.
 */
public class LameBuilder {
    /** Channel mode of the MP3 stream. */
    public enum Mode {
        STEREO,
        MONO
    }

    int inSampleRate = 44100;
    int outSampleRate = 44100;
    int outChannels = 2;
    Mode mode = Mode.STEREO;
    int outBitrate = 128;
    float scaleInput = 1f;
    String id3tagTitle;
    String id3tagArtist;
    String id3tagAlbum;
    String id3tagComment;
    String id3tagYear;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    /** The number of channels of the PCM that goes in, which is also the number that comes out. */
    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    public LameBuilder setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    /** The constant bit rate of the MP3 stream, in kbit/s. */
    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    /** Every sample is multiplied by this factor before encoding (1 keeps the volume). */
    public LameBuilder setScaleInput(float scaleInput) {
        this.scaleInput = scaleInput;
        return this;
    }

    // The ID3 tags: a null value writes no tag.

    public LameBuilder setId3tagTitle(String title) {
        id3tagTitle = title;
        return this;
    }

    public LameBuilder setId3tagArtist(String artist) {
        id3tagArtist = artist;
        return this;
    }

    public LameBuilder setId3tagAlbum(String album) {
        id3tagAlbum = album;
        return this;
    }

    public LameBuilder setId3tagComment(String comment) {
        id3tagComment = comment;
        return this;
    }

    public LameBuilder setId3tagYear(String year) {
        id3tagYear = year;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
