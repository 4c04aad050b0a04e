/*
 * Settings screen for the call-log app: it puts the call-log preferences fragment into the shared
 * preferences activity and opens the call-log file picker when a file must be selected.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.mirazo.BackupRestoreCommon.BackupRestorePreferencesActivity;

public class CallLogsPreferencesActivity extends BackupRestorePreferencesActivity
{
    @Override
    protected Fragment createPreferencesFragment()
    {
        return new CallLogsPreferencesFragment();
    }

    @Override
    public Intent createSelectFileActivityIntent()
    {
        return new Intent(this, CallLogsSelectFileActivity.class);
    }
}
