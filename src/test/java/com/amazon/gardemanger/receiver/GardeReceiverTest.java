/*
 * Tests the app's broadcast receivers. They cover package add and remove, top-window changes that
 * stamp last access, the office-document hold on one package and external apps becoming available.
 * They also cover forwarding of the store's content and sync notifications. Top-window events pass
 * through sendBroadcast and the main looper and are then handled on a worker thread, so tests wait
 * by polling the recorded broadcasts with awaitBroadcast. Package events call onReceive on the
 * manifest-registered GardeReceiver directly.
 */
package com.amazon.gardemanger.receiver;

import static com.amazon.gardemanger.TestApps.awaitBroadcast;
import static com.amazon.gardemanger.TestApps.install;
import static com.amazon.gardemanger.TestApps.receiver;
import static com.amazon.gardemanger.TestApps.setUpAppStore;
import static com.amazon.gardemanger.TestApps.storeApp;
import static com.amazon.gardemanger.TestApps.wasBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.amazon.gardemanger.AppConstants;
import com.amazon.gardemanger.LauncherConstants;
import com.amazon.gardemanger.Manifest;
import com.amazon.gardemanger.provider.GardeConstants;
import com.amazon.gardemanger.dataaccess.GardeMangerDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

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

    /**
     * Builds a package: data URI with the replacing flag that is set when an app is updated in
     * place.
     */
    private void packageEvent(String action, String packageName, boolean replacing) {
        final Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        receiver(GardeReceiver.class).onReceive(app, intent);
    }

    private GardeMangerDAO dao() {
        return GardeMangerDAO.getInstance(app);
    }

    private void topWindowChanged(String packageName) {
        // The title pairs the package with its activity. Idling the main looper delivers the
        // broadcast before the test goes on.
        app.sendBroadcast(new Intent("com.lab126.intent.TOP_WINDOW_CHANGED").putExtra("package", packageName)
                .putExtra("title", packageName + "/" + packageName + ".Main"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topWindowStampsLastAccessedExceptForUnlistedSystemApps() throws Exception {
        install("com.android.unlisted", "Unlisted", true);
        // The listed system app is skipped, while Game, a non-system package though not even
        // installed here, is stamped and announced.
        topWindowChanged("com.android.unlisted");
        topWindowChanged("com.example.game");

        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri("com.example.game")));
        assertNotNull(dao().getLastAccessed("com.example.game"));
        assertNull(dao().getLastAccessed("com.android.unlisted"));
    }

    /** The worker handles events in order: once a later top-window event is done, earlier ones are too. */
    private void awaitWorker() throws InterruptedException {
        topWindowChanged("com.example.later");
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri("com.example.later")));
    }

    @Test
    public void officeDocHoldsBackQuickOfficeForFiveSeconds() throws Exception {
        install(AppConstants.QUICK_OFFICE_PKG, "QuickOffice", true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(AppConstants.TIME_LIMIT + 1));
        // Sent explicitly to OfficeDocReceiver with the permission it requires; this starts the
        // hold on the package in QUICK_OFFICE_PKG.
        app.sendBroadcast(new Intent().setClassName(app, OfficeDocReceiver.class.getName()),
                Manifest.permission.OFFICEDOC_RECEIVER_ACCESS);
        shadowOf(Looper.getMainLooper()).idle();

        // Inside the hold, the top-window event for that package is handled but not stamped, and
        // awaitWorker shows the worker has already passed it.
        topWindowChanged(AppConstants.QUICK_OFFICE_PKG);
        awaitWorker();
        assertNull(dao().getLastAccessed(AppConstants.QUICK_OFFICE_PKG));

        // After more than TIME_LIMIT more, the same event stamps the package and announces it
        // again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AppConstants.TIME_LIMIT + 1));
        topWindowChanged(AppConstants.QUICK_OFFICE_PKG);
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri(AppConstants.QUICK_OFFICE_PKG)));
    }

    @Test
    public void packageAddedInsertsRowUnlessReplacing() throws Exception {
        install("com.example.game", "Game", false);
        // A replacing add announces an update at once, before any waiting, and writes no row.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.game", true);
        assertTrue(wasBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri("com.example.game")));
        awaitWorker();
        assertNull(dao().getLastAccessed("com.example.game"));

        // A fresh install inserts a row and announces an add from the worker.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_ADD, itemUri("com.example.game")));
        assertNotNull(dao().getLastAccessed("com.example.game"));
    }

    @Test
    public void packageRemovedDeletesRowUnlessReplacing() throws Exception {
        dao().updateLastAccessed("com.example.game");
        // A replacing removal keeps the existing row.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", true);
        awaitWorker();
        assertNotNull(dao().getLastAccessed("com.example.game"));

        // A real removal deletes the row and announces a delete.
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", false);
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_DELETE, itemUri("com.example.game")));
        assertNull(dao().getLastAccessed("com.example.game"));
    }

    @Test
    public void externalAppsAvailableBroadcastsBulkUpdate() {
        // The bulk update is already recorded once the main looper is idle, so no polling is
        // needed.
        app.sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wasBroadcast(LauncherConstants.ACTION_CONTENT_BULK_UPDATE, LauncherConstants.DATA_URI));
    }

    @Test
    public void forwardsOnlyTheAppStoresNotifications() {
        // The store's add and update notices are re-sent with its content URI mapped onto this
        // app's item URI. The same actions from another authority are dropped.
        for (String action : new String[] {LauncherConstants.ACTION_CONTENT_ADD, LauncherConstants.ACTION_CONTENT_UPDATE}) {
            receiver(GardeReceiver.class).onReceive(app, new Intent(action,
                    Uri.parse("content://com.amazon.appstore/content/com.example.game")));
            assertTrue(action, wasBroadcast(action, itemUri("com.example.game")));
            receiver(GardeReceiver.class).onReceive(app, new Intent(action,
                    Uri.parse("content://com.example.other/content/com.example.chess")));
            assertFalse(action, wasBroadcast(action, itemUri("com.example.chess")));
        }
        // A bulk update from another authority is ignored, and one from the store is re-sent on
        // the data URI.
        receiver(GardeReceiver.class).onReceive(app, new Intent(LauncherConstants.ACTION_CONTENT_BULK_UPDATE,
                Uri.parse("content://com.example.other/content")));
        assertFalse(wasBroadcast(LauncherConstants.ACTION_CONTENT_BULK_UPDATE, LauncherConstants.DATA_URI));
        receiver(GardeReceiver.class).onReceive(app, new Intent(LauncherConstants.ACTION_CONTENT_BULK_UPDATE,
                Uri.parse("content://com.amazon.appstore/content")));
        assertTrue(wasBroadcast(LauncherConstants.ACTION_CONTENT_BULK_UPDATE, LauncherConstants.DATA_URI));
    }

    @Test
    public void syncReceiverForwardsStoreSyncStartAndEnd() {
        final Uri store = Uri.parse("content://com.amazon.appstore/content");
        for (String action : new String[] {"com.amazon.provider.SYNC_START", "com.amazon.provider.SYNC_END"}) {
            // Sync start and end are forwarded on ALL_CONTENT_URI only for the store's content URI
            // itself, not for a child path.
            receiver(SyncReceiver.class).onReceive(app, new Intent(action, Uri.withAppendedPath(store, "x")));
            assertFalse(action, wasBroadcast(action, GardeConstants.ALL_CONTENT_URI));
            receiver(SyncReceiver.class).onReceive(app, new Intent(action, store));
            assertTrue(action, wasBroadcast(action, GardeConstants.ALL_CONTENT_URI));
        }
        // SYNC_FAILED is not forwarded. The two recorded broadcasts are the forwarded start and
        // end, because direct onReceive calls record nothing.
        receiver(SyncReceiver.class).onReceive(app, new Intent("com.amazon.provider.SYNC_FAILED", store));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void storeAppInstallAndRemovalAreAnnouncedAsUpdates() throws Exception {
        setUpAppStore();
        // The store's catalogue holds the package before it is installed, so the add is announced
        // as an update of an existing entry.
        storeApp("com.example.game", "Game", "Game");
        install("com.example.game", "Game", false);

        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri("com.example.game")));

        // Deleting the package and clearing the broadcast log means the next wait sees only the
        // removal's announcement. The store still lists the package, so removal is announced as an
        // update, not a delete.
        shadowOf(app.getPackageManager()).deletePackage("com.example.game");
        shadowOf(app).clearBroadcastIntents();
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", false);
        assertTrue(awaitBroadcast(LauncherConstants.ACTION_CONTENT_UPDATE, itemUri("com.example.game")));
    }
}
