package com.ralroza.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * MP3 encoder, made by LameBuilder. The encoding is done by jump3r, the Java port of LAME: 16-bit
 * PCM goes in through encode(), MP3 bytes come out into the caller's buffer, and flush() ends the
 * stream (with the ID3v1 tag) before close().
 */
public class AndroidLame {
    private final Lame lame = new Lame();
    private final LameGlobalFlags flags;
    private final int channels;

    AndroidLame(LameBuilder builder) {
        // jump3r's parts are joined by hand, as LAME's C code joins them by linking.
        final GainAnalysis gainAnalysis = new GainAnalysis();
        final BitStream bitStream = new BitStream();
        final Presets presets = new Presets();
        final QuantizePVT quantizePVT = new QuantizePVT();
        final Quantize quantize = new Quantize();
        final VBRTag vbrTag = new VBRTag();
        final Version version = new Version();
        final ID3Tag id3Tag = new ID3Tag();
        final Reservoir reservoir = new Reservoir();
        final Takehiro takehiro = new Takehiro();
        final MPGLib mpgLib = new MPGLib();
        final Interface mpgInterface = new Interface();
        final Common common = new Common();
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePVT);
        vbrTag.setModules(lame, bitStream, version);
        mpgLib.setModules(mpgInterface, common);
        mpgInterface.setModules(vbrTag, common);

        channels = builder.outChannels;
        flags = lame.lame_init();
        flags.num_channels = channels;
        flags.in_samplerate = builder.inSampleRate;
        flags.out_samplerate = builder.outSampleRate;
        flags.mode = builder.mode == LameBuilder.Mode.MONO ? MPEGMode.MONO : MPEGMode.STEREO;
        flags.brate = builder.outBitrate;
        flags.scale = builder.scaleInput;
        id3Tag.id3tag_init(flags);
        if (builder.id3tagTitle != null) id3Tag.id3tag_set_title(flags, builder.id3tagTitle);
        if (builder.id3tagArtist != null) id3Tag.id3tag_set_artist(flags, builder.id3tagArtist);
        if (builder.id3tagAlbum != null) id3Tag.id3tag_set_album(flags, builder.id3tagAlbum);
        if (builder.id3tagComment != null) id3Tag.id3tag_set_comment(flags, builder.id3tagComment);
        if (builder.id3tagYear != null) id3Tag.id3tag_set_year(flags, builder.id3tagYear);
        if (lame.lame_init_params(flags) < 0)
            throw new IllegalArgumentException("Unsupported MP3 settings");
    }

    /**
     * Encodes samples of 16-bit PCM and returns the number of MP3 bytes written into mp3buf.
     * RecorderService passes its recording buffer as both left and right: in stereo that buffer
     * holds interleaved frames (left, right, left, ...) and samples counts the values of both
     * channels, so the same array on both sides is read as interleaved.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        final boolean interleaved = channels == 2 && left == right;
        final int frames = interleaved ? samples / 2 : samples;
        final int[] leftPcm = new int[frames];
        final int[] rightPcm = new int[frames];
        for (int i = 0; i < frames; i++) {
            // jump3r takes full-range 32-bit samples
            leftPcm[i] = (interleaved ? left[2 * i] : left[i]) << 16;
            rightPcm[i] = (interleaved ? left[2 * i + 1] : right[i]) << 16;
        }
        return lame.lame_encode_buffer_int(flags, leftPcm, rightPcm, frames, mp3buf, 0, mp3buf.length);
    }

    /** Encodes what is still buffered, ends the stream and returns the number of bytes written. */
    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }
}
