/*
 * Creates and resets the app's SQLite cache file. SQLiteOpenHelper calls onCreate the first time
 * the file is opened and onUpgrade when the stored version differs from DATABASE_VERSION.
 * onUpgrade here drops every table listed in TABLES and builds them again, so any version change
 * discards all cached data instead of migrating it.
 */
package com.RenreTia.Ride.Tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local cache of DataManager and the transport screens. Column order matters: callers read
 * "select *" rows by position (api: 2 = json; chat: 1 = json, 2 = record; updateinfo: 1 =
 * update_time; stationBus: 0 stationID, 1 type, 2 name, 3 lat, 4 lng, 5 region, 6 name_En).
 * The keys make "INSERT OR REPLACE" overwrite the earlier row.
 */
public class BNSQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ride.db";
    /**
     * Raising this number makes the next open run onUpgrade, which empties every table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Must name every table that onCreate creates. A table missing here would survive a reset with
     * its old schema and rows, because CREATE TABLE IF NOT EXISTS would then leave it as it is.
     */
    private static final String[] TABLES = {"api", "chat", "sticker", "mention", "stationBus", "routeBus", "updateinfo"};

    public BNSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Cached replies, keyed by class simple name (or a key such as "OrderListRes1").
        db.execSQL("CREATE TABLE IF NOT EXISTS api (_id INTEGER PRIMARY KEY AUTOINCREMENT, api TEXT UNIQUE, json TEXT)");
        // Chat messages per room, with the room's read record.
        db.execSQL("CREATE TABLE IF NOT EXISTS chat (chat_id TEXT PRIMARY KEY, json TEXT, record TEXT)");
        // Stickers and mentions used per user; using one again refreshes its timestamp.
        db.execSQL("CREATE TABLE IF NOT EXISTS sticker (userID TEXT, timestamp INTEGER, stickerIndex TEXT, PRIMARY KEY (userID, stickerIndex))");
        db.execSQL("CREATE TABLE IF NOT EXISTS mention (userID TEXT, timestamp INTEGER, tagID TEXT, PRIMARY KEY (userID, tagID))");
        // Station and route rows are keyed by their IDs, so storing the same station or route
        // again replaces its row instead of adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS stationBus (stationID TEXT PRIMARY KEY, type INTEGER, name TEXT, lat REAL, lng REAL, region INTEGER, name_En TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS routeBus (routeID TEXT PRIMARY KEY, region INTEGER, name_Zh_tw TEXT, name_En TEXT, description TEXT, operators TEXT)");
        // Time each master data set was last stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS updateinfo (api TEXT PRIMARY KEY, update_time INTEGER)");
    }

    /**
     * Drops and recreates every table; DataManager.clearDatabase calls it with (1, 1) to empty
     * the cache.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the reset run even when a table was never created.
        for (String table : TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + table);
        // Recreating at once leaves a complete, empty schema, the same as on a fresh file.
        onCreate(db);
    }
}
