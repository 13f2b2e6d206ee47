/*
 * Stand-in for the SoundTouch library's Java binding, which no registry reached here serves.
 * Only the members that the app calls. It reads a 16-bit PCM WAV, or an MP3 (decoded with JLayer),
 * changes pitch and speed with TarsosDSP's WSOLA and rate transposer, and writes a mono 16-bit WAV.
 */
package net.surina.soundtouch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.WaveformSimilarityBasedOverlapAdd;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.UniversalAudioInputStream;
import be.tarsos.dsp.resample.RateTransposer;
import be.tarsos.dsp.writer.WriterProcessor;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

public final class SoundTouch {
    private float mPitchSemiTones;
    private float mSpeed = 1;

    public static String getVersionString() {
        return "SoundTouch stand-in (TarsosDSP WSOLA)";
    }

    public void setPitchSemiTones(float pitchSemiTones) {
        mPitchSemiTones = pitchSemiTones;
    }

    /** 2 plays twice as fast, at the same pitch. */
    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    /** Gives 0 when outputFile was written, -1 when inputFile could not be read (nothing written). */
    public int processFile(String inputFile, String outputFile) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int sampleRate;
        try {
            byte[] data = Files.readAllBytes(new File(inputFile).toPath());
            sampleRate = isWav(data) ? readWav(data, pcm) : readMp3(data, pcm);
            new File(outputFile).delete();
            TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
            UniversalAudioInputStream in = new UniversalAudioInputStream(
                    new ByteArrayInputStream(pcm.toByteArray()), format);
            AudioDispatcher dispatcher;
            if (mPitchSemiTones == 0 && mSpeed == 1) {
                dispatcher = new AudioDispatcher(in, 4096, 0);
            } else {
                double pitch = Math.pow(2, mPitchSemiTones / 12.0);
                // WSOLA makes it pitch / speed times as long, the transposer squeezes that by pitch,
                // which raises the frequencies by pitch: 1 / speed times as long, pitch times as high.
                WaveformSimilarityBasedOverlapAdd wsola = new WaveformSimilarityBasedOverlapAdd(
                        WaveformSimilarityBasedOverlapAdd.Parameters.musicDefaults(mSpeed / pitch, sampleRate));
                dispatcher = new AudioDispatcher(in, wsola.getInputBufferSize(), wsola.getOverlap());
                wsola.setDispatcher(dispatcher);
                dispatcher.addAudioProcessor(wsola);
                dispatcher.addAudioProcessor(new RateTransposer(1.0 / pitch));
            }
            dispatcher.addAudioProcessor(new WriterProcessor(format, new RandomAccessFile(outputFile, "rw")));
            dispatcher.run();
            return 0;
        } catch (IOException | JavaLayerException e) {
            return -1;
        }
    }

    private static boolean isWav(byte[] data) {
        return data.length >= 12 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(data, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
    }

    /** Appends the data chunk as mono to pcm and gives the sample rate. */
    private static int readWav(byte[] data, ByteArrayOutputStream pcm) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int sampleRate = 0;
        for (int pos = 12; pos + 8 <= data.length; ) {
            String id = new String(data, pos, 4, StandardCharsets.US_ASCII);
            int size = Math.min(wav.getInt(pos + 4), data.length - pos - 8);
            if (id.equals("fmt ") && wav.getShort(pos + 8) == 1 && wav.getShort(pos + 22) == 16) {
                channels = wav.getShort(pos + 10);
                sampleRate = wav.getInt(pos + 12);
            } else if (id.equals("data") && channels > 0) {
                short[] samples = new short[size / 2];
                ((ByteBuffer) wav.position(pos + 8)).slice().order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(samples);
                appendMono(pcm, samples, samples.length, channels);
                return sampleRate;
            }
            pos += 8 + size + (size & 1);
        }
        throw new IOException("not a 16-bit PCM WAV");
    }

    private static int readMp3(byte[] data, ByteArrayOutputStream pcm) throws JavaLayerException {
        Bitstream bitstream = new Bitstream(new ByteArrayInputStream(data));
        Decoder decoder = new Decoder();
        int sampleRate = 0;
        for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
            SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            sampleRate = frame.getSampleFrequency();
            appendMono(pcm, frame.getBuffer(), frame.getBufferLength(), frame.getChannelCount());
            bitstream.closeFrame();
        }
        if (sampleRate == 0) {
            throw new JavaLayerException("no MPEG audio frame");
        }
        return sampleRate;
    }

    /** Appends interleaved samples as 16-bit little-endian mono, averaging the channels. */
    private static void appendMono(ByteArrayOutputStream pcm, short[] samples, int length, int channels) {
        for (int i = 0; i + channels <= length; i += channels) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += samples[i + c];
            }
            int sample = sum / channels;
            pcm.write(sample);
            pcm.write(sample >> 8);
        }
    }
}
