/*
 * Declares the app's two tables as Table descriptors (id, name, column names, column types). It
 * hands them to CISQLiteOpenHelper through the tables field, under the database name cvr.db.
 */
package ca.evvavia.android.cvr.data;

import android.content.Context;

import ca.evvavia.android.cilibs.content.CISQLiteOpenHelper;
import ca.evvavia.android.cilibs.content.Table;

/**
 * The app's database: the recordings and the numbers to record.
 */
public class CvrSQLiteHelper extends CISQLiteOpenHelper {

    public final static String DATABASE_NAME = "cvr.db";

    // "fielpath" is the column name the screens read.
    public static Table RECORDINGS = table(1, "recordings",
            new String[] { "_id", "title", "fielpath", "duration", "type", "modified_date" },
            new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", "INTEGER", "INTEGER", "TEXT" });

    // One row a number: the pickers store every ticked number again, saved ones included.
    public static Table CONTACTS = table(2, "contacts",
            new String[] { "_id", "name", "number", "number_stripped", "number_type", "enabled" },
            new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", "TEXT UNIQUE ON CONFLICT REPLACE", "TEXT",
                    "INTEGER" });

    public CvrSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // In CONTACTS, number_stripped is UNIQUE ON CONFLICT REPLACE. In SQLite, a second insert
        // with the same stripped number therefore deletes the older row, and the table keeps one
        // row per number, under a new _id.
        tables = new Table[] { RECORDINGS, CONTACTS };
    }

    /**
     * Fills a Table's public fields. proj and type are parallel arrays: one SQL type for each
     * column name, in the same order.
     */
    private static Table table(int id, String name, String[] proj, String[] type) {
        Table t = new Table();
        t.ID = id;
        t.NAME = name;
        t.PROJ = proj;
        t.TYPE = type;
        return t;
    }
}
