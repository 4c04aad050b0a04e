package com.mirazo.CallLogBackupRestoreBase;

import java.util.Comparator;

/**
 * Orders call contacts by contact id, ignoring case, so the numbers of one contact sit together.
 */
public class ContactIdComparer implements Comparator<CallContact>
{
    @Override
    public int compare(CallContact first, CallContact second)
    {
        return first.getId().compareToIgnoreCase(second.getId());
    }
}
