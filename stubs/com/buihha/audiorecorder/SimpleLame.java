// Stand-in for the audio recorder library's JNI wrapper around LAME: it hands the encoding to the
// system's libmp3lame through JNA.
package com.buihha.audiorecorder;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class SimpleLame {
    private static Pointer flags;

    static {
        Native.register("mp3lame");
    }

    private static native Pointer lame_init();

    private static native int lame_set_in_samplerate(Pointer flags, int rate);

    private static native int lame_set_num_channels(Pointer flags, int channels);

    private static native int lame_set_out_samplerate(Pointer flags, int rate);

    private static native int lame_set_brate(Pointer flags, int kbps);

    private static native int lame_init_params(Pointer flags);

    private static native int lame_encode_buffer(Pointer flags, short[] left, short[] right, int samples,
                                                 byte[] mp3buf, int mp3bufSize);

    private static native int lame_encode_flush_nogap(Pointer flags, byte[] mp3buf, int mp3bufSize);

    public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
        Pointer f = lame_init();
        lame_set_in_samplerate(f, inSamplerate);
        lame_set_num_channels(f, outChannel);
        lame_set_out_samplerate(f, outSamplerate);
        lame_set_brate(f, outBitrate);
        flags = lame_init_params(f) < 0 ? null : f;
    }

    /** Returns the number of MP3 bytes written, or a negative number on error. */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (flags == null) {
            return -1;
        }
        return lame_encode_buffer(flags, bufferLeft, bufferRight, samples, mp3buf, mp3buf.length);
    }

    /**
     * Writes the encoder's buffered last frames and returns their byte count. The encoder then
     * goes on with a new stream, as the next recording's file.
     */
    public static int flush(byte[] mp3buf) {
        return flags == null ? 0 : Math.max(0, lame_encode_flush_nogap(flags, mp3buf, mp3buf.length));
    }
}
