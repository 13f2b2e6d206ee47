/*
 * Stand-in for the recorder library's AudioRecordConfig, which no registry reached here serves; called
 * members only.
 */
package com.maple.recorder.recording;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/** What android.media.AudioRecord is opened with. */
public interface AudioRecordConfig {
    int audioSource();

    int audioEncoding();

    int channelPositionMask();

    int frequency();

    class Default implements AudioRecordConfig {
        private final int mAudioSource;
        private final int mAudioEncoding;
        private final int mChannelPositionMask;
        private final int mFrequency;

        /** The microphone, 16-bit PCM, mono, 44100 Hz. */
        public Default() {
            this(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100);
        }

        public Default(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
            mAudioSource = audioSource;
            mAudioEncoding = audioEncoding;
            mChannelPositionMask = channelPositionMask;
            mFrequency = frequency;
        }

        @Override
        public int audioSource() {
            return mAudioSource;
        }

        @Override
        public int audioEncoding() {
            return mAudioEncoding;
        }

        @Override
        public int channelPositionMask() {
            return mChannelPositionMask;
        }

        @Override
        public int frequency() {
            return mFrequency;
        }
    }
}
