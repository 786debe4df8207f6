/*
 * Opens GardeManger.db at a version built from schema revision 4 and the domain_data_revision
 * resource, and sends creation and every version change, up or down, to AppInfoTable.
 */
package com.amazon.gardemanger.dataaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.amazon.gardemanger.R;
import com.amazon.gardemanger.util.Utils;

class GardeSqliteHelper extends SQLiteOpenHelper {

    private static final String TAG = Utils.getTag(GardeSqliteHelper.class);

    private static final String DB_NAME = "GardeManger.db";
    private static final int SCHEMA_VERSION = 4;

    private final Context context;

    public GardeSqliteHelper(final Context context) {
        // Changing only the resource value also changes the version, so SQLiteOpenHelper calls
        // onUpgrade or onDowngrade even when the schema part is unchanged.
        super(context, DB_NAME, null,
                DBRevision.buildRevision(SCHEMA_VERSION, context.getResources().getInteger(R.integer.domain_data_revision))
        );
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating database: " + DB_NAME);
        AppInfoTable.create(this.context, db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Decoding both ints lets AppInfoTable compare schema revisions. For example, old 3<<16
        // against new 4<<16 triggers the table rebuild.
        final DBRevision oldRev = new DBRevision(oldVersion);
        final DBRevision newRev = new DBRevision(newVersion);


        AppInfoTable.upgrade(this.context, db, oldRev, newRev);
    }

    /**
     * A lower version (an older apk installed over a newer one) goes to the same code, which starts
     * afresh, instead of SQLiteOpenHelper's default that throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
