/*
 * Drives the app's content provider through the ContentResolver, against Robolectric's package
 * manager and, in tests that call setUpAppStore, the app store's provider. The tests cover the
 * local list, the cloud list that merges in store catalogue rows, single-item queries and the
 * search, limit and recency parameters. They also cover rejected sort orders and URIs, the
 * diagnostic dump, MIME types, refused writes and file reads. A rejected list query reaches the
 * caller as CancellationException, so the tests catch that type.
 */
package com.amazon.gardemanger.provider;

import static com.amazon.gardemanger.TestApps.column;
import static com.amazon.gardemanger.TestApps.install;
import static com.amazon.gardemanger.TestApps.setUpAppStore;
import static com.amazon.gardemanger.TestApps.storeApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.gardemanger.LauncherConstants;
import com.amazon.gardemanger.dataaccess.GardeMangerDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class GardeProviderTest {
    /**
     * The order of this projection fixes the indexes read below: 1 name, 2 publisher, 3 thumbnail,
     * 4 preview, 5 type, 6 download state.
     */
    private static final String[] STORE_COLS = {GardeConstants.COL_KEY, GardeConstants.COL_NAME,
            GardeConstants.COL_PUBLISHER, GardeConstants.COL_THUMBNAIL_URI, GardeConstants.COL_PREVIEW_URI,
            GardeConstants.COL_TYPE, GardeConstants.COL_DOWNLOAD_STATE};
    /**
     * A cloud parameter of 1 asks for store catalogue rows as well as installed apps.
     */
    private static final Uri CLOUD_URI = LauncherConstants.DATA_URI.buildUpon()
            .appendQueryParameter(GardeConstants.QUERY_PARAM_CLOUD, "1").build();

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void closeDatabase() {
        GardeMangerDAO.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    @Test
    public void listsSideloadedAndWhitelistedLauncherApps() throws Exception {
        install("com.example.game", "Game", false);
        install("com.android.email", "Email", true);
        install("com.android.unlisted", "Unlisted", true);

        // Unlisted is a system app outside the allowed set, so only Email and Game come back, in
        // that name order.
        final Cursor cursor = resolver.query(LauncherConstants.DATA_URI, null, null, null,
                GardeConstants.SORT_BY_APP_NAME);
        assertFalse(cursor.isClosed());
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("com.android.email", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_KEY)));
        assertEquals("Preloaded", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_TYPE)));
        assertEquals("Email", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_NAME)));
        // A preloaded app takes its art from fixed system paths built from its package name, with
        // a tall_ prefix for the thumbnail.
        assertEquals("file:///system/vendor/data/Otter/images/tall_com.android.email.png",
                cursor.getString(cursor.getColumnIndex(GardeConstants.COL_THUMBNAIL_URI)));
        assertEquals("file:///system/vendor/data/Otter/images/com.android.email.png",
                cursor.getString(cursor.getColumnIndex(GardeConstants.COL_PREVIEW_URI)));
        cursor.moveToNext();
        assertEquals("Sideloaded", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_TYPE)));
        assertEquals("Game", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_NAME)));
    }

    @Test
    public void cloudListAddsStoreAppsAndMergesSideloadedOnes() throws Exception {
        setUpAppStore();
        install("com.example.game", "Game", false);
        install("com.android.email", "Email", true);
        storeApp("com.example.game", "Game HD", "Game");
        storeApp("com.android.email", "Store Email", "App");
        storeApp("com.example.cloud", "Cloud", "App");

        final Cursor cursor = resolver.query(CLOUD_URI, STORE_COLS, null, null, GardeConstants.SORT_BY_APP_NAME);
        // Three names come back for five rows: each installed app folds into its store row. The
        // sideloaded Game shows the store name Game HD, while the preloaded Email keeps its local
        // name.
        assertEquals(Arrays.asList("Cloud", "Email", "Game HD"), column(cursor, GardeConstants.COL_NAME));
        cursor.moveToPosition(1);
        assertEquals("Preloaded", cursor.getString(5));
        // The preloaded row keeps type Preloaded and an empty publisher instead of the store's App
        // and publisher.
        assertEquals("", cursor.getString(2));
        cursor.moveToPosition(2);
        // The sideloaded app takes its publisher, art and type from its store record.
        assertEquals("Publisher of Game HD", cursor.getString(2));
        assertEquals("store:thumbnail/com.example.game", cursor.getString(3));
        assertEquals("store:preview/com.example.game", cursor.getString(4));
        assertEquals("Game", cursor.getString(5));
    }

    @Test
    public void typeSelectionListsOnlyTheStoresMatchingApps() throws Exception {
        setUpAppStore();
        install("com.example.news", "News", false);
        install("com.example.game", "Game", false);
        storeApp("com.example.news", "News", GardeConstants.PERIODICAL_APP_TYPE);
        storeApp("com.example.game", "Game", "Game");
        storeApp("com.example.magazine", "Magazine", GardeConstants.PERIODICAL_APP_TYPE);

        final String selection = GardeConstants.COL_TYPE + " = '" + GardeConstants.PERIODICAL_APP_TYPE + "'";
        // Without the cloud flag, the type filter keeps only installed apps whose store type
        // matches. The magazine is not installed and the installed Game has the wrong type.
        assertEquals(Arrays.asList("com.example.news"), column(resolver.query(LauncherConstants.DATA_URI,
                null, selection, null, GardeConstants.SORT_BY_APP_NAME), GardeConstants.COL_KEY));
        // With the cloud flag, the store-only magazine joins, sorted by name ahead of News.
        assertEquals(Arrays.asList("com.example.magazine", "com.example.news"), column(resolver.query(CLOUD_URI,
                null, selection, null, GardeConstants.SORT_BY_APP_NAME), GardeConstants.COL_KEY));
    }

    @Test
    public void itemQueryMergesInstalledAppAndMarksStoreOnlyAppRemote() throws Exception {
        setUpAppStore();
        install("com.example.game", "Game", false);
        storeApp("com.example.game", "Game HD", "Game");
        storeApp("com.example.cloud", "Cloud", "App");

        // An item URI ends in the package name. For an installed app the store's name is merged in
        // and the download state is LOCAL.
        Cursor cursor = resolver.query(Uri.withAppendedPath(LauncherConstants.DATA_URI, "com.example.game"),
                STORE_COLS, null, null, null);
        assertFalse(cursor.isClosed());
        cursor.moveToFirst();
        assertEquals("Game HD", cursor.getString(1));
        assertEquals("LOCAL", cursor.getString(6));

        // With the cloud flag, an app known only to the store is returned with download state
        // REMOTE.
        cursor = resolver.query(CLOUD_URI.buildUpon().appendPath("com.example.cloud").build(), STORE_COLS,
                null, null, null);
        cursor.moveToFirst();
        assertEquals("Cloud", cursor.getString(1));
        assertEquals("REMOTE", cursor.getString(6));

        // Without the flag, the same store-only package gives an empty cursor, not an error.
        assertEquals(0, resolver.query(Uri.withAppendedPath(LauncherConstants.DATA_URI, "com.example.cloud"),
                STORE_COLS, null, null, null).getCount());
    }

    @Test
    public void failingStoreFailsTheWholeList() throws Exception {
        setUpAppStore();
        install("com.example.game", "Game", false);
        // When the store's query throws, the whole list fails instead of returning the installed
        // apps alone.
        try {
            // The store's provider throws on a column that it does not have.
            resolver.query(LauncherConstants.DATA_URI, null, "type = 'App' AND noSuchColumn = 1", null, null);
            fail();
        } catch (CancellationException expected) {
        }
    }

    private Uri listUri(String param, String value) {
        return LauncherConstants.DATA_URI.buildUpon().appendQueryParameter(param, value).build();
    }

    /**
     * Fails unless the resolver throws CancellationException, the form the rejected list queries
     * take in these tests.
     */
    private void assertCancelled(Uri uri, String selection, String sortOrder) {
        try {
            resolver.query(uri, null, selection, null, sortOrder);
            fail(uri + " " + sortOrder);
        } catch (CancellationException expected) {
        }
    }

    /** Installs Game, Email and Chess; Chess, then Game, are opened later. */
    private void installAndOpenApps() throws Exception {
        install("com.example.game", "Game", false);
        install("com.android.email", "Email", true);
        install("com.example.chess", "Chess", false);
        final GardeMangerDAO dao = GardeMangerDAO.getInstance(RuntimeEnvironment.getApplication());
        dao.updateLastAccessed("com.example.chess");
        // Stamps are wall-clock milliseconds.
        Thread.sleep(20);
        // Game is stamped after Chess, so newest first is Game then Chess. Email is never opened
        // and has no stamp.
        dao.updateLastAccessed("com.example.game");
    }

    @Test
    public void searchMatchesNamesIgnoringCase() throws Exception {
        installAndOpenApps();
        // MAI matches Email whatever the case. Neither Game nor Chess contains those letters.
        assertEquals(Arrays.asList("Email"), column(resolver.query(listUri(GardeConstants.QUERY_PARAM_SEARCH, "MAI"),
                null, null, null, GardeConstants.SORT_BY_APP_NAME), GardeConstants.COL_NAME));
    }

    @Test
    public void limitCutsTheSortedListAndMustBePositive() throws Exception {
        installAndOpenApps();
        // By name the three apps run Chess, Email, Game, and a limit of 2 keeps the first two.
        assertEquals(Arrays.asList("Chess", "Email"), column(resolver.query(listUri(GardeConstants.QUERY_PARAM_LIMIT,
                "2"), null, null, null, GardeConstants.SORT_BY_APP_NAME), GardeConstants.COL_NAME));
        // A limit of zero and a non-numeric limit are both refused.
        assertCancelled(listUri(GardeConstants.QUERY_PARAM_LIMIT, "0"), null, null);
        assertCancelled(listUri(GardeConstants.QUERY_PARAM_LIMIT, "many"), null, null);
    }

    @Test
    public void recencyListsOpenedAppsNewestFirst() throws Exception {
        installAndOpenApps();
        final List<String> opened = Arrays.asList("Game", "Chess");
        // The recency parameter keeps only stamped apps, newest first, and leaves out Email.
        assertEquals(opened, column(resolver.query(listUri(GardeConstants.QUERY_PARAM_RECENCY, "1"), null, null,
                null, GardeConstants.SORT_BY_RECENCY), GardeConstants.COL_NAME));
        // A lastAccessed > 0 selection on the plain list yields the same two rows in the same
        // order.
        assertEquals(opened, column(resolver.query(LauncherConstants.DATA_URI, null, "lastAccessed > 0", null,
                GardeConstants.SORT_BY_RECENCY), GardeConstants.COL_NAME));
    }

    @Test
    public void unknownSortOrderAndUriFail() throws Exception {
        installAndOpenApps();
        // Only the provider's own sort constants are accepted; a hand-written order clause is
        // refused.
        assertCancelled(LauncherConstants.DATA_URI, null, "appName asc");
        try {
            // An unknown path fails with IllegalArgumentException rather than
            // CancellationException.
            resolver.query(Uri.parse("content://com.amazon.gardemanger/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void diagDumpListsEveryAppNewestAccessFirst() throws Exception {
        installAndOpenApps();
        // The dump disregards the projection, selection and sort order given: it returns a name
        // column although only the key was asked for. It orders by last access, with the
        // never-opened Email last.
        assertEquals(Arrays.asList("Game", "Chess", "Email"), column(resolver.query(
                Uri.parse("content://com.amazon.gardemanger/diagDump"), new String[] {GardeConstants.COL_KEY},
                "ignored", null, GardeConstants.SORT_BY_APP_NAME), GardeConstants.COL_NAME));
    }

    @Test
    public void typesAndRefusedWrites() {
        assertEquals(GardeConstants.CONTENT_LIST_TYPE, resolver.getType(LauncherConstants.DATA_URI));
        assertEquals(GardeConstants.CONTENT_ITEM_TYPE, resolver.getType(Uri.withAppendedPath(LauncherConstants.DATA_URI,
                "com.example.game")));
        assertEquals(GardeConstants.CONTENT_LIST_TYPE, resolver.getType(Uri.parse("content://com.amazon.gardemanger/diagDump")));
        // A deeper path has no type, and getType returns null instead of throwing.
        assertNull(resolver.getType(Uri.parse("content://com.amazon.gardemanger/other/path/x")));
        try {
            // The provider is read-only: insert, update and delete each throw
            // UnsupportedOperationException.
            resolver.insert(LauncherConstants.DATA_URI, new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.update(LauncherConstants.DATA_URI, new ContentValues(), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(LauncherConstants.DATA_URI, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void openFileReadsOnlyStoredFiles() throws Exception {
        // The file URI's last segment names a file in the app's files directory, which is read
        // back through the resolver.
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "specs.txt");
        final FileWriter writer = new FileWriter(file);
        writer.write("stored");
        writer.close();
        final InputStream in = resolver.openInputStream(Uri.parse("content://com.amazon.gardemanger/specs.txt"));
        assertEquals("stored", new Scanner(in).next());
        in.close();

        try {
            // Opening for writing is refused.
            resolver.openOutputStream(Uri.parse("content://com.amazon.gardemanger/specs.txt"));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // Both a missing name and .. raise FileNotFoundException, so .. is not resolved to the
        // parent directory.
        for (String name : new String[] {"missing.txt", ".."}) {
            try {
                resolver.openInputStream(Uri.parse("content://com.amazon.gardemanger/" + name));
                fail(name);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
