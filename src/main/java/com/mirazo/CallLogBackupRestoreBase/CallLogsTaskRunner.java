/*
 * Plugs call-log behaviour into the shared TaskRunner: the call-log backup and restore processors,
 * a help intent that views a fixed web page, and what happens after a restore.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.RestoreProcessor;
import com.mirazo.BackupRestoreCommon.TaskRunner;

public class CallLogsTaskRunner extends TaskRunner
{
    private static final String HelpUrl = "http://help.example/call-log-backup-help";

    /**
     * The restore is done, so the screen it was started from closes, unless it is the launcher
     * (a resumed restore runs there).
     */
    @Override
    protected void performActionsAfterRestore(Context context)
    {
        // The context is cast to Activity, so callers pass the screen that started the restore.
        if (!(context instanceof MainActivity))
        {
            ((Activity) context).finish();
        }
    }

    @Override
    protected Intent createHelpActivityIntent(Context context)
    {
        // ACTION_VIEW lets whichever app handles web pages open the help page.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(HelpUrl));
    }

    @Override
    protected BackupProcessor getBackupProcessor()
    {
        // The same processor instance serves every backup, however many runners are created.
        return CallLogsBackupProcessor.Instance();
    }

    @Override
    protected RestoreProcessor getRestoreProcessor()
    {
        return CallLogsRestoreProcessor.Instance();
    }
}
