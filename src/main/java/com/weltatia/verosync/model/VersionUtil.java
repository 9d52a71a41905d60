/*
 * True when the device runs Android 4.0 (API level 14) or newer.
 */
package com.weltatia.verosync.model;

import android.os.Build;

public class VersionUtil {

    public static boolean isIcsOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

}
