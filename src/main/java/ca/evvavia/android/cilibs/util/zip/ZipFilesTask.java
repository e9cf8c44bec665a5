/*
 * Writes the files passed to execute into one zip archive at outputFile on a background thread,
 * then reports the outcome to an optional delegate on the UI thread. doInBackground copies each
 * file in 4 KB chunks into its own entry and publishes a running count, which onProgressUpdate
 * logs. An IOException, including a missing input file, marks the task cancelled, so the delegate
 * gets zipFileTaskCancelled instead of zipFileTaskComplete. Once the output stream has been
 * opened, whatever was written is finished and closed in the finally block. outputFile must be set
 * before execute; delegate may stay null.
 */
package ca.evvavia.android.cilibs.util.zip;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFilesTask extends AsyncTask<File, Integer, File> {
    public static final String LOG_TAG = "ZipFileTask";
    /**
     * Destination archive, also handed to onPostExecute or onCancelled as the result, even after a
     * failure.
     */
    private File outputFile;

    private ZipFilesTaskDelegate delegate;

    public File getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }


    public ZipFilesTaskDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ZipFilesTaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected File doInBackground(File... params) {
        int BUFFER_SIZE = 4*(1024);
        BufferedInputStream origin = null;

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));

            for (int i = 0; i < params.length; i++) {
                File file = params[i];
                if (isCancelled()) {
                    break;
                }
                // Only the file's own name is used, so directory structure is dropped and two
                // inputs with the same name collide; ZipOutputStream rejects the second with a
                // ZipException, which the IOException handler turns into a cancel.
                String name = file.getName();
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(file.lastModified());

                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi);

                out.putNextEntry(entry);

                int bytesRead;
                byte[] data = new byte[BUFFER_SIZE];
                while ((bytesRead = origin.read(data)) != -1) {
                    out.write(data, 0, bytesRead);
                }

                out.closeEntry();

                fi.close();
                // Checked after closeEntry so a cancel never leaves a half-written entry; the
                // archive then holds the files completed so far.
                if (isCancelled()) {
                    break;
                }
                // Reports files done, e.g. 3 after the third input.
                publishProgress(i + 1);

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Marks the task cancelled so onCancelled, and with it the delegate's cancelled
            // callback, runs instead of onPostExecute.
            this.cancel(false);

        } catch (IOException e) {
            e.printStackTrace();
            this.cancel(false);

        } finally {
            if (origin != null) {
                try {
                    origin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    try {
                        // finish writes the zip central directory; the inner finally still closes
                        // the stream when that fails.
                        out.finish();
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outputFile;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.i(LOG_TAG, "Files added so far: " + values[0]);
    }

    @Override
    protected void onCancelled(File result) {
        Log.i(LOG_TAG, "Zip file cancelled: " + result);
        if (delegate != null) {
            delegate.zipFileTaskCancelled();
        }
    }

    @Override
    protected void onPostExecute(File result) {
        Log.i(LOG_TAG, "Zip file created: " + result);
        if (delegate != null) {
            delegate.zipFileTaskComplete(result);
        }
    }
}
