package ca.evvavia.android.cvr.service;

/**
 * Commands that clients send to CvrRecordingService through its binder.
 */
interface CvrRecorderInterface {
    void startRecording(boolean call);
    void play(String audio_file);
    boolean isRecording();
    void stopRecording();
    void seekForward();
    void seekBackward();
    int getMaxAmplitude();
    void stop();
    void playLastRecording();
    long getRecordingStartTime();
}
