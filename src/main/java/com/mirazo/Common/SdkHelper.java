/*
 * Reports the device's API level, and whether it is KitKat or later, for version checks.
 */
package com.mirazo.Common;

import android.os.Build;

public class SdkHelper
{
    public static boolean hasKitKat()
    {
        return getSdkVersion() >= Build.VERSION_CODES.KITKAT;
    }

    public static int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }
}
