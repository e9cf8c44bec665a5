/*
 * Receives ZipFilesTask's outcome on the UI thread: the archive, or a cancellation.
 */
package ca.evvavia.android.cilibs.util.zip;

import java.io.File;

public interface ZipFilesTaskDelegate {
    void zipFileTaskComplete(File result);
    void zipFileTaskCancelled();
}
