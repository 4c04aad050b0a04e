package com.mirazo.BackupRestoreCommon;

import android.text.TextUtils;

import java.io.File;

public class ExternalStorageHelper
{
    /**
     * Before KitKat a removable card is named by SECONDARY_STORAGE; returns "" without one.
     */
    public static String getExternalStorageCardPath()
    {
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondaryStorage))
        {
            String cardPath = secondaryStorage.split(":")[0];
            if (new File(cardPath).exists())
            {
                return cardPath;
            }
        }
        return "";
    }
}
