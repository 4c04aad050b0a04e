/*
 * File-picking screen from the shared library, given a call-log task runner for the chosen
 * operation.
 */
package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.SelectFileActivity;
import com.mirazo.BackupRestoreCommon.TaskRunner;

public class CallLogsSelectFileActivity extends SelectFileActivity
{
    @Override
    protected TaskRunner createTaskRunner()
    {
        return new CallLogsTaskRunner();
    }
}
