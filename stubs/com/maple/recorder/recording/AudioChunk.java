/*
 * Stand-in for the recorder library's AudioChunk, which no registry reached here serves; called members only.
 */
package com.maple.recorder.recording;

/** 16-bit samples read from the microphone in one go. */
public class AudioChunk {
    private final short[] mSamples;

    public AudioChunk(short[] samples) {
        mSamples = samples;
    }

    /** The largest absolute sample value, 0 to 32768. */
    public double maxAmplitude() {
        int max = 0;
        for (short sample : mSamples) {
            max = Math.max(max, Math.abs(sample));
        }
        return max;
    }
}
