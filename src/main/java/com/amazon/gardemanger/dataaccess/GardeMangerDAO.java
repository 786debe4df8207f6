/*
 * Process-wide singleton and public entry point to the recency store. Each data method checks that
 * the helper is still open, gets a readable or writable database from GardeSqliteHelper and passes
 * it to AppInfoTable, logging SQLiteException and returning null or false. The first getInstance
 * call fixes the Context and creates the helper, and later calls ignore their context. close
 * clears both fields, so data methods throw IllegalAccessError until a later getInstance builds a
 * new helper from the context it is given.
 */
package com.amazon.gardemanger.dataaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.amazon.gardemanger.AppInfo;
import com.amazon.gardemanger.util.Utils;

import java.util.List;

public class GardeMangerDAO {
    private static final String TAG = Utils.getTag(GardeMangerDAO.class);


    /**
     * The nested holder delays creating the instance until getInstance first touches it, and class
     * initialization runs that creation once.
     */
    private static class InstanceHolder {
        public static GardeMangerDAO instance = new GardeMangerDAO();
    }

    public static GardeMangerDAO getInstance(final Context context) {
        // setContext runs on every call but only acts while context is null, which means on the
        // first call or the first call after close.
        InstanceHolder.instance.setContext(context);
        return InstanceHolder.instance;
    }

    private GardeSqliteHelper sqlHelper;

    private Context context;

    private GardeMangerDAO() {
    }

    private void setContext(final Context context) {
        if (this.context == null) { // Do not set again if set already
            this.context = context;
            this.sqlHelper = new GardeSqliteHelper(context);
        }
    }

    public void close() {
        sqlHelper.close();
        sqlHelper = null;
        context = null;
    }

    /**
     * Null means either no row for the package or a read failure; AppInfoTable.getLastAccessed
     * lets SQLiteException through, and it is caught here.
     */
    public Long getLastAccessed(final String packageName) {
        Log.d(TAG, "getLastAccessed(" + packageName + ")");
        if (this.sqlHelper == null) {
            throw new IllegalAccessError("Cannot use the data helper after it has been closed.");
        }
        Long lastAccessed = null;
        final SQLiteDatabase db;
        try {
            // Getting the database can itself throw SQLiteException, and the first call may run
            // onCreate or onUpgrade.
            db = this.sqlHelper.getReadableDatabase();
            lastAccessed = AppInfoTable.getLastAccessed(db, packageName);
        } catch (SQLiteException e) {
            Log.w(TAG, "Error reading the database", e);
        }
        return lastAccessed;
    }

    /**
     * Returns false when the package is already stored or the write fails.
     */
    public boolean insert(final AppInfo appInfo) {
        Log.d(TAG, "insert(" + appInfo.getPackageName() + ")");
        if (this.sqlHelper == null) {
            throw new IllegalAccessError("Cannot use the data helper after it has been closed.");
        }
        boolean success = false;
        final SQLiteDatabase db;
        try {
            db = this.sqlHelper.getWritableDatabase();
            success = AppInfoTable.insert(db, appInfo);
        } catch (SQLiteException e) {
            Log.w(TAG, "Error writing to the database", e);
        }
        return success;
    }

    public boolean delete(final String packageName) {
        Log.d(TAG, "delete(" + packageName + ")");
        if (this.sqlHelper == null) {
            throw new IllegalAccessError("Cannot use the data helper after it has been closed.");
        }
        boolean success = false;
        final SQLiteDatabase db;
        try {
            db = this.sqlHelper.getWritableDatabase();
            success = AppInfoTable.delete(db, packageName);
        } catch (SQLiteException e) {
            Log.w(TAG, "Error writing to the database", e);
        }
        return success;
    }

    /**
     * Stores the current time for the package, adding a row if none exists.
     */
    public boolean updateLastAccessed(final String packageName) {
        Log.d(TAG, "updateLastAccessed(" + packageName + ")");
        if (this.sqlHelper == null) {
            throw new IllegalAccessError("Cannot use the data helper after it has been closed.");
        }
        boolean success = false;
        final SQLiteDatabase db;
        try {
            db = this.sqlHelper.getWritableDatabase();
            success = AppInfoTable.updateLastAccessed(db, packageName);
        } catch (SQLiteException e) {
            Log.w(TAG, "Error writing to the database", e);

        }
        return success;
    }

    /**
     * Returns null only when the database cannot be opened; an error during the query instead
     * returns the rows read so far.
     */
    public List<AppInfo> getRecencyList() {
        Log.d(TAG, "getRecencyList()");
        if (this.sqlHelper == null) {
            throw new IllegalAccessError("Cannot use the data helper after it has been closed.");
        }
        SQLiteDatabase db;
        List<AppInfo> recencyList = null;
        try {
            db = this.sqlHelper.getReadableDatabase();
            recencyList = AppInfoTable.getRecencyList(db);
        } catch (SQLiteException e) {
            Log.w(TAG, "Error reading the database", e);
        }
        return recencyList;
    }

}
