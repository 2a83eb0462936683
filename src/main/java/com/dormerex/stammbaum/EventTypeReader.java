/*
 * Looks up event type names in a language-specific database that SQLiteAssetHelper opens, and
 * returns "-" when no row matches or the query fails.
 */
package com.dormerex.stammbaum;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.asset.SQLiteAssetHelper;

public final class EventTypeReader {

    private SQLiteDatabase database;

    EventTypeReader(Context context) {
        // The database file name comes from the lang_short string, so "de" would give
        // "base_de.db".
        String dbName = String.format("base_%s.db", context.getString(R.string.lang_short));
        SQLiteAssetHelper sqliteHelper = new SQLiteAssetHelper(context, dbName, 1);
        database = sqliteHelper.getDatabase();
    }

    public String getEventType(int type_id) {

        String result = "-";

        try {
            String sQuery = "SELECT [Event_Types].[event_type] FROM [Event_Types] WHERE [Event_Types].[event_type_id] = ?";

            // The id is bound as a query parameter instead of being concatenated into the SQL.
            Cursor c = database.rawQuery(sQuery, new String[]{String.valueOf(type_id)});

            if (c.moveToFirst()) {
                result = c.getString(0);
            }
            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }
}
