package com.mirazo.BackupRestoreCommon;

import java.util.Comparator;

/**
 * Folders first, by name. Files newest first for sort order 0 (the default), by name otherwise.
 */
public class BackupFileComparer implements Comparator<BackupFile>
{
    public static final int SortNewestFirst = 0;

    private final int mSortOrder;

    public BackupFileComparer(int sortOrder)
    {
        mSortOrder = sortOrder;
    }

    @Override
    public int compare(BackupFile first, BackupFile second)
    {
        if (!first.isFolder().equals(second.isFolder()))
        {
            return first.isFolder() ? -1 : 1;
        }
        if (mSortOrder == SortNewestFirst && !first.isFolder())
        {
            return second.getLastModified().compareTo(first.getLastModified());
        }
        return first.getFileName().compareToIgnoreCase(second.getFileName());
    }
}
