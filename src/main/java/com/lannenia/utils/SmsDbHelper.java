/*
 * Stores message records (number, text, timestamp) in one SQLite table and serves them in pages of
 * ten. A single shared instance is created lazily, and each insert sends a local broadcast so
 * listeners can reload. Paging works from a boundary Id: a query returns up to ten rows beyond it,
 * always newest first, together with the table's lowest and highest Id.
 */
package com.lannenia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.content.LocalBroadcastManager;

import java.util.LinkedList;
import java.util.List;

public class SmsDbHelper extends SQLiteOpenHelper {

    /**
     * Action of the local broadcast sent after every insert.
     */
    public final static  String SMS_LIST_UPDATED = "SMS_LIST_UPDATED";
    /**
     * Page size, used as the LIMIT of each page query.
     */
    private final int resultsPerPage = 10;

    private static SmsDbHelper mInstance = null;

    /**
     * Returns the one shared instance, creating it on the first call; later calls ignore their
     * context argument.
     */
    public static SmsDbHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new SmsDbHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Sms.db";

    private Context context;

    public SmsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * AUTOINCREMENT makes each new Id larger than any earlier one, so a higher Id means a later
     * record; SentDate is filled by SQLite when left out.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + "SmsLog" + " ( " +
                    "Id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "Number" + " TEXT, " +
                    "Message" + " TEXT, " +
                    "SentDate" + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ")";

    /**
     * Only number and message are written; Id and SentDate come from the table defaults.
     */
    public void insertSms(String number, String message) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("Number", number);
        values.put("Message", message);

        db.insert("SmsLog", null, values);

        Intent intent = new Intent(SMS_LIST_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private long getMaxSmsId() {
        return ExecuteScalar("SELECT MAX(Id) FROM SmsLog");
    }

    private long getMinSmsId() {
        return ExecuteScalar("SELECT MIN(Id) FROM SmsLog");
    }

    /**
     * Runs a query that yields one number and returns it as a long, closing the database afterward
     * even if the query throws.
     */
    private long ExecuteScalar(String query) {
        SQLiteDatabase db = this.getWritableDatabase(); // helper is object extends SQLiteOpenHelper
        try {
            SQLiteStatement statement = db.compileStatement(query);
            return statement.simpleQueryForLong();
        } finally {
            db.close();
        }
    }

    /**
     * With next true the page holds the ten Ids just below lastValue; with next false, the ten
     * just above it. With Ids 1 to 25, next from 16 selects 15 down to 6, and previous from 6
     * selects 7 to 16, both returned newest first.
     */
    public SmsQueryResult getAllSmses(long lastValue, boolean next) {

        Logging.Log("Last Value: " + Long.toString(lastValue));

        List<Sms> smses = new LinkedList<Sms>();

        String where = "";
        String queryOrderBy = "DESC";

        // A boundary of zero or less, such as the -1 passed after a reload, selects the newest
        // page.
        if(lastValue > 0) {
            if(next) {
                where = String.format("WHERE Id < %s", lastValue);
            } else {
                where = String.format("WHERE Id > %s", lastValue);
                // Ascending order makes LIMIT keep the Ids closest above the boundary; the outer
                // query then reverses them.
                queryOrderBy = "ASC";
            }
        }
        String preQuery = String.format("SELECT * FROM SmsLog %s ORDER BY Id %s LIMIT %s", where, queryOrderBy, resultsPerPage);

        // Page is always returned newest first
        String query = String.format("SELECT * FROM (%s) ORDER BY Id DESC", preQuery);

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        // Whole-table bounds go back with the page so the caller can tell whether more pages lie
        // on either side.
        long minVal;
        long maxVal;
        try {
            SQLiteStatement stmt = db.compileStatement("SELECT MIN(Id) FROM SmsLog");
            minVal = stmt.simpleQueryForLong();

            stmt = db.compileStatement("SELECT MAX(Id) FROM SmsLog");
            maxVal = stmt.simpleQueryForLong();

            Logging.Log("MIN:  " + Long.toString(minVal));
            Logging.Log("MAX:  " + Long.toString(maxVal));
            Logging.Log("Order By :  " + queryOrderBy);

            cursor = db.rawQuery(query, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Sms sms = new Sms();
                    // Columns are read by position, relying on SELECT * giving Id, Number,
                    // Message, SentDate in table order.
                    sms.setId(Integer.parseInt(cursor.getString(0)));
                    sms.setNumber(cursor.getString(1));
                    sms.setMessage(cursor.getString(2));
                    sms.setSentDate(cursor.getString(3));
                    // Adding sms to list
                    smses.add(sms);
                } while (cursor.moveToNext());
            }
        } finally {
            // Only the cursor is closed here; the database handle is left open.
            if(cursor != null)
                cursor.close();
        }

        return new SmsQueryResult(smses, minVal, maxVal);
    }
}
