package com.amazon.gardemanger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.amazon.gardemanger.provider.GardeConstants;
import com.amazon.gardemanger.util.Utils;
import com.amazon.gardemanger.venezia.VeneziaConstants;

/**
 * Receiver for receiving Sync related notifications from the appstores.
 *
 * Receives:
 *     <li> SYNC_START
 *     <li> SYNC_END
 *
 * Forwards these notifications to the Launcher.
 */
public class SyncReceiver extends BroadcastReceiver {

    private static final String TAG = Utils.getTag(SyncReceiver.class);

    private static final String ACTION_SYNC_START = "com.amazon.provider.SYNC_START";
    private static final String ACTION_SYNC_END = "com.amazon.provider.SYNC_END";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Received intent: " + intent);
        final String action = intent.getAction();
        final Uri data = intent.getData();
        // Forward sync notifications from AppStore(CR/Venezia) to Garde Launcher
        if (VeneziaConstants.APPSTORE_CONTENT_URI.equals(data)) {
            if (ACTION_SYNC_START.equals(action) || ACTION_SYNC_END.equals(action)) {
                // Simply forward the notification to Garde.

                Log.d(TAG, "Fwding venezia sync notification to Launcher: " + action);
                // Only the start and end actions are forwarded. The action is kept, and the data
                // is replaced by ALL_CONTENT_URI.
                final Intent syncIntent = new Intent(action, GardeConstants.ALL_CONTENT_URI);
                context.sendBroadcast(syncIntent);
            }
        }
    }
}
