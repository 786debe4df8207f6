/*
 * Builds log tags by prefixing a class's simple name, so Utils gives AmazonAppManager.Utils.
 */
package com.amazon.gardemanger.util;

import com.amazon.gardemanger.AppManagerApplication;

public final class Utils {

    private static final String TAG = getTag(Utils.class);

    public static String getTag(final Class<?> myClass) {
        final String tag;
        if (myClass == null) {
            // If warnOrDie returns, the tag falls back to a fixed UNKNOWN name.
            AppManagerApplication.warnOrDie(TAG, "class cannot be null");
            tag = "AmazonAppManager.UNKNOWN";
        } else {
            tag = "AmazonAppManager." + myClass.getSimpleName();
        }
        return tag;
    }
}
