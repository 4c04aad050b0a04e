package com.mirazo.CallLogBackupRestoreBase;

import android.net.Uri;
import android.provider.CallLog;

public class Common
{
    public static final Uri ContentUri = CallLog.Calls.CONTENT_URI;

    /**
     * The call columns that every backed up and restored record needs.
     */
    public static final String[] ColumnNames = { "number", "duration", "date", "type" };
}
