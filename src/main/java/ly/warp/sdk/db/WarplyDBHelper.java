/*
 * One SQLiteOpenHelper per application context is kept in a static field and rebuilt when a
 * different application context arrives. The two key-value tables are read by name, returning null
 * for an absent row. Events form a queue: addEvent appends a JSON string, and getEvents returns
 * the parsed rows in _id order while filling the caller's list with their ids. deleteEvents
 * removes exactly those ids, so a sender calls getEvents, uploads, then deleteEvents with the same
 * list. Events added in between get higher ids and stay queued.
 */
package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ly.warp.sdk.utils.WarpUtils;

/**
 * The library's database: the signed-in user's tokens (auth), the app's client credentials
 * (client), each a table of name and value, and the analytics events waiting to be sent (events).
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "warply.db";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_AUTH = "auth";
    public static final String TABLE_CLIENT = "client";
    public static final String TABLE_EVENTS = "events";

    private static WarplyDBHelper sInstance;
    private final Context mContext;

    public static synchronized WarplyDBHelper getInstance(Context context) {
        // Compared by identity against the application context, so all Activities of one app share
        // one instance.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext())
            sInstance = new WarplyDBHelper(context.getApplicationContext());
        return sInstance;
    }

    private WarplyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CLIENT + " (name TEXT PRIMARY KEY, value TEXT)");
        // AUTOINCREMENT keeps _id values rising and never reused, which getEvents relies on to
        // order events by age.
        db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * "access_token" or "refresh_token"; null when none is stored.
     */
    public String getAuthValue(String name) {
        return getValue(TABLE_AUTH, name);
    }

    /**
     * "client_id" or "client_secret"; null when none is stored.
     */
    public String getClientValue(String name) {
        return getValue(TABLE_CLIENT, name);
    }

    private String getValue(String table, String name) {
        // name is the primary key, so at most one row matches; try-with-resources closes the
        // cursor on every path.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void addEvent(String event) {
        ContentValues values = new ContentValues();
        values.put("event", event);
        getWritableDatabase().insert(TABLE_EVENTS, null, values);
    }

    /**
     * The queued events, oldest first; their row ids are added to ids.
     */
    public JSONArray getEvents(List<Long> ids) {
        JSONArray events = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query(TABLE_EVENTS, new String[]{"_id", "event"},
                null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                try {
                    events.put(new JSONObject(cursor.getString(1)));
                    // The id is recorded only after the row parses, so a row that fails here is
                    // neither sent nor deleted by deleteEvents and stays in the table.
                    ids.add(cursor.getLong(0));
                } catch (JSONException e) {
                    WarpUtils.warn("[WARP Trace] Unreadable queued event", e);
                }
            }
        }
        return events;
    }

    public void deleteEvents(List<Long> ids) {
        // One delete per id; an empty list leaves the table untouched.
        for (Long id : ids)
            getWritableDatabase().delete(TABLE_EVENTS, "_id = ?", new String[]{String.valueOf(id)});
    }
}
