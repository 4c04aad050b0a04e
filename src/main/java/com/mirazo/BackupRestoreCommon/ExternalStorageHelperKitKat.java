package com.mirazo.BackupRestoreCommon;

import android.content.Context;
import android.os.Environment;

import com.mirazo.Common.LogHelper;

import java.io.File;

public class ExternalStorageHelperKitKat
{
    /**
     * Returns the removable card's root and this app's folder on it, or null when there is no
     * card.
     */
    public static File[] getExternalStorageCardPaths(Context context)
    {
        File[] appFolders = context.getExternalFilesDirs(null);
        // The first folder is on the phone's own storage; a card, when present, comes after it.
        for (int index = 1; index < appFolders.length; index++)
        {
            File appFolder = appFolders[index];
            if (appFolder != null)
            {
                String path = appFolder.getAbsolutePath();
                int androidFolder = path.indexOf("/Android/data/");
                if (androidFolder > 0)
                {
                    return new File[] { new File(path.substring(0, androidFolder)), appFolder };
                }
            }
        }
        return null;
    }

    public static void logExternalStorageProperties(File file)
    {
        LogHelper.logDebug("File: " + file.getAbsolutePath() + ", canonical: " + BackupFileHelper.getCanonicalPath(file) + ", exists: " + file.exists()
                + ", can read: " + file.canRead() + ", can write: " + file.canWrite());
    }

    /**
     * Attachments are opened by other apps, so they are kept in the shared Download folder.
     */
    public static File getFolderForAttachments()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
