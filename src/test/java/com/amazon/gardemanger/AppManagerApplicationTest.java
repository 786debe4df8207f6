/*
 * Checks that the Robolectric runtime builds the manifest's application class with release
 * resources, and that warnOrDie only logs in that mode. The shared DAO is closed after each test
 * so its database is not left open into the next one.
 */
package com.amazon.gardemanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.gardemanger.dataaccess.GardeMangerDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManagerApplicationTest {

    @After
    public void closeDatabase() {
        GardeMangerDAO.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    @Test
    public void startsAsReleaseBuildFromManifest() {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppManagerApplication);
        assertFalse(app.getResources().getBoolean(R.bool.is_debug));
        assertEquals(1, app.getResources().getInteger(R.integer.domain_data_revision));
        // A release build logs instead of throwing.
        AppManagerApplication.warnOrDie("test", "logged, not thrown");
    }
}
