package com.amazon.gardemanger.provider;

import static com.amazon.gardemanger.TestApps.column;
import static com.amazon.gardemanger.TestApps.install;
import static com.amazon.gardemanger.TestApps.setUpAppStore;
import static com.amazon.gardemanger.TestApps.storeApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.gardemanger.LauncherConstants;
import com.amazon.gardemanger.dataaccess.GardeMangerDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class GardeProviderTest {
    private static final String[] STORE_COLS = {GardeConstants.COL_KEY, GardeConstants.COL_NAME,
            GardeConstants.COL_PUBLISHER, GardeConstants.COL_THUMBNAIL_URI, GardeConstants.COL_PREVIEW_URI,
            GardeConstants.COL_TYPE, GardeConstants.COL_DOWNLOAD_STATE};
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

        final Cursor cursor = resolver.query(LauncherConstants.DATA_URI, null, null, null,
                GardeConstants.SORT_BY_APP_NAME);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("com.android.email", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_KEY)));
        assertEquals("Preloaded", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_TYPE)));
        assertEquals("Email", cursor.getString(cursor.getColumnIndex(GardeConstants.COL_NAME)));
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
        assertEquals(Arrays.asList("Cloud", "Email", "Game HD"), column(cursor, GardeConstants.COL_NAME));
        cursor.moveToPosition(1);
        assertEquals("Preloaded", cursor.getString(5));
        assertEquals("", cursor.getString(2));
        cursor.moveToPosition(2);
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
        assertEquals(Arrays.asList("com.example.news"), column(resolver.query(LauncherConstants.DATA_URI,
                null, selection, null, GardeConstants.SORT_BY_APP_NAME), GardeConstants.COL_KEY));
        assertEquals(Arrays.asList("com.example.magazine", "com.example.news"), column(resolver.query(CLOUD_URI,
                null, selection, null, GardeConstants.SORT_BY_APP_NAME), GardeConstants.COL_KEY));
    }

    @Test
    public void itemQueryMergesInstalledAppAndMarksStoreOnlyAppRemote() throws Exception {
        setUpAppStore();
        install("com.example.game", "Game", false);
        storeApp("com.example.game", "Game HD", "Game");
        storeApp("com.example.cloud", "Cloud", "App");

        Cursor cursor = resolver.query(Uri.withAppendedPath(LauncherConstants.DATA_URI, "com.example.game"),
                STORE_COLS, null, null, null);
        cursor.moveToFirst();
        assertEquals("Game HD", cursor.getString(1));
        assertEquals("LOCAL", cursor.getString(6));

        cursor = resolver.query(CLOUD_URI.buildUpon().appendPath("com.example.cloud").build(), STORE_COLS,
                null, null, null);
        cursor.moveToFirst();
        assertEquals("Cloud", cursor.getString(1));
        assertEquals("REMOTE", cursor.getString(6));

        assertEquals(0, resolver.query(Uri.withAppendedPath(LauncherConstants.DATA_URI, "com.example.cloud"),
                STORE_COLS, null, null, null).getCount());
    }

    @Test
    public void failingStoreFailsTheWholeList() throws Exception {
        setUpAppStore();
        install("com.example.game", "Game", false);
        try {
            // The store's provider throws on a column that it does not have.
            resolver.query(LauncherConstants.DATA_URI, null, "type = 'App' AND noSuchColumn = 1", null, null);
            fail();
        } catch (CancellationException expected) {
        }
    }
}
