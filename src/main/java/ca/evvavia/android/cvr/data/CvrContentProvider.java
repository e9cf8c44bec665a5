/*
 * Exposes the recordings and contacts tables through one authority, taking the table name from
 * each Uri's last path segment. query registers its cursor on the queried Uri, and every insert,
 * update and delete notifies that same Uri; this is how observers of a table see changes. The
 * database comes from the helper created in onCreate.
 */
package ca.evvavia.android.cvr.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ca.evvavia.android.cilibs.content.Table;
import ca.evvavia.android.cvr.BuildConfig;

/**
 * Serves the tables of CvrSQLiteHelper, one Uri each; every write notifies that Uri so the
 * loaders of the screens follow it.
 */
public class CvrContentProvider extends ContentProvider {

    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".data";

    private CvrSQLiteHelper helper;

    public static Uri UriForTable(Table table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table.NAME);
    }

    /**
     * Only the two known table names pass. Any other last segment throws IllegalArgumentException,
     * and that includes an id appended by ContentUris. So every public method accepts table Uris
     * only, not item Uris.
     */
    private static String tableName(Uri uri) {
        String name = uri.getLastPathSegment();
        if (CvrSQLiteHelper.RECORDINGS.NAME.equals(name) || CvrSQLiteHelper.CONTACTS.NAME.equals(name)) {
            return name;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public boolean onCreate() {
        helper = new CvrSQLiteHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(tableName(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the queried Uri, so the notifyChange calls in the write methods reach
        // whoever watches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For the recordings Uri this gives vnd.android.cursor.dir/ followed by AUTHORITY and
        // ".recordings".
        return "vnd.android.cursor.dir/" + AUTHORITY + "." + tableName(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(tableName(uri), null, values);
        // Notifies even when SQLite reports failure with -1. In that case the caller gets null
        // instead of the new row's Uri.
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(tableName(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(tableName(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
