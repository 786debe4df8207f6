/*
 * Stores the uptime at which any broadcast arrives, whatever its action, in private shared
 * preferences under the key GardeReceiver reads to hold off lastAccessed updates for one package.
 */
package com.amazon.gardemanger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.gardemanger.AppConstants;

public class OfficeDocReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TAG", " onReceive ");
        saveTimeStamp(context);
    }

    private void saveTimeStamp(Context context){
        SharedPreferences mySharedPreferences = context.getSharedPreferences (
                AppConstants.MYPREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        // Uptime rather than wall-clock time, to match the SystemClock.uptimeMillis() this value
        // is subtracted from in GardeReceiver.
        myEditor.putLong(AppConstants.LAST_ACCESED_TIME, SystemClock.uptimeMillis());
        myEditor.apply();
    }
}
