/*
 * Inserts one row into the recordings table through the content provider, so observers of that
 * table are notified. It returns the new row's Uri, or null if the insert fails.
 */
package ca.evvavia.android.cvr.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores the recordings that the recording service makes.
 */
public class CvrDBAccess {

    private Context mContext;

    public CvrDBAccess(Context context) {
        mContext = context;
    }

    /**
     * modified_date is the time of storing, as "yyyy-MM-dd HH:mm:ss", the form the list parses.
     */
    public Uri insertRecording(String title, File file, long duration, int type) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        // The absolute path is what deleteRecordings later reads back to remove the file.
        values.put("fielpath", file.getAbsolutePath());
        values.put("duration", duration);
        values.put("type", type);
        // A new SimpleDateFormat on each call formats in the device's default time zone and
        // locale.
        values.put("modified_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return mContext.getContentResolver().insert(CvrContentProvider.UriForTable(CvrSQLiteHelper.RECORDINGS), values);
    }
}
