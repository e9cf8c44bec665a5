/*
 * Names and places recording files: a timestamped base name, a File under a cvr-named folder on
 * external storage when the external_storage preference (default true) is on and the SD card is
 * writable, otherwise a file in app-private internal storage. It also pulls the extension out of a
 * file name or path.
 */
package ca.evvavia.android.cvr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.evvavia.android.cvr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {

    final static String LOG_TAG = "FileUtils";

    Context mContext;

    public FileUtils(Context context) {
        mContext = context;
    }

    public File getFileWithNameAndExtension(String fileName, String extension) throws IOException {

        File f = null;
        // The extension is appended as given, so callers must include the dot, for example ".wav".
        fileName = fileName + extension;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean extstorage = prefs.getBoolean("external_storage", true);

        if (prefs != null && extstorage && ca.evvavia.android.cilibs.FileUtils.canWriteSDCard(mContext)) {
            File folder = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.cvr));
            if (!folder.exists()) {
                // mkdirs creates any missing parent folders under the external storage root in one
                // call.
                folder.mkdirs();
            }
            f = new File(folder.getPath(), fileName);
        }
        else {
            // Opening and closing in MODE_PRIVATE creates the file empty, or truncates an existing
            // one, so getFileStreamPath returns a path that already exists.
            FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.close();
            f = mContext.getFileStreamPath(fileName);
        }

        Log.i(LOG_TAG, "Saving to [External=" + extstorage + "] [Path=" + f.getAbsolutePath() + "]");

        return f;
    }

    /**
     * Build a file name from the given prefix and the current timestamp.
     *
     * @param fileNamePrefix Prefix of the newly created file
     * @return Generated name of the file with timestamp
     */
    public String getUniqueFileNameWithPrefix(String fileNamePrefix) {

        String fileName;
        // Second resolution means two names made with the same prefix in the same second are
        // identical.
        String dateFormat = "yyyy-MM-dd_HH-mm-ss";

        DateFormat formatter = new SimpleDateFormat(dateFormat);

        fileName = String.format("%s-%s", fileNamePrefix, formatter.format(new Date()));

        return fileName;
    }

    public String getExtensionOfFile(File file) {
        String fileName = file.getName(); //Wave.wav
        return getExtensionOfFilePath(fileName);
    }

    /**
     * Returns the extension including its dot, or null when there is none. "dir/Wave.wav" gives
     * ".wav", while "a.b/file" gives null because its last dot (index 1) comes before its last
     * slash (index 3). With no dot, -1 is not greater than the slash index.
     */
    public static String getExtensionOfFilePath(String filePath) {

        String ext = null;
        int iLastDot = filePath.lastIndexOf('.');
        int iLastSlash = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        if (iLastDot > iLastSlash) {
            ext = filePath.substring(iLastDot);
        }
        return ext;
    }
}
