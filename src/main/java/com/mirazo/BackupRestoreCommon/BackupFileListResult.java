package com.mirazo.BackupRestoreCommon;

import java.util.ArrayList;
import java.util.List;

public class BackupFileListResult
{
    /**
     * True when at least one backup file, not only folders, was found.
     */
    public boolean HasFiles;
    public List<BackupFile> Files = new ArrayList<BackupFile>();
}
