/*
 * Value holder for one number to record. It is built either from picker values or from one
 * contacts row read by column name, with number_type mapped to type and number_stripped to
 * strippedNumber.
 */
package ca.evvavia.android.cvr.model;

import android.database.Cursor;

/**
 * A number to record, as the pickers tick it or as a row of the contacts table holds it.
 */
public class Contact {

    private String name;
    private String number;
    private String type;
    private String strippedNumber;

    public Contact(String name, String number, String type, String strippedNumber) {
        this.name = name;
        this.number = number;
        this.type = type;
        this.strippedNumber = strippedNumber;
    }

    /**
     * Columns are looked up by name, so the cursor must sit on a row and its projection must
     * include all four columns.
     */
    public Contact(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("number")),
                cursor.getString(cursor.getColumnIndex("number_type")),
                cursor.getString(cursor.getColumnIndex("number_stripped")));
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
