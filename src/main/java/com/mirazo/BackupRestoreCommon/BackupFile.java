/*
 * Serializable value describing a backup file or folder: its folder, name, modification time, and
 * display strings for size and record count. setFolder stores the folder with a trailing slash, so
 * getFullPath can join folder and name directly, and instances sort by folder, then by file name.
 */
package com.mirazo.BackupRestoreCommon;

import java.io.Serializable;

public class BackupFile implements Comparable<BackupFile>, Serializable
{
    public static final String CurrentBackupFileBundleName = "CurrentBackupFile";
    private static final long serialVersionUID = 726002509037915513L;

    private String mFileName;
    private long mLastModified;
    private boolean mIsFolder;

    private String mFolder;

    /**
     * Size and records default to empty strings rather than null.
     */
    private String mSize = "";
    private String mRecords = "";
    
    /**
     * Leaves folder and name null, so they must be set before compareTo or getFullPath is used.
     */
    public BackupFile()
    {
    }

    public BackupFile(String folder, String fileName)
    {
        setFolder(folder);
        mFileName = fileName;
    }

    public BackupFile(String folder, String fileName, long lastModified, boolean isFolder)
    {
        setFolder(folder);
        mFileName = fileName;
        mLastModified = lastModified;
        mIsFolder = isFolder;
    }
    
    public BackupFile(String folder, String fileName, long lastModified, boolean isFolder, String size, String records)
    {
        this(folder, fileName, lastModified, isFolder);
        mSize = size;
        mRecords = records;
    }

    @Override
    public int compareTo(BackupFile another)
    {
        // Plain case-sensitive String ordering: for example "x/" plus "a.xml" sorts before "x/"
        // plus "b.xml", and any difference in folder decides before the name is looked at.
        int returnValue = mFolder.compareTo(another.mFolder);
        if (returnValue == 0)
        {
            returnValue = mFileName.compareTo(another.mFileName);
        }
        return returnValue;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public String getFolder()
    {
        return mFolder;
    }


    public String getFullPath()
    {
        // For example folder "backups" and name "a.xml" give "backups/a.xml".
        return mFolder + mFileName;
    }


    public Long getLastModified()
    {
        return mLastModified;
    }


    public Boolean isFolder()
    {
        return mIsFolder;
    }

    public void setFileName(String fileName)
    {
        mFileName = fileName;
    }

    public void setFolder(String folder)
    {
        // A null folder throws NullPointerException here, including from the constructors.
        if (folder.endsWith("/"))
        {
            mFolder = folder;
        }
        else
        {
            mFolder = folder + "/";
        }
    }

    public void setIsFolder(boolean isFolder)
    {
        mIsFolder = isFolder;
    }
 
    public void setLastModified(long lastModified)
    {
        mLastModified = lastModified;
    }

	public String getSize() 
	{
		return mSize;
	}
	
	public void setSize(String size) 
	{
		this.mSize = size;
	}

    public String getRecords() 
    {
		return mRecords;
	}

	public void setRecords(String records) 
	{
		this.mRecords = records;
	}
}
