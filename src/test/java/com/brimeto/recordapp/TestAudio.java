/*
 * Makes test sound and measures the sound the app writes. microphone returns a ShadowAudioRecord
 * source that fills buffers with a sine tone and sleeps, so samples arrive at 44100 per second of
 * real time; writeToneWav writes the same tone to a WAV file. readWav and readMp3 decode a file
 * into 16-bit samples together with their rate. seconds and frequency then measure those samples,
 * the latter by counting rises through a band around zero.
 */
package com.brimeto.recordapp;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** Tones to feed the app, and measures of the mono 16-bit sound that it writes. */
public final class TestAudio {
    /**
     * Sample rate of every tone this class makes.
     */
    public static final int RATE = 44100;

    final short[] samples;
    final int rate;

    private TestAudio(short[] samples, int rate) {
        this.samples = samples;
        this.rate = rate;
    }

    public double seconds() {
        // E.g. 88200 samples at 44100 Hz gives 2.0 s.
        return samples.length / (double) rate;
    }

    /**
     * Rises from well below to well above zero per second between the first and the last: the
     * frequency of a tone, whatever silence or noise is around it.
     */
    public double frequency() {
        int rises = 0;
        int first = -1;
        int last = 0;
        boolean low = false;
        for (int i = 0; i < samples.length; i++) {
            // The band of ±3000 means a sample must drop below -3000 and then climb above 3000 to
            // count as one rise, so small noise near zero counts as none.
            if (samples[i] < -3000) {
                low = true;
            } else if (low && samples[i] > 3000) {
                low = false;
                rises++;
                // first keeps the index of the first rise, and last the index of the latest.
                first = first < 0 ? i : first;
                last = i;
            }
        }
        // rises minus one whole periods lie between first and last. E.g. 441 rises spread over
        // 44100 samples at 44100 Hz give 440 × 44100 / 44100 = 440 Hz.
        return (rises - 1) * (double) rate / (last - first);
    }

    public static short toneSample(double frequency, long index) {
        // The amplitude of 12000 lies well past the ±3000 band that frequency() needs; index 0
        // gives 0.
        return (short) (12000 * Math.sin(2 * Math.PI * frequency * index / RATE));
    }

    /** A microphone that hears a tone and gives its samples no faster than a real one. */
    public static ShadowAudioRecord.AudioRecordSource microphone(final double frequency) {
        return new ShadowAudioRecord.AudioRecordSource() {
            // Real time of the first read, from which the pace is measured.
            private long mStart;
            // Samples handed out so far. The tone continues from this index, so consecutive
            // buffers join without a jump in phase.
            private long mGiven;

            @Override
            public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (mStart == 0) {
                    mStart = System.nanoTime();
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = toneSample(frequency, mGiven + i);
                }
                mGiven += size;
                // The time at which the samples given so far would have been recorded, minus now.
                // E.g. after 4410 samples, the read sleeps until 100 ms after the first read.
                long wait = mStart + mGiven * 1_000_000_000L / RATE - System.nanoTime();
                try {
                    // A reader that has fallen behind gets a sleep of zero, never a negative one.
                    Thread.sleep(Math.max(0, wait / 1_000_000));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    public static void writeToneWav(File file, double frequency, double seconds) throws Exception {
        // Two bytes per sample: 1.5 s gives 66150 samples, or 132300 bytes.
        ByteBuffer pcm = ByteBuffer.allocate((int) (seconds * RATE) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            pcm.putShort(toneSample(frequency, i));
        }
        // 44100 Hz, 16-bit, mono, signed and little-endian, matching the buffer's byte order.
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        file.getParentFile().mkdirs();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, pcm.capacity() / 2),
                AudioFileFormat.Type.WAVE, file);
    }

    public static TestAudio readWav(File file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            // Reads the file as 16-bit mono, so the frame count equals the sample count.
            short[] samples = new short[(int) in.getFrameLength()];
            ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return new TestAudio(samples, (int) in.getFormat().getSampleRate());
        }
    }

    /** Decodes every frame of a mono MP3; fails on a file that holds none. */
    public static TestAudio readMp3(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            // The output is sized at 40 bytes for each byte of the MP3.
            ByteBuffer pcm = ByteBuffer.allocate((int) file.length() * 40).order(ByteOrder.LITTLE_ENDIAN);
            int rate = 0;
            for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                rate = frame.getSampleFrequency();
                // asShortBuffer starts at the current position, so each frame lands after the ones
                // before it. Writing through that view does not move the byte buffer, so the
                // position is moved on by hand.
                pcm.asShortBuffer().put(frame.getBuffer(), 0, frame.getBufferLength());
                pcm.position(pcm.position() + frame.getBufferLength() * 2);
                // Closes the frame so readFrame can go on to the next one.
                bitstream.closeFrame();
            }
            // rate stays 0 only when the loop saw no frame at all.
            if (rate == 0) {
                throw new AssertionError(file + " holds no MP3 frame");
            }
            // The position after the last frame, halved, is the number of decoded samples.
            short[] samples = new short[pcm.position() / 2];
            ((ByteBuffer) pcm.flip()).asShortBuffer().get(samples);
            return new TestAudio(samples, rate);
        }
    }
}
