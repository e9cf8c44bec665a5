/*
 * Wraps the ContentResolver with the edits the app makes to the recordings and contacts tables. It
 * always goes through CvrContentProvider's table Uris, so the provider's change notifications
 * fire. Every recording delete (by id, by path or for all rows) goes through deleteRecordings,
 * which reads the matching file paths, deletes those files and then deletes the rows. Contacts are
 * written with name, number and a stripped number computed by CvrUtils.
 */
package ca.evvavia.android.cvr.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ca.evvavia.android.cvr.AudioObject;
import ca.evvavia.android.cvr.CvrUtils;

import java.io.File;
import java.util.List;

/**
 * The changes the screens and dialogs make to the recordings and the numbers to record. A deleted
 * recording takes its file with it.
 */
public class CvrController {

    private ContentResolver resolver;
    private Uri recordings = CvrContentProvider.UriForTable(CvrSQLiteHelper.RECORDINGS);
    private Uri contacts = CvrContentProvider.UriForTable(CvrSQLiteHelper.CONTACTS);

    public CvrController(Context context) {
        resolver = context.getContentResolver();
    }

    public void renameRecording(long id, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        resolver.update(recordings, values, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteRecording(long id) {
        deleteRecordings("_id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteMultipleRecordings(List<AudioObject> audioObjects) {
        for (AudioObject audioObject : audioObjects) {
            // Matches on the stored path rather than an id. It runs one query and one delete per
            // object, so each object sends its own change notification.
            deleteRecordings("fielpath = ?", new String[] { audioObject.getFilePath() });
        }
    }

    public void deleteAllRecordings() {
        deleteRecordings(null, null);
    }

    private void deleteRecordings(String selection, String[] selectionArgs) {
        // The paths must be read before the rows go, because afterwards nothing records which
        // files belonged to them. A null selection matches every row. Results of File.delete are
        // not checked, and the rows are deleted even when the query returns null.
        Cursor cursor = resolver.query(recordings, new String[] { "fielpath" }, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
            cursor.close();
        }
        resolver.delete(recordings, selection, selectionArgs);
    }

    public void addNumber(String name, String number) {
        ContentValues values = contactValues(name, number);
        // Only a new number is set enabled; editContact leaves the enabled column as it is.
        values.put("enabled", 1);
        resolver.insert(contacts, values);
    }

    public void editContact(long id, String name, String number) {
        resolver.update(contacts, contactValues(name, number), "_id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteContact(long id) {
        resolver.delete(contacts, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void deleteAllContacts() {
        resolver.delete(contacts, null, null);
    }

    private ContentValues contactValues(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", number);
        // number_stripped is the unique column, so adding a number that strips to one already
        // stored replaces that row instead of adding a second.
        values.put("number_stripped", CvrUtils.stripPhoneNumber(number));
        return values;
    }
}
