/*
 * Backup-deletion screen from the shared library, given a call-log task runner for its file
 * operations.
 */
package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.DeleteFilesActivity;
import com.mirazo.BackupRestoreCommon.TaskRunner;

public class CallLogsDeleteFilesActivity extends DeleteFilesActivity
{
    @Override
    protected TaskRunner createTaskRunner()
    {
        return new CallLogsTaskRunner();
    }
}
