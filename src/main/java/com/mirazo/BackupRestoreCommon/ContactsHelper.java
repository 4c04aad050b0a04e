package com.mirazo.BackupRestoreCommon;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.mirazo.Common.LogHelper;

import java.util.HashMap;

public class ContactsHelper
{
    /**
     * Contacts found during the current operation, by number; null where none matched.
     */
    private static final HashMap<String, BackupContact> mContacts = new HashMap<String, BackupContact>();

    /**
     * Starts every operation with fresh lookups, as contacts may have changed since the last one.
     */
    public static synchronized void setupContactNameSettings()
    {
        mContacts.clear();
    }

    /**
     * Looks the number up through PhoneLookup. With returnNullWhenNotFound false an unknown number
     * gives a contact whose id is the number and whose name is null.
     */
    public static synchronized BackupContact getContactForNumber(Context context, String number, boolean returnNullWhenNotFound)
    {
        if (!mContacts.containsKey(number))
        {
            mContacts.put(number, lookUpContact(context, number));
        }
        BackupContact contact = mContacts.get(number);
        if (contact == null && !returnNullWhenNotFound)
        {
            contact = new BackupContact(number, null, number);
        }
        return contact;
    }

    private static BackupContact lookUpContact(Context context, String number)
    {
        if (TextUtils.isEmpty(number))
        {
            return null;
        }
        Cursor cursor = null;
        try
        {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                return new BackupContact(cursor.getString(0), cursor.getString(1), number);
            }
        }
        catch (Exception ex)
        {
            LogHelper.logError("Could not look up contact for: " + number, ex);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }
}
