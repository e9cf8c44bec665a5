package ca.evvavia.android.cvr;

/**
 * Implemented by views that show recording status; update() refreshes them.
 */
public interface RecordingUI {

    /**
     * Updates the recording UI to reflect the status
     */
    void update();
}
