/*
 * Tests how the DAO treats database files left by other schema and domain revisions. Each test
 * writes GardeManger.db directly, with a version built from both revisions and one recency row. It
 * then opens the file through the DAO singleton and checks whether the row survived, moved or was
 * dropped. The singleton is closed after each test so the file is not held open between tests.
 */
package com.amazon.gardemanger.dataaccess;

import static com.amazon.gardemanger.TestApps.wasBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.gardemanger.LauncherConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GardeMangerDAOTest {
    private static final String RECENCY_TABLE = "CREATE TABLE recency (key STRING NOT NULL UNIQUE, "
            + "lastAccessed INTEGER, _id INTEGER PRIMARY KEY AUTOINCREMENT)";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        GardeMangerDAO.getInstance(app).close();
    }

    /** A database file as an earlier (or later) version of the app left it, holding one row. */
    private void existingDatabase(int schemaRevision, int domainRevision, String table, String tableName) {
        final File file = app.getDatabasePath("GardeManger.db");
        file.getParentFile().mkdirs();
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // One SQLite user_version carries both revisions, so each test can change either part on
        // its own.
        db.setVersion(DBRevision.buildRevision(schemaRevision, domainRevision));
        db.execSQL(table);
        db.execSQL("INSERT INTO " + tableName + " (key, lastAccessed) VALUES (?, ?)",
                new Object[] {"com.example.game", 1234L});
        db.close();
    }

    @Test
    public void schema3GardeTableMovesIntoRecency() {
        // Schema 3 kept rows in a table named garde. Opening must copy them into recency and drop
        // garde, which the sqlite_master check below confirms.
        existingDatabase(3, 1, "CREATE TABLE garde (key STRING, appName STRING, lastAccessed INTEGER)", "garde");

        assertEquals(Long.valueOf(1234L), GardeMangerDAO.getInstance(app).getLastAccessed("com.example.game"));
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("GardeManger.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] {"garde"})
                .getCount());
        db.close();
    }

    @Test
    public void domainRevisionChangeKeepsRowsAndBroadcastsBulkUpdate() {
        // Schema 4 with domain revision 0 instead of the app's 1 keeps its rows and sends
        // listeners one bulk-update broadcast on the data URI.
        existingDatabase(4, 0, RECENCY_TABLE, "recency");

        assertEquals(Long.valueOf(1234L), GardeMangerDAO.getInstance(app).getLastAccessed("com.example.game"));
        assertTrue(wasBroadcast(LauncherConstants.ACTION_CONTENT_BULK_UPDATE, LauncherConstants.DATA_URI));
    }

    @Test
    public void newerSchemaStartsAfresh() {
        // Schema 5 is newer than the app expects, so the old row is gone, yet the recreated table
        // still accepts writes.
        existingDatabase(5, 1, RECENCY_TABLE, "recency");

        final GardeMangerDAO dao = GardeMangerDAO.getInstance(app);
        assertNull(dao.getLastAccessed("com.example.game"));
        assertTrue(dao.updateLastAccessed("com.example.game"));
    }
}
