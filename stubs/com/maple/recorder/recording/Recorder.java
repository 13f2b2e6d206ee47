/*
 * Stand-in for the recorder library's Recorder, which no registry reached here serves; called members only.
 */
package com.maple.recorder.recording;

public interface Recorder {
    void startRecording();

    void pauseRecording();

    void resumeRecording();

    /** Stops and waits until the file is complete. */
    void stopRecording();
}
