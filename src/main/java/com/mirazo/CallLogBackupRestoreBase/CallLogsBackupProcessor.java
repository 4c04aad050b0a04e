package com.mirazo.CallLogBackupRestoreBase;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Xml;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupProcessor;
import com.mirazo.BackupRestoreCommon.KXmlSerializer;
import com.mirazo.BackupRestoreCommon.RestoreProcessor;
import com.mirazo.Common.LogHelper;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Backup processor for the call log, used as a single shared instance. It writes a calls root with
 * one call element per row of Common.ContentUri, which CallLogsRestoreProcessor reads back.
 */
public class CallLogsBackupProcessor extends BackupProcessor
{
    private static CallLogsBackupProcessor mInstance = new CallLogsBackupProcessor();

    public static CallLogsBackupProcessor Instance()
    {
        return mInstance;
    }

    /**
     * Writes the call columns, then the readable date and contact name when asked. A row missing a
     * mandatory column is not written and counts as failed.
     */
    @Override
    protected boolean exportRecord(Context context, XmlSerializer serializer, Cursor cursor, Set<String> mandatoryColumnSet, boolean addReadableDate,
            DateFormat df, boolean addNames, int contactNameColumnIndex, boolean adjustTimeZone, TimeZone currentTimeZone)
            throws IllegalArgumentException, IllegalStateException, IOException
    {
        for (String column : mandatoryColumnSet)
        {
            if (RestoreProcessor.isNullOrEmpty(getColumnValue(cursor, column)))
            {
                LogHelper.logInfo("Call without " + column + " not backed up");
                return true;
            }
        }

        serializer.startTag("", getRecordElementName());
        for (String column : getColumnNames())
        {
            serializer.attribute("", column, getColumnValue(cursor, column));
        }
        if (addReadableDate)
        {
            serializer.attribute("", ReadableDateAttributeName, df.format(new Date(cursor.getLong(cursor.getColumnIndex("date")))));
        }
        if (addNames)
        {
            String name = getContactName(context, cursor.getString(contactNameColumnIndex));
            if (name != null)
            {
                serializer.attribute("", ContactNameAttributeName, name);
            }
        }
        serializer.endTag("", getRecordElementName());
        return false;
    }

    @Override
    protected String getLastBackedupRecordIdPreferenceKey()
    {
        return "calls_last_backup_id";
    }

    @Override
    protected String getLastBackedupRecordDatePreferenceKey()
    {
        return "calls_last_backup_date";
    }

    @Override
    protected String getNumberAttributeName()
    {
        return "number";
    }

    @Override
    protected String[] getColumnNames()
    {
        return Common.ColumnNames;
    }

    @Override
    protected String getRecordElementName()
    {
        return "call";
    }

    @Override
    protected String getRootElementName()
    {
        return "calls";
    }

    @Override
    protected String getXslFileName()
    {
        return "calls.xsl";
    }

    @Override
    protected String getAddContactNamePreferenceKey()
    {
        return "calls_add_contact_names";
    }

    @Override
    protected String getAddReadableDatePreferenceKey()
    {
        return "calls_add_readable_date";
    }

    @Override
    protected String getAddXslPreferenceKey()
    {
        return "calls_add_xsl";
    }

    @Override
    protected Boolean getAdjustTimeZoneSetting(Context context)
    {
        return false;
    }

    /**
     * Every call is backed up, so there is no filter.
     */
    @Override
    protected String getConversationFilter(Context context, HashMap<String, Integer> localColumnList)
    {
        return null;
    }

    @Override
    protected Uri getContentUri()
    {
        return Common.ContentUri;
    }

    @Override
    protected String[] getMandatoryColumnNames()
    {
        return Common.ColumnNames;
    }

    /**
     * The call log has no add-on to hand the backup to.
     */
    @Override
    protected void performPostBackupTasks(Context context, BackupFile backupFile, ProgressDialog dialog, Handler progressHandler)
    {
    }

    @Override
    protected XmlPullParser createXmlPullParser()
    {
        return Xml.newPullParser();
    }

    @Override
    protected KXmlSerializer createXmlSerializer(Context context)
    {
        return new KXmlSerializer();
    }
}
