package com.mirazo.BackupRestoreCommon;

import android.content.Intent;

import com.mirazo.Common.CustomException;

/**
 * A failure whose dialog may offer Send log, or a button that opens the settings named here.
 */
public class BackupRestoreException extends CustomException
{
    private static final long serialVersionUID = 1L;

    private final boolean mAllowSendLogs;
    public Intent SettingsIntent;
    public String SettingsName;

    public BackupRestoreException(String message, boolean allowSendLogs)
    {
        super(message);
        mAllowSendLogs = allowSendLogs;
    }

    public boolean allowSendLogs()
    {
        return mAllowSendLogs;
    }
}
