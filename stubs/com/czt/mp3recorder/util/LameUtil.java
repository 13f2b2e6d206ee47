/*
 * Stand-in for the MP3 recorder library's LAME binding, which no registry reached here serves.
 * Only the members that the app calls; the encoding itself is done by jump3r's LameEncoder.
 */
package com.czt.mp3recorder.util;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class LameUtil {
    private static LameEncoder sEncoder;
    private static int sChannels;

    /**
     * Opens an encoder for 16-bit PCM. LAME picks the output sample rate that suits the bit rate,
     * so outSampleRate is only a wish.
     */
    public static void init(int inSampleRate, int inChannels, int outSampleRate, int outBitRate, int quality) {
        sChannels = inChannels;
        AudioFormat format = new AudioFormat(inSampleRate, 16, inChannels, true, false);
        sEncoder = new LameEncoder(format, outBitRate,
                inChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                quality, false);
    }

    /**
     * Encodes the first samples of each channel (the right one is ignored for mono) into mp3buf and
     * gives the number of bytes written there.
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * sChannels * 2];
        for (int i = 0, b = 0; i < samples; i++) {
            b = putSample(pcm, b, bufferLeft[i]);
            if (sChannels == 2) {
                b = putSample(pcm, b, bufferRight[i]);
            }
        }
        byte[] frames = new byte[sEncoder.getMP3BufferSize()];
        int written = 0;
        for (int offset = 0; offset < pcm.length; offset += sEncoder.getPCMBufferSize()) {
            int length = Math.min(sEncoder.getPCMBufferSize(), pcm.length - offset);
            int n = sEncoder.encodeBuffer(pcm, offset, length, frames);
            System.arraycopy(frames, 0, mp3buf, written, n);
            written += n;
        }
        return written;
    }

    private static int putSample(byte[] pcm, int at, short sample) {
        pcm[at] = (byte) sample;
        pcm[at + 1] = (byte) (sample >> 8);
        return at + 2;
    }

    /** Writes what the encoder still holds into mp3buf and gives its length. */
    public static int flush(byte[] mp3buf) {
        return sEncoder.encodeFinish(mp3buf);
    }

    public static void close() {
        if (sEncoder != null) {
            sEncoder.close();
            sEncoder = null;
        }
    }
}
