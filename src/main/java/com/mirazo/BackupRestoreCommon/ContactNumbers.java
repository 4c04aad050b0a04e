package com.mirazo.BackupRestoreCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of one contact, and how many records they have together.
 */
public class ContactNumbers
{
    protected final List<String> mNumbers = new ArrayList<String>();
    protected int mCount;

    public boolean containsNumber(String number)
    {
        return mNumbers.contains(number);
    }

    public List<String> getNumbers()
    {
        return mNumbers;
    }

    public int getCount()
    {
        return mCount;
    }
}
