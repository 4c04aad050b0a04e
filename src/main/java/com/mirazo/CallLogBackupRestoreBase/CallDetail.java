package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.BackupFile;

/**
 * One call read from a backup file.
 */
public class CallDetail
{
    private long mDate;
    private long mDuration;
    private int mCallType;
    private String mNumber;
    private String mName;
    private BackupFile mBackupFile;

    public long getDate()
    {
        return mDate;
    }

    public void setDate(long date)
    {
        mDate = date;
    }

    public long getDuration()
    {
        return mDuration;
    }

    public void setDuration(long duration)
    {
        mDuration = duration;
    }

    public int getCallType()
    {
        return mCallType;
    }

    public void setCallType(int callType)
    {
        mCallType = callType;
    }

    public String getNumber()
    {
        return mNumber;
    }

    public void setNumber(String number)
    {
        mNumber = number;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public BackupFile getBackupFile()
    {
        return mBackupFile;
    }

    public void setBackupFile(BackupFile backupFile)
    {
        mBackupFile = backupFile;
    }
}
