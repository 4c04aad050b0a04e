package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.ContactNumbers;

/**
 * One contact of a backup with all its numbers, their call count and the latest call.
 */
public class CallContactNumbers extends ContactNumbers
{
    private final String mName;
    private CallDetail mLastCallDetail;

    public CallContactNumbers(String name, String number, int count, CallDetail lastCallDetail)
    {
        mName = name;
        mNumbers.add(number);
        mCount = count;
        mLastCallDetail = lastCallDetail;
    }

    public void addNumber(String number, int count, CallDetail lastCallDetail)
    {
        mNumbers.add(number);
        mCount += count;
        if (lastCallDetail.getDate() > mLastCallDetail.getDate())
        {
            mLastCallDetail = lastCallDetail;
        }
    }

    public String getName()
    {
        return mName;
    }

    public CallDetail getLastCallDetail()
    {
        return mLastCallDetail;
    }
}
