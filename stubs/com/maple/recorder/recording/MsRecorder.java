/*
 * Stand-in for the recorder library's MsRecorder, which no registry reached here serves; called members
 * only. It records 16-bit PCM from android.media.AudioRecord into a WAV file.
 */
package com.maple.recorder.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class MsRecorder {
    private static final int HEADER_SIZE = 44;

    private MsRecorder() {
    }

    public static Recorder wav(File file, AudioRecordConfig config, PullTransport pullTransport) {
        return new WavRecorder(file, config, pullTransport);
    }

    /** Reads on its own thread; what comes while paused is read and dropped. */
    private static final class WavRecorder implements Recorder {
        private final File mFile;
        private final AudioRecordConfig mConfig;
        private final PullTransport mPullTransport;
        private volatile boolean mRecording;
        private volatile boolean mPaused;
        private Thread mThread;

        WavRecorder(File file, AudioRecordConfig config, PullTransport pullTransport) {
            mFile = file;
            mConfig = config;
            mPullTransport = pullTransport;
        }

        @Override
        public void startRecording() {
            mRecording = true;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            }, "MsRecorder");
            mThread.start();
        }

        @Override
        public void pauseRecording() {
            mPaused = true;
        }

        @Override
        public void resumeRecording() {
            mPaused = false;
        }

        @Override
        public void stopRecording() {
            mRecording = false;
            if (mThread != null) {
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mThread = null;
            }
        }

        private void record() {
            int channels = mConfig.channelPositionMask() == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
            // 20 ms a read, so that pause, resume and stop take effect at once
            short[] samples = new short[mConfig.frequency() / 50 * channels];
            int bufferSize = Math.max(samples.length * 4, AudioRecord.getMinBufferSize(mConfig.frequency(),
                    mConfig.channelPositionMask(), mConfig.audioEncoding()));
            AudioRecord audioRecord = new AudioRecord(mConfig.audioSource(), mConfig.frequency(),
                    mConfig.channelPositionMask(), mConfig.audioEncoding(), bufferSize);
            ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            try (RandomAccessFile out = new RandomAccessFile(mFile, "rw")) {
                out.setLength(0);
                out.write(new byte[HEADER_SIZE]);
                audioRecord.startRecording();
                while (mRecording) {
                    int read = audioRecord.read(samples, 0, samples.length);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0 || mPaused) {
                        continue;
                    }
                    bytes.clear();
                    bytes.asShortBuffer().put(samples, 0, read);
                    out.write(bytes.array(), 0, read * 2);
                    mPullTransport.onChunkPulled(new AudioChunk(Arrays.copyOf(samples, read)));
                }
                audioRecord.stop();
                writeHeader(out, channels);
            } catch (IOException e) {
                Log.e("MsRecorder", "recording failed", e);
            } finally {
                audioRecord.release();
            }
        }

        private void writeHeader(RandomAccessFile out, int channels) throws IOException {
            int dataSize = (int) (out.length() - HEADER_SIZE);
            int sampleRate = mConfig.frequency();
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
                    .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2))
                    .putShort((short) 16).put("data".getBytes()).putInt(dataSize);
            out.seek(0);
            out.write(header.array());
        }
    }
}
