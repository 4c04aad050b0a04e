/*
 * Stand-in for the phone's call-log provider (authority "call_log", table "calls"), which
 * Robolectric lacks. It keeps the calls in an in-memory SQLite table and answers query, insert
 * and delete as the provider does for the columns the app uses; the app never updates a call.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProvider extends ContentProvider
{
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate()
    {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return mDatabase.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return ContentUris.withAppendedId(uri, mDatabase.insertOrThrow("calls", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("The app never updates calls");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return mDatabase.delete("calls", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
