package com.amazon.gardemanger;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.appstore.AppStoreProvider;
import com.amazon.gardemanger.venezia.VeneziaConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** Installs launcher apps into Robolectric's package manager and reads cursors back. */
public final class TestApps {
    private TestApps() {
    }

    public static void install(String packageName, String label, boolean system) throws Exception {
        final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(packageInfo);
        final ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // The intent cache is static; the app's own PACKAGE_ADDED hook clears it.
        PackageHelper.onPackageAdded(packageName);
    }

    /** Registers the app store's stand-in provider, as the store app would be installed. */
    public static void setUpAppStore() {
        Robolectric.setupContentProvider(AppStoreProvider.class, VeneziaConstants.APPSTORE_CONTENT_URI.getAuthority());
    }

    /** Puts a package's record into the app store's catalogue. */
    public static void storeApp(String packageName, String name, String type) {
        final ContentValues values = new ContentValues();
        values.put(VeneziaConstants.COL_KEY, packageName);
        values.put(VeneziaConstants.COL_NAME, name);
        values.put(VeneziaConstants.COL_PUBLISHER, "Publisher of " + name);
        values.put(VeneziaConstants.COL_THUMBNAIL_URI, "store:thumbnail/" + packageName);
        values.put(VeneziaConstants.COL_PREVIEW_URI, "store:preview/" + packageName);
        values.put(VeneziaConstants.COL_TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(VeneziaConstants.APPSTORE_CONTENT_URI, values);
    }

    /** The instance of a receiver that Android registered from the manifest. */
    public static BroadcastReceiver receiver(Class<? extends BroadcastReceiver> type) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.broadcastReceiver)) {
                return wrapper.broadcastReceiver;
            }
        }
        throw new AssertionError(type + " is not registered");
    }

    /** Waits up to five seconds for a broadcast of the action on the data URI. */
    public static boolean awaitBroadcast(String action, Uri data) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (wasBroadcast(action, data)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static boolean wasBroadcast(String action, Uri data) {
        // The worker thread adds to this synchronized list; copying it takes its lock.
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (action.equals(intent.getAction()) && data.equals(intent.getData())) {
                return true;
            }
        }
        return false;
    }

    /** Each row's value of the given column, in cursor order. */
    public static List<String> column(Cursor cursor, String column) {
        final List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        return values;
    }
}
