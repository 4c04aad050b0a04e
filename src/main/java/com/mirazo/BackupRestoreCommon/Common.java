package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Common
{
    /**
     * The progress handler's what for a message whose text is in its bundle. Resource ids are
     * positive, so no string id can be this.
     */
    public static final int MessageHasBundle = -1;
    private static final String MessageTextKey = "MessageText";

    public static Message createMessageWithString(Context context, int textId, String value)
    {
        Message message = Message.obtain();
        message.what = MessageHasBundle;
        Bundle bundle = new Bundle();
        bundle.putString(MessageTextKey, String.format(context.getString(textId), value));
        message.setData(bundle);
        return message;
    }

    public static String getStringFromMessage(Message message)
    {
        return message.getData().getString(MessageTextKey);
    }

    /**
     * Shows textId as the progress text and restarts the bar at zero with the new maximum. Either
     * the dialog or the handler may be null.
     */
    public static void resetProgressHandler(ProgressDialog dialog, Handler progressHandler, int textId, int max)
    {
        if (progressHandler != null)
        {
            progressHandler.sendEmptyMessage(textId);
        }
        if (dialog != null)
        {
            dialog.setMax(max);
            dialog.setProgress(0);
        }
    }

    /**
     * Maps each column the provider has to its index. A mandatory column the provider lacks is
     * logged; the records then fail one by one.
     */
    public static HashMap<String, Integer> loadColumnList(Context context, Uri contentUri, String[] mandatoryColumns) throws CustomException
    {
        HashMap<String, Integer> columnList = new HashMap<String, Integer>();
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null)
        {
            LogHelper.logDebug("No cursor for: " + contentUri);
            throw new CustomException(context.getString(R.string.could_not_find_records));
        }
        try
        {
            String[] columnNames = cursor.getColumnNames();
            for (int index = 0; index < columnNames.length; index++)
            {
                columnList.put(columnNames[index], index);
            }
        }
        finally
        {
            cursor.close();
        }
        for (String column : mandatoryColumns)
        {
            if (!columnList.containsKey(column))
            {
                LogHelper.logInfo("Mandatory column missing: " + column);
            }
        }
        return columnList;
    }

    /**
     * The column names of loadColumnList in their index order.
     */
    public static String[] createProjection(HashMap<String, Integer> columnList)
    {
        String[] projection = new String[columnList.size()];
        for (Map.Entry<String, Integer> column : columnList.entrySet())
        {
            projection[column.getValue()] = column.getKey();
        }
        return projection;
    }

    /**
     * The format of the readable_date attribute, in the phone's 12 or 24 hour style.
     */
    public static DateFormat getDateFormatToUse(Context context)
    {
        String pattern = android.text.format.DateFormat.is24HourFormat(context) ? "d MMM yyyy HH:mm:ss" : "d MMM yyyy h:mm:ss a";
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }
}
