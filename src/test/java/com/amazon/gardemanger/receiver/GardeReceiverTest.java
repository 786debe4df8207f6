package com.amazon.gardemanger.receiver;

import static com.amazon.gardemanger.TestApps.awaitBroadcast;
import static com.amazon.gardemanger.TestApps.install;
import static com.amazon.gardemanger.TestApps.receiver;
import static com.amazon.gardemanger.TestApps.setUpAppStore;
import static com.amazon.gardemanger.TestApps.storeApp;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.amazon.gardemanger.LauncherConstants;
import com.amazon.gardemanger.dataaccess.GardeMangerDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GardeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        GardeMangerDAO.getInstance(app).close();
    }

    private static Uri itemUri(String packageName) {
        return Uri.withAppendedPath(LauncherConstants.DATA_URI, packageName);
    }

    private void packageEvent(String action, String packageName, boolean replacing) {
        final Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        receiver(GardeReceiver.class).onReceive(app, intent);
    }

    @Test
    public void storeAppInstallAndRemovalAreAnnouncedAsUpdates() throws Exception {
        setUpAppStore();
        storeApp("com.example.game", "Game", "Game");
        install("com.example.game", "Game", false);

        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri("com.example.game")));

        shadowOf(app.getPackageManager()).deletePackage("com.example.game");
        shadowOf(app).clearBroadcastIntents();
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", false);
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri("com.example.game")));
    }
}
