/*
 * Reads app records from the app store content provider at APPSTORE_CONTENT_URI and turns them
 * into AppInfo objects. The two single-package methods append the package name to that URI as a
 * path segment, while getVeneziaApps queries the base URI with a caller-supplied selection and
 * keys its results by package name. Every query asks for all columns in ALL_PROVIDER_COLS, and
 * buildAppInfoFromCursor copies whichever of them the provider returns onto AppInfo setters. The
 * two fetch methods wrap any Throwable in ProviderException, whereas isVeneziaApp logs the failure
 * and reports false; all three close their cursor in a finally block.
 */
package com.amazon.gardemanger.venezia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.gardemanger.AppInfo;
import com.amazon.gardemanger.cursor.FastAccessCursor;
import com.amazon.gardemanger.util.Utils;

import java.security.ProviderException;
import java.util.HashMap;
import java.util.Map;

public class VeneziaUtil {

    private static final String TAG = Utils.getTag(VeneziaUtil.class);

    /**
     * Get app info from Venezia for the given package name.
     * Caller should exclude calling from UI thread.
     *
     * @param context
     * @param packageName
     * @return AppInfo; null if not available from Venezia
     * @throws ProviderException if Venezia content provider raises RuntimeException.
     */
    public static AppInfo getVeneziaAppInfo(Context context, String packageName) {
        Cursor cursor = null;
        AppInfo app = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = VeneziaConstants.APPSTORE_CONTENT_URI.buildUpon().appendEncodedPath(packageName).build();
            cursor = resolver.query(uri, VeneziaConstants.ALL_PROVIDER_COLS, null, null, null);
            // Only the first row is read; a null cursor or zero rows leaves app null, which is how
            // "not available" reaches the caller.
            if (cursor != null && cursor.getCount() > 0) {
                Log.d(TAG, "Got Cursor with data");
                cursor.moveToFirst();
                app = buildAppInfoFromCursor(cursor);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to query Venezia for app info (package: " + packageName + ")");
            // Catching Throwable turns Errors as well as provider runtime exceptions into one
            // ProviderException type for callers, and the finally block still closes the cursor.
            throw new ProviderException("Venezia query failed!", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return app;
    }

    /**
     * Get list of all cloud apps from AppStore.
     * Caller should exclude the call on UI thred
     *
     * @param context
     * @return map of AppInfo keyed by package name
     * @throws ProviderException if Venezia provider raises RuntimeException.
     */
    public static Map<String, AppInfo> getVeneziaApps(Context context, String selection) {
        Cursor cursor = null;
        final Map<String, AppInfo> veneziaApps = new HashMap<String, AppInfo>();
        try {
            final ContentResolver resolver = context.getContentResolver();
            // No selection arguments are passed, so any values must already be written into
            // selection; a null selection leaves row filtering to the provider.
            cursor = resolver.query(VeneziaConstants.APPSTORE_CONTENT_URI, VeneziaConstants.ALL_PROVIDER_COLS, selection, null, null);
            if (cursor != null) {
                // Rows are read through the FastAccessCursor wrapper, but the finally block closes
                // only the underlying provider cursor.
                Cursor readableCursor = new FastAccessCursor(cursor);
                while (readableCursor != null && readableCursor.moveToNext()) {
                    final AppInfo app = buildAppInfoFromCursor(readableCursor);
                    // Rows whose key column is missing or empty build null and are skipped rather
                    // than stored under a null key.
                    if (app != null) {
                        // A later row with the same package name replaces the earlier entry, so
                        // the map holds at most one AppInfo per package.
                        veneziaApps.put(app.getPackageName(), app);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to query Venezia for apps list.");
            throw new ProviderException("Venezia query failed!", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return veneziaApps;
    }

    /**
     * Build AppInfo up for the record referred to by cursor.
     * Builds null if record doesn't have column for package name.
     */
    private static AppInfo buildAppInfoFromCursor(Cursor cursor) {
        // Only the key column is required; every other column is optional, and a missing column or
        // null value leaves that AppInfo field at whatever the constructor set.
        AppInfo resultApp = null;
        String packageName = getStringFromCursor(VeneziaConstants.COL_KEY, cursor);
        if (!TextUtils.isEmpty(packageName)) {
            AppInfo appStoreApp = new AppInfo(packageName);
            String name = getStringFromCursor(VeneziaConstants.COL_NAME, cursor);
            if (name != null) {
                appStoreApp.setName(name);
            }
            String viewIntentUri = getStringFromCursor(VeneziaConstants.COL_VIEW_INTENT_URI, cursor);
            if (viewIntentUri != null) {
                appStoreApp.setViewIntentUri(viewIntentUri);
            }
            String thumbnailUri = getStringFromCursor(VeneziaConstants.COL_THUMBNAIL_URI, cursor);
            if (thumbnailUri != null) {
                appStoreApp.setThumbnailUri(thumbnailUri);
            }
            String previewUri = getStringFromCursor(VeneziaConstants.COL_PREVIEW_URI, cursor);
            if (previewUri != null) {
                appStoreApp.setPreviewUri(previewUri);
            }
            String publisher = getStringFromCursor(VeneziaConstants.COL_PUBLISHER, cursor);
            if (publisher != null) {
                appStoreApp.setPublisher(publisher);
            }
            String type = getStringFromCursor(VeneziaConstants.COL_TYPE, cursor);
            if (type != null) {
                appStoreApp.setType(type);
            }
            // Unlike the string helper, getLongFromCursor returns a non-null boxed value whenever
            // the column exists, so this setter runs for any row that has the column.
            Long lastAccessedTimestamp = getLongFromCursor(VeneziaConstants.COL_LAST_ACCESSED, cursor);
            if (lastAccessedTimestamp != null) {
                appStoreApp.setLastAccessed(lastAccessedTimestamp);
            }
            String downloadState = getStringFromCursor(VeneziaConstants.COL_DOWNLOAD_STATE, cursor);
            if (downloadState != null) {
                appStoreApp.setDownloadState(downloadState);
            }
            resultApp = appStoreApp;
        }
        return resultApp;
    }

    /**
     * Query venezia for the given package name.
     *
     * @param context
     * @param packageName
     * @return true if record exists in Venezia.
     */
    public static boolean isVeneziaApp(Context context, String packageName) {
        Cursor cursor = null;
        boolean exists;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = VeneziaConstants.APPSTORE_CONTENT_URI.buildUpon().appendEncodedPath(packageName).build();
            cursor = resolver.query(uri, VeneziaConstants.ALL_PROVIDER_COLS, null, null, null);
            // Existence is judged by row count alone; no column values are read, even though all
            // columns are requested.
            exists = (cursor != null && cursor.getCount() > 0);
        } catch (Throwable e) { // It's important to catch any exceptions from AppStore to prevent us crashing.
            Log.w(TAG, "Error accessing AppStore: " + e.getMessage());
            // Any failure reports the app as absent instead of throwing, unlike the two fetch
            // methods.
            exists = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    private static String getStringFromCursor(String columnName, Cursor cursor) {
        String string = null;
        // getColumnIndex returns -1 for a column the provider did not return, so a null result
        // means either the column is absent or its value is null.
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0)
            string = cursor.getString(columnIndex);
        return string;
    }

    private static Long getLongFromCursor(String columnName, Cursor cursor) {
        Long longValue = null;
        int columnIndex = cursor.getColumnIndex(columnName);
        // The index check keeps getLong from being called on a missing column; in that case the
        // method returns null rather than a number.
        if (columnIndex >= 0)
            longValue = cursor.getLong(columnIndex);
        return longValue;
    }
}
