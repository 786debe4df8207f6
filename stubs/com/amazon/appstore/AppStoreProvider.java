/*
 * Stand-in for the app store's content provider (content://com.amazon.appstore/content), which
 * belongs to another app that is not here. It is compiled onto the test class path only. Tests
 * register it with Robolectric.setupContentProvider(AppStoreProvider.class, "com.amazon.appstore")
 * and insert its rows; it keeps them in an in-memory SQLite table and answers VeneziaUtil's
 * queries from them.
 */
package com.amazon.appstore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.amazon.gardemanger.venezia.VeneziaConstants;

public class AppStoreProvider extends ContentProvider {
    private static final String TABLE = "content";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + TextUtils.join(", ", VeneziaConstants.ALL_PROVIDER_COLS)
                + ", UNIQUE (" + VeneziaConstants.COL_KEY + "))");
        return true;
    }

    /** content://com.amazon.appstore/content lists rows; .../content/<package> is that package's row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 1) {
            selection = VeneziaConstants.COL_KEY + " = ?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return uri.buildUpon().appendPath(values.getAsString(VeneziaConstants.COL_KEY)).build();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
