package ca.evvavia.android.cilibs.content;

import android.net.Uri;

/**
 * A table model that is used for the CISQLiteOpenHelper.  This model
 * represents a given table inside a database and its related items.
 *
 */
public final class Table {
	public String   NAME = null; //--  table name
	public int      ID   = 0;    //--  unique table id
	public Uri      URI  = null; //--  default table content Uri (no WHERE clause)
	/**
	 * PROJ and TYPE are read together by index, so they must match in length and order.
	 */
	public String[] PROJ = null; //--  table field names
	public String[] TYPE = null; //--  table field types
	}
