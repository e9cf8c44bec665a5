package ca.evvavia.android.cilibs.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class manages the default cilibs content database.  It is not currently
 * tied into any defaults or persistent code in the libs.  Listed here as a
 * template we can use to create future versions.
 * 
 * When extending this class are the following things that you need to do:
 * 
 * 1) Supply the tables for your database in the tables array.
 * 
 * 2) Override onCreate if needed and ALWAYS call the parent class onCreate, which
 * creates every table listed in the tables array.
 * 
 * 3) Override onUpgrade when the version changes.
 *
 */
public class CISQLiteOpenHelper extends SQLiteOpenHelper{
	
	public final static String LOG_TAG = "CISQLiteOpenHelper";

	protected final static String DATABASE_NAME = "cilibs.db";
    protected final static int DATABASE_VERSION = 1;
    
    // Tables created in onCreate; supplied by subclasses.
    protected Table[] tables = null;
		
	public CISQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// DATABASE_NAME is only logged; the file opened is the name given to the constructor.
		Log.i(LOG_TAG, "Creating " + DATABASE_NAME + " database");
		// tables must be set before the database is first created, since onCreate does not run
		// again.
		for (Table x : tables) {
			db.execSQL(CISQLiteOpenHelper.CREATE_TABLE(x));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * PROJ and TYPE are parallel. NAME notes, PROJ {_id, body}, TYPE {INTEGER PRIMARY KEY, TEXT}
	 * gives CREATE TABLE notes (_id INTEGER PRIMARY KEY, body TEXT);
	 */
	protected static String CREATE_TABLE(Table t) {
		int i;
		Log.i(LOG_TAG, "Creating table " + t.NAME);
		StringBuffer b = new StringBuffer("CREATE TABLE " + t.NAME + " (");
		for (i = 0; i < t.PROJ.length; i++) {
			b.append(t.PROJ[i]);
			b.append(" ");
			b.append(t.TYPE[i]);
			
			if (i < t.PROJ.length-1) b.append(", ");
		}
		b.append(");");
		return b.toString();
	}
}
