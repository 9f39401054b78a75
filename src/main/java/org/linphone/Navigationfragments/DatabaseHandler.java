/*
 * Stores call history in a single SQLite table and reads it back as CallHistory objects.
 * Add_History inserts one row per call. GET_History and GET_HistoryforCallTAp each return every
 * row ordered by the dateandtime column, descending. Delete_table removes rows by that same
 * column, so callers use it as the row key. Raising the version wipes the table and also resets
 * two session settings through SessionManager.
 */
package org.linphone.Navigationfragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.linphone.navigation.SessionManager;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next open run onUpgrade, which deletes all stored history.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "duke";
    private static final String CALLHISTORY = "CallHistory";

    // Table column names
    private static final String KEY_ID1 = "id1";
    public static final   String NAME = "name";
    public static final   String NUMBER = "number";
    public static final   String URL= "url";
    public static final   String DATE_AND_TIME = "dateandtime";

    /**
     * Kept so onUpgrade, which receives no context, can build a SessionManager.
     */
    Context c;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.c = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id1 is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as
        // Add_History does.
        String CREATE_HISTORYDATA = "CREATE TABLE " + CALLHISTORY + "("
                + KEY_ID1 + " INTEGER PRIMARY KEY," + NUMBER + " TEXT," + URL + " TEXT," + DATE_AND_TIME + " TEXT,"
                + NAME + " TEXT" + ");";
        db.execSQL(CREATE_HISTORYDATA);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + CALLHISTORY);

        SessionManager session=new SessionManager(c);
        // Session settings are cleared together with the table, and the SIP status is stored as
        // the string "false".
        session.ClearTunnelAndSwitchData();
        session.saveSipstatus("false");

        Log.e("update","update invoked");
        // Create tables again
        onCreate(db);

    }

    public void Add_History(CallHistory data) {
        // Opens a writable connection for each call and closes it after the single insert; the row
        // id that insert returns (-1 on failure) is not passed back to the caller.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(NAME,data.getName());
        values.put(NUMBER, data.getNumber());
        values.put(DATE_AND_TIME, data.getDate());
        values.put(URL, data.getImgurl());
        // Inserting Row
        db.insert(CALLHISTORY, null, values);
        db.close(); // Closing database connection
    }

    // Getting All History
    public List<CallHistory> GET_History() {
        List<CallHistory> contactList = new ArrayList<CallHistory>();

        try {
            // Select All Query
            String selectQuery = "SELECT  * FROM " + CALLHISTORY+" ORDER BY "+DATE_AND_TIME+" DESC;";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CallHistory contact = new CallHistory();
                    contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    contact.setNumber(cursor.getString(cursor.getColumnIndex(NUMBER)));
                    contact.setDate(cursor.getString(cursor.getColumnIndex(DATE_AND_TIME)));
                    contact.setImgurl(cursor.getString(cursor.getColumnIndex(URL)));

                    // Adding contact to list
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return contactList;
    }

    /**
     * Runs the same query and row mapping as GET_History and returns a list in the same order.
     */
    public List<CallHistory> GET_HistoryforCallTAp() {
        List<CallHistory> contactList = new ArrayList<CallHistory>();

        try {
            // Select All Query

            String selectQuery = "SELECT  * FROM " + CALLHISTORY+" ORDER BY "+DATE_AND_TIME+" DESC"+";";

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CallHistory contact = new CallHistory();
                    contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                    contact.setNumber(cursor.getString(cursor.getColumnIndex(NUMBER)));
                    contact.setDate(cursor.getString(cursor.getColumnIndex(DATE_AND_TIME)));
                    contact.setImgurl(cursor.getString(cursor.getColumnIndex(URL)));

                    // Adding contact to list
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return contactList;
    }

    public void Delete_table(String val) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row whose dateandtime equals val, so two entries with the same stored
        // value are removed together; the count of removed rows is only logged.
        long value = db.delete(CALLHISTORY, DATE_AND_TIME + "=?", new String[]{val});
        Log.e("value", String.valueOf(value));

    }
}
