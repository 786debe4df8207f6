/*
 * Static helpers for the SQLite "recency" table, which maps a package name, its unique key, to a
 * last-accessed time. The open helper calls create on a new database and upgrade on any version
 * change. For a schema revision below 4, upgrade rebuilds the table and copies rows from an older
 * "garde" table when that table can be queried. When the schema revision goes down, upgrade resets
 * the table, and in every case it then sends one bulk-update broadcast. The data methods take an
 * already opened database; insert, delete and updateLastAccessed log SQLiteException and return
 * false, while getLastAccessed lets it reach the caller.
 */
package com.amazon.gardemanger.dataaccess;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.amazon.gardemanger.AppInfo;
import com.amazon.gardemanger.LauncherConstants;
import com.amazon.gardemanger.util.Utils;

import java.util.ArrayList;
import java.util.List;

class AppInfoTable {

    private static final String TAG = Utils.getTag(AppInfoTable.class);

    static final String TABLE_NAME = "recency";

    private static final String COL_KEY = "key";
    private static final String COL_LAST_ACCESSED = "lastAccessed";

    /**
     * These are the columns read back by getRecencyList and getLastAccessed.
     */
    private static final String[] PROJECTIONS = {COL_KEY, COL_LAST_ACCESSED};


    /**
     * Only the key and time columns are filled, so SQLite assigns _ID.
     */
    public static ContentValues convert(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, appInfo.getPackageName());
        values.put(COL_LAST_ACCESSED, appInfo.getLastAccessed());

        return values;
    }

    public static void create(final Context context, SQLiteDatabase db) {
        Log.d(TAG, "Creating table: " + AppInfoTable.TABLE_NAME);
        // The UNIQUE constraint on key makes a second plain insert of the same package fail, and
        // it lets updateLastAccessed's CONFLICT_REPLACE act as an insert-or-update.
        String createString = "CREATE TABLE " + TABLE_NAME +
                "(" +
                COL_KEY + " STRING NOT NULL UNIQUE, " +
                COL_LAST_ACCESSED + " INTEGER" +
                ", " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT " +
                ")";
        db.execSQL(createString);

        // These index names are the ones upgrade drops before calling create again.
        db.execSQL("CREATE INDEX I_RECENCY_KEY ON " + TABLE_NAME + " (" + AppInfoTable.COL_KEY + " )");
        db.execSQL("CREATE INDEX I_RECENCY_LAST_ACCESSED ON " + TABLE_NAME + " (" + AppInfoTable.COL_LAST_ACCESSED + " )");

    }

    /**
     * Upgrade the schema
     */
    public static void upgrade(final Context context, SQLiteDatabase db, DBRevision oldVersion, DBRevision newVersion) {

        Log.d(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);

        final int schemaNew = newVersion.getSchemaRevision();
        final int schemaOld = oldVersion.getSchemaRevision();

        // Example: the old version is buildRevision(3, d) and the new one buildRevision(4, d').
        // schemaOld 3 is below schemaNew 4 and below 4, so the table is rebuilt. A change in the
        // domain part alone skips both branches but still broadcasts.
        if (schemaNew > schemaOld) {
            // Do schema updates here

            Log.d(TAG, "Upgrading database schema from " + schemaOld + " to " + schemaNew);

            // If the previous schema version is anywhere in v3 land do the following
            // otherwise do nothing to the tables
            if (schemaOld < 4) {

                // Drop the recency table and its indexes, then recreate them
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                db.execSQL("DROP INDEX IF EXISTS I_RECENCY_KEY");
                db.execSQL("DROP INDEX IF EXISTS I_RECENCY_LAST_ACCESSED");
                // create runs after the drops, so its CREATE TABLE and CREATE INDEX statements
                // meet no leftovers of the same name.
                create(context, db);

                // Migrate recency data from the old 'garde' table if it exists
                if (doesTableExistInDb("garde", db)) {
                    // INSERT ... SELECT copies key and lastAccessed while SQLite gives the rows
                    // new _ID values. A key that appears twice in garde breaks the UNIQUE
                    // constraint and makes execSQL throw.
                    Log.d(TAG, "Found existing 'garde' table'. Migrating values for " + TABLE_NAME);
                    final StringBuilder insertCmd = new StringBuilder("INSERT INTO ");
                    insertCmd.append(TABLE_NAME);
                    insertCmd.append(" (");
                    insertCmd.append(COL_KEY);
                    insertCmd.append(", ");
                    insertCmd.append(COL_LAST_ACCESSED);
                    insertCmd.append(")");
                    insertCmd.append(" SELECT ").append(COL_KEY);
                    insertCmd.append(", ").append(COL_LAST_ACCESSED);
                    insertCmd.append(" FROM garde");
                    final String commandToExecute = insertCmd.toString();
                    db.execSQL(commandToExecute);
                }

                // The old indexes and the garde table are dropped whether or not rows were
                // migrated, so a schema below 4 ends up with only the recency table.
                db.execSQL("DROP INDEX IF EXISTS I_KEY");
                db.execSQL("DROP INDEX IF EXISTS I_NAME");
                db.execSQL("DROP INDEX IF EXISTS I_LAST_ACCESSED");
                db.execSQL("DROP TABLE IF EXISTS garde");
            }
        }

        // All recency rows are lost here. In SQLite, dropping the table also drops its two
        // indexes, so create can make them again.
        if (schemaNew < schemaOld) {
            // Installing older apk on newer apk:
            // drop the table and recreate it.
            Log.w(TAG, "Installing older APK on newer APK!! reverting to fresh state");

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

            create(context, db);
        }

        // Broadcast the change - single request
        context.sendBroadcast(new Intent(LauncherConstants.ACTION_CONTENT_BULK_UPDATE, LauncherConstants.DATA_URI));
    }

    /**
     * Probes for a table by querying it: a missing table makes query throw, which is caught and
     * gives false. A null or empty name gives false without any query.
     */
    private static boolean doesTableExistInDb(String tableName, SQLiteDatabase db) {

        boolean exists = false;

        if (tableName != null && tableName.length() >= 1) {

            try {

                final String[] columns = null;
                final String selection = null;
                final String[] selectionArgs = null;
                final String groupBy = null;
                final String having = null;
                final String orderBy = null;

                // With every argument null this selects all columns and rows; only the cursor's
                // creation matters, and no row is read.
                final Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);

                if (cursor != null) {
                    exists = true;
                    cursor.close();
                }

            } catch (Exception e) {

                Log.d(TAG, "Squelching exception in doesTableExist for table " + tableName);
            }
        }

        return exists;
    }


    /**
     * Builds one AppInfo per row with its key and time, in no set order because no orderBy is
     * given. An empty table gives an empty list, and on SQLiteException the list holds the rows
     * read before the error.
     */
    public static List<AppInfo> getRecencyList(final SQLiteDatabase db) {

        List<AppInfo> recencyList = new ArrayList<AppInfo>();
        Cursor cursor = null;


        db.beginTransaction();
        try {

            cursor = db.query(TABLE_NAME, PROJECTIONS, null, null, null, null, null);

            // Column indexes are looked up once, outside the row loop.
            final int keyColumnIndex = cursor.getColumnIndex(COL_KEY);
            final int lastAccessColumnIndex = cursor.getColumnIndex(COL_LAST_ACCESSED);

            while (cursor != null && cursor.moveToNext()) {

                AppInfo appInfo;

                String key = cursor.getString(keyColumnIndex);
                Long colLastAccessed = cursor.getLong(lastAccessColumnIndex);
                appInfo = new AppInfo(key);
                appInfo.setLastAccessed(colLastAccessed);
                recencyList.add(appInfo);
            }

            // The transaction is marked successful only if the whole loop finishes; the finally
            // block ends it either way.
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.w(TAG, "Error reading from the database", e);

        } finally {

            if (cursor != null) {
                cursor.close();
            }

            db.endTransaction();

        }

        return recencyList;

    }

    /**
     * Plain insert, so a package already stored hits the UNIQUE key. SQLiteDatabase.insert then
     * returns -1 and this method returns false.
     */
    public static boolean insert(final SQLiteDatabase db, AppInfo appInfo) {
        boolean success = false;

        try {

            // beginTransaction sits inside the outer try, so a failure to begin is also logged and
            // gives false.
            db.beginTransaction();

            try {

                ContentValues values = convert(appInfo);
                long id = db.insert(TABLE_NAME, null, values);
                success = id != -1;
                db.setTransactionSuccessful();

            } finally {

                db.endTransaction();
            }

        } catch (SQLiteException e) {
            Log.w(TAG, "Error writing to the database", e);
        }

        return success;

    }

    /**
     * Returns true only if at least one row matched; a package that is not stored gives false. The
     * name is passed as a bound argument rather than joined into the SQL.
     */
    public static boolean delete(final SQLiteDatabase db, String packageName) {
        boolean success = false;
        db.beginTransaction();
        try {

            String whereClause = COL_KEY + " = ?";
            String whereArgs[] = {packageName};

            Log.d(TAG, "Deleting App: " + packageName);
            int rowsAffected = db.delete(TABLE_NAME, whereClause, whereArgs);
            success = rowsAffected > 0;
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            Log.w(TAG, "Error writing to the database", e);

        } finally {
            db.endTransaction();
        }

        return success;

    }

    /**
     * Returns null when no row has this key. Since key is UNIQUE, at most one row matches, and
     * moveToFirst reads that row.
     */
    public static Long getLastAccessed(final SQLiteDatabase db, String packageName) {

        Long lastAccessed = null;
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_NAME, PROJECTIONS, COL_KEY + " = ?", new String[]{packageName}, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int lastAccessColumnIndex = cursor.getColumnIndex(COL_LAST_ACCESSED);
                lastAccessed = cursor.getLong(lastAccessColumnIndex);
            }

        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }
        return lastAccessed;
    }


    /**
     * Insert-or-update. With CONFLICT_REPLACE, an existing row for the package is deleted and a
     * new one is inserted with the current time, so its _ID changes; an unknown package is simply
     * added.
     */
    public static boolean updateLastAccessed(final SQLiteDatabase db, String packageName) {

        boolean success = false;
        ContentValues values = new ContentValues(1);

        values.put(COL_KEY, packageName);
        values.put(COL_LAST_ACCESSED, System.currentTimeMillis());


        try {
            db.beginTransaction();
            long rowId;
            try {
                rowId = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // rowId is assigned before endTransaction in the finally block, and it is -1 only when
            // the insert failed.
            success = rowId != -1;
        } catch (SQLiteException e) {
            Log.w(TAG, "Error writing to the database", e);
        }

        return success;

    }

}
