/*
 * Reads the is_debug resource when the application is created and keeps it in a static flag. In
 * debug builds it enables StrictMode logging for main-thread disk and network access and makes
 * leaked SQLite objects fatal. warnOrDie consults the same flag, so errors reported through it
 * throw only in debug and are only logged otherwise.
 */
package com.amazon.gardemanger;

import android.app.Application;
import android.os.StrictMode;
import android.util.Log;

import com.amazon.gardemanger.util.Utils;

/*
 * Global application hooks which can be used to respond to global callbacks.
 */
public class AppManagerApplication extends Application {
    private static final String TAG = Utils.getTag(AppManagerApplication.class);
    /**
     * Starts true, so warnOrDie throws if called before onCreate has read the resource.
     */
    private static boolean debugBuild = true;

    @Override
    public void onCreate() {
        super.onCreate();
        debugBuild = getResources().getBoolean(R.bool.is_debug);

        if (debugBuild) { // turn on StrictMode for the main thread
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads().detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
        }
    }

    public static void warnOrDie(String TAG, String errorMessage) {
        warnOrDie(TAG, errorMessage, null);
    }

    /*
     * Throws in debug builds, otherwise only logs the error.
     */
    public static void warnOrDie(String TAG, String errorMessage, Throwable t) {
        if (debugBuild) {
            throw new RuntimeException(errorMessage, t);
        } else {
            Log.e(TAG, errorMessage);
        }

    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory");
        super.onLowMemory();
    }

}
