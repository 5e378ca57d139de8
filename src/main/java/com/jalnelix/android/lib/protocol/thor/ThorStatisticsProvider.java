/*
 * Serves device ids for the common context. cuid and suid are random ids, created on first request
 * and afterwards read back from the private "thor_statistics" preferences. The OAID is queried
 * from a system content provider on every call.
 */
package com.jalnelix.android.lib.protocol.thor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.UUID;

/**
 * Device ids of the common context. cuid and suid are generated once and kept in the app's
 * preferences, so they stay the same across runs.
 */
public class ThorStatisticsProvider {
    private static final String PREFS = "thor_statistics";
    /** The id provider some systems publish for the open advertising id. */
    private static final Uri OAID_URI = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

    public static String getCUID(Context context) {
        return getOrCreate(context, "cuid");
    }

    public static String getSUID(Context context) {
        return getOrCreate(context, "suid");
    }

    /**
     * synchronized, so two first calls cannot each create and store a different id; an empty
     * stored value counts as missing. A UUID without dashes gives 32 hex characters, and commit()
     * writes synchronously before the id is returned.
     */
    private static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /**
     * The system's open advertising id; "" when the device publishes none.
     */
    public static String getOAID(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(OAID_URI, null, null, null, null);
            // Reads the "value" column of the first row. No cursor, no row, a null value or any
            // Throwable yields "", and the cursor is closed in every case.
            if (cursor != null && cursor.moveToFirst()) {
                String oaid = cursor.getString(cursor.getColumnIndex("value"));
                return oaid == null ? "" : oaid;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return "";
    }
}
