/*
 * Stand-in for the recorder library's PullTransport, which no registry reached here serves; called
 * members only.
 */
package com.maple.recorder.recording;

import android.os.Handler;
import android.os.Looper;

/** Hands the chunks that the recorder pulls from the microphone on to the app. */
public interface PullTransport {
    /** Called on the recording thread for each chunk that is kept. */
    void onChunkPulled(AudioChunk audioChunk);

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    /** Calls the listener on the main thread. */
    class Default implements PullTransport {
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private OnAudioChunkPulledListener mListener;

        public Default setOnAudioChunkPulledListener(OnAudioChunkPulledListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        public void onChunkPulled(final AudioChunk audioChunk) {
            if (mListener == null) {
                return;
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onAudioChunkPulled(audioChunk);
                }
            });
        }
    }
}
