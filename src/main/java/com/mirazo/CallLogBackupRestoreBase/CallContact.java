package com.mirazo.CallLogBackupRestoreBase;

import com.mirazo.BackupRestoreCommon.BackupContact;

/**
 * The calls of one phone number in a backup: how many, and the latest. Ordered by number.
 */
public class CallContact implements Comparable<CallContact>
{
    private String mId;
    private String mName;
    private final String mNumber;
    private int mCount;
    private CallDetail mLastCallDetail;

    /**
     * A probe for searching a list by number.
     */
    public CallContact(String number)
    {
        mNumber = number;
    }

    /**
     * Made for the call that found the contact, so it starts with one call.
     */
    public CallContact(BackupContact contact)
    {
        mId = contact.getId();
        mName = contact.getName();
        mNumber = contact.getNumber();
        mCount = 1;
    }

    @Override
    public int compareTo(CallContact another)
    {
        return mNumber.compareTo(another.mNumber);
    }

    public void addCall(long date, int type)
    {
        mCount++;
        if (mLastCallDetail == null || mLastCallDetail.getDate() < date)
        {
            CallDetail callDetail = new CallDetail();
            callDetail.setDate(date);
            callDetail.setCallType(type);
            mLastCallDetail = callDetail;
        }
    }

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getNumber()
    {
        return mNumber;
    }

    public int getCount()
    {
        return mCount;
    }

    public CallDetail getLastCallDetail()
    {
        return mLastCallDetail;
    }

    public void setLastCallDetail(CallDetail lastCallDetail)
    {
        mLastCallDetail = lastCallDetail;
    }
}
