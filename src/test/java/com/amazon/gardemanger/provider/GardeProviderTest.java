package com.amazon.gardemanger.provider;

import static com.amazon.gardemanger.TestApps.column;
import static com.amazon.gardemanger.TestApps.install;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.amazon.gardemanger.LauncherConstants;
import com.amazon.gardemanger.dataaccess.GardeMangerDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GardeProviderTest {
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
}
