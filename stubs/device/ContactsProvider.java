/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * lacks. Contacts are inserted as a display_name and a number; a PhoneLookup filter query
 * (phone_lookup/<number>) answers the contacts whose number matches as the phone compares numbers.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider
{
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate()
    {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Any URI other than a phone lookup throws in this stub, unlike the Android contacts
        // provider, which also answers queries on its contacts and data tables.
        if (!"phone_lookup".equals(uri.getPathSegments().get(0)))
        {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String number = uri.getLastPathSegment();
        String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "number" };
        MatrixCursor result = new MatrixCursor(columns);
        Cursor contacts = mDatabase.query("contacts", null, null, null, null, null, "_id");
        try
        {
            while (contacts.moveToNext())
            {
                if (PhoneNumberUtils.compare(number, contacts.getString(contacts.getColumnIndexOrThrow("number"))))
                {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++)
                    {
                        row[i] = contacts.getString(contacts.getColumnIndexOrThrow(columns[i]));
                    }
                    result.addRow(row);
                }
            }
        }
        finally
        {
            contacts.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return ContentUris.withAppendedId(uri, mDatabase.insertOrThrow("contacts", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("The app only looks contacts up");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Every delete throws in this stub, unlike the Android contacts provider, which deletes
        // the matching rows.
        throw new UnsupportedOperationException("The app only looks contacts up");
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
