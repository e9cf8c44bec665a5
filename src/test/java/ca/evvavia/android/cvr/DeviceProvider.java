/*
 * Fake ContentProvider registered with Robolectric's ShadowContentResolver under a given
 * authority, so app code that queries the phone's contacts or call log reads fixed rows.
 * Selection, arguments and sort order are ignored: every query returns all rows in the order
 * given. Writes change nothing.
 */
package ca.evvavia.android.cvr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.List;

/**
 * The device's part for tests: a contacts or call-log provider that serves the given rows, in
 * their order, with the columns a query asks for.
 */
public class DeviceProvider extends ContentProvider {

    private final List<String> columns;
    private final Object[][] rows;

    private DeviceProvider(String[] columns, Object[][] rows) {
        this.columns = Arrays.asList(columns);
        this.rows = rows;
    }

    /** Serves the rows under the authority, as the phone's own provider does. */
    public static void serve(String authority, String[] columns, Object[]... rows) {
        // Registration is by authority only, so every Uri under that authority reaches this
        // provider.
        ShadowContentResolver.registerProviderInternal(authority, new DeviceProvider(columns, rows));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            // projection must be non-null, since its length sizes each output row.
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns are matched by name, and one the query asks for that serve did not list
                // comes back null. With columns {name, number}, a projection of {number, photo}
                // returns each row as {row[1], null}.
                int column = columns.indexOf(projection[i]);
                values[i] = column < 0 ? null : row[column];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
