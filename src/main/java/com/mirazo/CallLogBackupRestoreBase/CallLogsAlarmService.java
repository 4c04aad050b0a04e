package com.mirazo.CallLogBackupRestoreBase;

import android.content.Intent;

import com.mirazo.BackupRestoreCommon.AlarmProcessorServiceBase;
import com.mirazo.BackupRestoreCommon.BackupProcessor;

/**
 * The scheduled backup of the call log; its notification opens the launcher.
 */
public class CallLogsAlarmService extends AlarmProcessorServiceBase
{
    @Override
    protected Intent createPendingIntent()
    {
        return new Intent(this, MainActivity.class);
    }

    @Override
    protected BackupProcessor getBackupProcessor()
    {
        return CallLogsBackupProcessor.Instance();
    }

    @Override
    protected String getScheduledBackupsToKeepPreferenceKey()
    {
        return "calls_scheduled_backups_to_keep";
    }
}
