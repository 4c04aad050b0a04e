package com.mirazo.BackupRestoreCommon;

import android.text.TextUtils;

/**
 * A contact found for a phone number. A number with no contact has the number as its id and no
 * name.
 */
public class BackupContact
{
    private final String mId;
    private final String mName;
    private final String mNumber;

    public BackupContact(String id, String name, String number)
    {
        mId = id;
        mName = name;
        mNumber = number;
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

    public String getNameOrNumber()
    {
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }
}
