package com.amazon.gardemanger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.gardemanger.AppConstants;
import com.amazon.gardemanger.AppInfo;
import com.amazon.gardemanger.AppScanner;
import com.amazon.gardemanger.LauncherConstants;
import com.amazon.gardemanger.PackageHelper;
import com.amazon.gardemanger.dataaccess.GardeMangerDAO;
import com.amazon.gardemanger.util.Utils;
import com.amazon.gardemanger.venezia.VeneziaConstants;
import com.amazon.gardemanger.venezia.VeneziaUtil;

/**
 * Receiver for performing some Garde tasks.
 *
 * Listens to:
 *     <li> TOP_WINDOW_CHANGED (to update LastUsedTimestamp if the top window belongs to a garde app)
 *     <li> PACKAGE_ADDED (to add apps to Garde)
 *     <li> PACKAGE_REMOVED (to remove apps from Garde)
 */
public class GardeReceiver extends BroadcastReceiver {

    private static final String TAG = Utils.getTag(GardeReceiver.class);
    private static final String WORKER_THREAD_NAME = "ReceiverWorker";
    /** Top window changed intent and extras */
    private static final String TOP_WINDOW_CHANGED = "com.lab126.intent.TOP_WINDOW_CHANGED";
    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_TITLE = "title";

    /** Logic performed async to handle events **/
    private static Handler workerHandler;

    /** Worker thread, all work is done using worker thread */
    private static HandlerThread workerThread;

    /**
     * A single intent can match both the action branch and the forwarding block below, because the
     * forwarding check depends only on the data authority. Package and top-window work is posted
     * to the worker thread; forwarding happens inline.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i(TAG, "Received intent: " + intent);
        final String action = intent.getAction();
        if (TOP_WINDOW_CHANGED.equals(action)) {
            // Figure out who's the top window
            handleTopWindowChanged(context, intent);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            handlePackageAdded(context, intent);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            handlePackageRemoved(context, intent);
        } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
            Log.i(TAG, "Sending notification with action: "+action);
            // A single bulk-update broadcast is sent on DATA_URI instead of one broadcast per
            // package.
            context.sendBroadcast(new Intent(LauncherConstants.ACTION_CONTENT_BULK_UPDATE,LauncherConstants.DATA_URI));
        }
        // Forward notifications from AppStore(CR/Venezia) to Garde Launcher
        final Uri data = intent.getData();
        // Only intents whose data authority matches the app-store content URI are forwarded.
        // Intents without data are never forwarded.
        if (data != null && VeneziaConstants.APPSTORE_CONTENT_URI.getAuthority().equals(data.getAuthority())) {
            if (LauncherConstants.ACTION_CONTENT_ADD.equals(action)
                    || LauncherConstants.ACTION_CONTENT_UPDATE.equals(action)){

                // The last path segment is used as the packageName.
                final String packageName = data.getLastPathSegment();
                // A missing or empty last segment would name no package, so nothing is forwarded.
                if (!TextUtils.isEmpty(packageName)) {
                    Log.d(TAG, "Forwarding app-store notification: packageName: " + packageName + " action: " + action);
                    notifyChange(context, action, packageName);
                }
            }
            if (LauncherConstants.ACTION_CONTENT_BULK_UPDATE.equals(action)) {
                Log.i(TAG, "Forwarding app-store notification with action: " + action);
                // The action is kept as it is, but the data is replaced by the launcher's
                // DATA_URI.
                context.sendBroadcast(new Intent(action, LauncherConstants.DATA_URI));
            }
        }
    }

    /**
     * Create a new Handler Thread. post encapsulates the thread creation logic.
     * Only call this method from post.
     */
    private void createWorkerThread() {
        // Setup the thread that runs the workerHandler
        workerThread = new HandlerThread(WORKER_THREAD_NAME);
        // The thread is non-daemon and is never quit here, so its looper keeps serving later
        // posts.
        workerThread.setDaemon(false);
        workerThread.start();

        // getLooper() waits until the thread has prepared its looper, so the handler is never
        // bound to a null looper.
        workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Synchronizes work on a worker thread. Also creates and starts up the
     * worker thread if necessary.
     *
     * @param job a job that needs to be performed on a worker thread.
     */
    private synchronized void post(final Runnable job) {
        // Create the worker thread if it isn't alive
        if (workerThread == null || !workerThread.isAlive()) {
            // The thread is recreated when the earlier one has died, so later jobs still get a
            // running looper.
            createWorkerThread();
        }

        workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Catching Throwable keeps one failing job from ending the looper thread. The
                    // failure is only logged and the job is not retried.
                    try {
                        job.run();
                    } catch (Throwable t) {
                        // Make sure we don't die if we encounter any error
                        Log.e(TAG, "Error processing Intent: " + t.toString());
                    }
                }
            });
    }

    private void handleTopWindowChanged(final Context context, final Intent intent) {
        final String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        AppScanner appScanner = new AppScanner(context);
        // This check runs on the calling thread, before anything is posted.
        if(appScanner.isUnWhitelistedSystemApp(packageName)){
            Log.v(TAG, String.format("handleTopWindowChanged: %s is an unwhitelisted system app", packageName));
            return;
        }
        Log.v(TAG, "handleTopWindowChanged: packageName: " + packageName + ", title: " + title);
        // Activity title typically starts with packageName
        if (title.startsWith(packageName)) {
            post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "======= Handling TOP_WINDOW_CHANGED for " + packageName
                            + ". Setting lastAccessed.");
                    // For QuickOffice, lastAccessed is only updated if the last suppression request is older than 5 seconds
                    if(AppConstants.QUICK_OFFICE_PKG.equals(packageName)) {
                        // This uses the same uptimeMillis clock as the stored stamp. If no stamp
                        // was ever written, the default 0 makes the difference equal the full
                        // uptime, so the update goes through. Example: stamp 100000 and now 103000
                        // give 3000, which is not over 5000, so lastAccessed is left unchanged.
                        long requestSuppressedDuration = SystemClock.uptimeMillis() - getLastRequestTimeToSupressQuickOffice(context);
                        Log.d(TAG," The time duration from request ot supress recency for Quick office is : " +requestSuppressedDuration);
                        if(requestSuppressedDuration > AppConstants.TIME_LIMIT) {
                            updateLastAccessedAndNotify(context, packageName);
                        }
                    } else {
                        updateLastAccessedAndNotify(context, packageName);
                    }
                }
            });
        }
    }

    /**
     * A broadcast is sent only when the DAO reports a change, so a package with no row produces no
     * notification.
     */
    private void updateLastAccessedAndNotify(final Context context,final String packageName){
        GardeMangerDAO dao = GardeMangerDAO.getInstance(context.getApplicationContext());
        if (dao.updateLastAccessed(packageName)) {
            notifyChange(context, LauncherConstants.ACTION_CONTENT_UPDATE, packageName);
        }
    }

    /**
     * The file name and key must match what OfficeDocReceiver writes. The method returns 0 if
     * nothing has been written yet.
     */
    private long getLastRequestTimeToSupressQuickOffice(Context context) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(
                AppConstants.MYPREFS, Context.MODE_PRIVATE);
        return mySharedPreferences.getLong(AppConstants.LAST_ACCESED_TIME, 0);
    }

    private void handlePackageAdded(final Context context, final Intent intent) {
        // When an installed package is updated, the platform sends PACKAGE_REMOVED and then
        // PACKAGE_ADDED, both with EXTRA_REPLACING set to true.
        final boolean replacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING);
        final Uri packageUri = intent.getData();
        final String packageName =  packageUri.getSchemeSpecificPart();
        Log.v(TAG, "handlePackageAdded: packageName: " + packageName + ", replacing: " + replacing);

        PackageHelper.onPackageAdded(packageName);

        // The update is sent inline and the database is not written, so the existing row and its
        // lastAccessed value are kept.
        if (replacing) {
            Log.d(TAG, "Replacing " + packageName + ". Sending update.");
            // Staging update? Send an update to Launcher.
            // Note: GardeMangerDAO.update() is not called here.

            notifyChange(context, LauncherConstants.ACTION_CONTENT_UPDATE, packageName);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    final PackageHelper pHelper = new PackageHelper(context);
                    // Installation is checked again on the worker thread, because the package may
                    // already be gone when the job runs. If it is gone, no row is inserted and no
                    // broadcast is sent.
                    if(!pHelper.isInstalled(packageName)) {
                        Log.w(TAG, "PACKAGE_ADDED ignored, " + packageName + " was not found");
                    } else {
                        Log.i(TAG, "======= Handling PACKAGE_ADDED for " + packageName + ". Adding to database.");
                        GardeMangerDAO dao = GardeMangerDAO.getInstance(context.getApplicationContext());
                        final AppInfo info = new AppInfo(packageName);
                        // Initialize it to current time
                        info.setLastAccessed(System.currentTimeMillis());
                        if (dao.insert(info)) {
                            String action = LauncherConstants.ACTION_CONTENT_ADD;
                            // Packages that VeneziaUtil reports as Venezia apps are announced as
                            // an UPDATE instead of an ADD. The same rule applies on delete.
                            if (VeneziaUtil.isVeneziaApp(context, packageName)) {
                                action = LauncherConstants.ACTION_CONTENT_UPDATE;
                            }
                            notifyChange(context, action, packageName);
                        }
                    }
                }
            });
        }
    }

    private void handlePackageRemoved(final Context context, final Intent intent) {
        final boolean replacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING);
        final Uri  packageUri = intent.getData();
        final String packageName =  packageUri.getSchemeSpecificPart();
        Log.d(TAG, "handlePackageRemoved: packageName: " + packageName);
        // The old package's removal is skipped so that its row and lastAccessed value survive the
        // replace.
        if (replacing) {
            // Replacing an old package, just ignore this event.
            Log.d(TAG, "PACKAGE_REMOVED ignored for " + packageName + ". Replacing.");
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    final PackageHelper pHelper = new PackageHelper(context);
                    // If the package is installed again by the time the job runs, the remove is
                    // dropped and the row stays.
                    if(pHelper.isInstalled(packageName)) {
                        Log.w(TAG, "PACKAGE_REMOVED ignored, " + packageName + " was found to be installed");
                    } else {
                        Log.i(TAG, "======= Handling PACKAGE_REMOVED for " + packageName
                            + ". Removing from database.");

                        GardeMangerDAO dao =
                            GardeMangerDAO.getInstance(context.getApplicationContext());
                        if (dao.delete(packageName)) {
                            Log.i(TAG, "Package Deleted: " + packageName);
                            String action = LauncherConstants.ACTION_CONTENT_DELETE;
                            if (VeneziaUtil.isVeneziaApp(context, packageName)) {
                                action = LauncherConstants.ACTION_CONTENT_UPDATE;
                            }
                            notifyChange(context, action, packageName);
                        }
                    }
                }
            });
        }
    }

    /**
     * Utility method to broadcast changes
     * @param context of the activity
     * @param changeType (Insert, Update, Delete)
     * @param packageName of the package that was updated.
     */
    private void notifyChange(final Context context, final String changeType, final String packageName) {
        // Example: appending "com.example.app" gives DATA_URI followed by "/com.example.app".
        // appendPath encodes the segment.
        Uri dataUri =  LauncherConstants.DATA_URI.buildUpon().appendPath(packageName).build();
        Intent intent = new Intent(changeType, dataUri);
        context.sendBroadcast(intent);
    }
}
