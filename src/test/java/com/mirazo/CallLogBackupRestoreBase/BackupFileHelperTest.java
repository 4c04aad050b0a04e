/*
 * Checks BackupFileHelper's listing, validation and temp-file handling against files written
 * straight into the backup folders. Each test sets up the folders first, then calls the helper and
 * asserts on the returned BackupFileListResult or on the file system.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.os.Environment;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.BackupFileListResult;
import com.mirazo.Common.PreferenceHelper;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BackupFileHelperTest extends AppTestBase
{
    private final BackupFileHelper mHelper = BackupFileHelper.Instance();

    @Test
    public void backupListShowsSizeAndRecordCountAndMarksAnInvalidFile() throws Exception
    {
        BackupFile valid = writeBackup("calls-1.xml", call("5551234", 1000, 1), call("5559999", 2000, 2));
        try (FileWriter writer = new FileWriter(mHelper.getBackupFolder(mApp) + "notes.xml"))
        {
            writer.write("<notes><note/></notes>");
        }
        // The subfolder sits beside the two XML files, and the count of 2 below shows that folders
        // are not listed.
        new File(mHelper.getBackupFolder(mApp) + "sub").mkdirs();

        BackupFileListResult result = mHelper.getBackupFilesInDefaultFolder(mApp, false);

        assertTrue(result.HasFiles);
        assertEquals(2, result.Files.size());
        // Sorting by name puts calls-1.xml before notes.xml, whatever order the helper lists them
        // in.
        Collections.sort(result.Files, Comparator.comparing(BackupFile::getFileName));
        assertEquals("Records: 2", result.Files.get(0).getRecords());
        assertTrue(result.Files.get(0).getSize().endsWith(" B"));
        // An XML file that is not a call backup is still listed, but its record text is replaced
        // by this notice.
        assertEquals("Not a valid backup file", result.Files.get(1).getRecords());

        assertTrue(mHelper.isValidBackupFile(mApp, valid));
        assertFalse(mHelper.isValidBackupFile(mApp, result.Files.get(1)));
    }

    @Test
    public void backupsInAFolderOfTheDefaultNameElsewhereAreFound() throws Exception
    {
        File other = new File(Environment.getExternalStorageDirectory(), "Old/CallLogBackups");
        other.mkdirs();
        new File(other, "empty").mkdirs();
        // The backup folder preference points at the other folder only while writeBackup runs,
        // then it is cleared. The file therefore lands under Old/CallLogBackups, which holds an
        // empty subfolder as well, while the configured folder stays the default.
        PreferenceHelper.setStringPreference(mApp, "Backup Folder", other.getAbsolutePath());
        writeBackup("calls-1.xml", call("5551234", 1000, 1));
        PreferenceHelper.setStringPreference(mApp, "Backup Folder", "");

        BackupFileListResult result = mHelper.getBackupFilesInOtherFolders(mApp);

        assertTrue(result.HasFiles);
        assertEquals("calls-1.xml", result.Files.get(0).getFileName());
    }

    @Test
    public void tempAttachmentFilesAreMadeAndRemoved() throws Exception
    {
        // The temp name puts a fixed prefix before the given name, and the helper only returns a
        // path. createNewFile makes the file so that its deletion can be observed.
        File temp = mHelper.getTempFile(mApp, "photo.jpg");
        assertTrue(temp.getName().startsWith("_temp_attachment_"));
        assertTrue(temp.getName().endsWith("photo.jpg"));
        assertTrue(temp.createNewFile());

        mHelper.deleteAttachmentFiles(mApp);

        assertFalse(temp.exists());
    }
}
