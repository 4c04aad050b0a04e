package com.mirazo.CallLogBackupRestoreBase;

import android.app.Application;

import com.mirazo.BackupRestoreCommon.BackupFileHelper;

/**
 * Sets up the backup files once, before any screen or the scheduled backup service starts.
 */
public class CallLogsApplication extends Application
{
    public static final String FileNamePrefix = "calls";

    @Override
    public void onCreate()
    {
        super.onCreate();
        BackupFileHelper.Instance().initialize("CallLogBackups", FileNamePrefix, "calls");
    }
}
