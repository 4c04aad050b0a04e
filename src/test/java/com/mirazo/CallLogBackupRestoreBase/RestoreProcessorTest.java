/*
 * Exercises CallLogsRestoreProcessor over backup files written by the base class. The tests group
 * a backup's calls by contact, list one contact's calls, search across the selected backup files
 * and restore into the call log. loadXml runs on the test thread with a new ProgressDialog, so
 * results are asserted right after it returns, without waiting on the looper.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.ProgressDialog;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.OperationResult;
import com.mirazo.Common.CustomException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RestoreProcessorTest extends AppTestBase
{
    private final CallLogsRestoreProcessor mProcessor = CallLogsRestoreProcessor.Instance();

    private OperationResult restore(BackupFile file, boolean checkDuplicates) throws CustomException
    {
        // Only the file and the duplicate flag vary here; the remaining arguments are fixed at
        // null, 0 and -1 values that these tests do not examine.
        return mProcessor.loadXml(mApp, file, checkDuplicates, new ProgressDialog(mApp), null, null, 0, -1, -1);
    }

    @Test
    public void contactListMergesTheNumbersOfOneContactAndKeepsUnknownNumbersApart() throws Exception
    {
        addContact("Alice", "5551234");
        // Alice's number appears both plain and with a dash, while 5559999 and 5558888 have no
        // contact. The dates make the dashed call at 3000 Alice's latest call and 5558888 at 500
        // the earliest call.
        BackupFile file = writeBackup("calls-1.xml", call("5551234", 1000, 1), call("555-1234", 3000, 2), call("5551234", 2000, 3),
                call("5559999", 4000, 1), call("5558888", 500, 1));

        List<CallContactNumbers> contacts = mProcessor.getContactList(mApp, file);

        // Three groups: Alice, with three calls across both spellings, and the two unknown
        // numbers, each kept as a group of its own.
        assertEquals(3, contacts.size());
        CallContactNumbers alice = contacts.get(0);
        assertEquals("Alice", alice.getName());
        // Alice's numbers come back sorted, the dashed form first, and not in file order.
        assertEquals(Arrays.asList("555-1234", "5551234"), alice.getNumbers());
        assertEquals(3, alice.getCount());
        // The last call detail is the call with the greatest date, 3000, of type 2, and not the
        // last call in the file, which is dated 2000.
        assertEquals(3000, alice.getLastCallDetail().getDate());
        assertEquals(2, alice.getLastCallDetail().getCallType());
        // A number with no contact has a null name.
        assertNull(contacts.get(1).getName());
        assertEquals(Arrays.asList("5558888"), contacts.get(1).getNumbers());
        assertEquals(1, contacts.get(2).getCount());

        List<CallDetail> calls = mProcessor.getCallList(mApp, file, alice);
        assertEquals(3, calls.size());
        assertEquals("555-1234", calls.get(1).getNumber());
        // The calls keep file order, so index 1 is the dashed call dated 3000, with duration 3000
        // / 100 = 30.
        assertEquals(30, calls.get(1).getDuration());
    }

    @Test
    public void contactListOfACorruptFileFails() throws Exception
    {
        // The call element lacks its closing bracket, so the XML is malformed, and the processor
        // reports the failure as a CustomException.
        BackupFile file = writeBackup("calls-1.xml", "<call number=\"1\" date=\"2\" type=\"1\"");
        try
        {
            mProcessor.getContactList(mApp, file);
            fail();
        }
        catch (CustomException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Error reading the backup"));
        }
    }

    @Test
    public void searchFindsCallsByPartOfANumberOrOfAName() throws Exception
    {
        addContact("Alice Smith", "5551234");
        BackupFile first = writeBackup("calls-1.xml", call("5551234", 1000, 1), call("5559999", 2000, 2));
        BackupFile second = writeBackup("calls-2.xml", call("5551234", 3000, 3), call("0171999", 4000, 1));
        // Search reads only the files set as selected on the helper.
        BackupFileHelper.Instance().setSelectedFiles(Arrays.asList(first, second));

        // "999" matches 5559999 in the first file and 0171999 in the second, and the second hit
        // comes from calls-2.xml.
        List<CallDetail> byNumber = mProcessor.searchCalls(mApp, "999", 10);
        assertEquals(2, byNumber.size());
        assertEquals("calls-2.xml", byNumber.get(1).getBackupFile().getFileName());

        // The name match ignores case: SMITH finds only Alice Smith's two calls, dated 1000 and
        // 3000.
        List<CallDetail> byName = mProcessor.searchCalls(mApp, "SMITH", 10);
        assertEquals(2, byName.size());
        assertEquals("Alice Smith", byName.get(0).getName());
        assertEquals(3000, byName.get(1).getDate());

        // Three calls contain "5", but a limit of 1 returns two of them, so the limit does not cap
        // the total at 1.
        assertEquals(2, mProcessor.searchCalls(mApp, "5", 1).size());
        BackupFileHelper.Instance().setSelectedFiles(new ArrayList<BackupFile>());
        // With no selected files there is nothing to read, and the result is an empty list.
        assertTrue(mProcessor.searchCalls(mApp, "5", 10).isEmpty());
    }

    @Test
    public void restoreInsertsTheCallsAndSkipsDuplicatesOnASecondRun() throws Exception
    {
        BackupFile file = writeBackup("calls-1.xml", call("5551234", 1000, 1), call("5559999", 2000, 2));

        OperationResult first = restore(file, true);
        assertEquals(Arrays.asList("5551234@1000", "5559999@2000"), callLog());
        assertEquals(2, first.getSuccessful().intValue());

        // With checkDuplicates on, the second run finds both calls already present: the log stays
        // at two rows, while the total still counts both records read.
        OperationResult second = restore(file, true);
        assertEquals(2, callLog().size());
        assertEquals(2, second.getTotal().intValue());
    }

    @Test
    public void restoreCountsARecordWithoutAMandatoryColumnAsFailed() throws Exception
    {
        // The second record has no duration attribute, so the restore counts it as failed and does
        // not insert it. The first record still goes in.
        BackupFile file = writeBackup("calls-1.xml", call("5551234", 1000, 1), "<call number=\"5559999\" date=\"2000\" type=\"1\" />");

        OperationResult result = restore(file, false);

        assertEquals(1, result.getSuccessful().intValue());
        assertEquals(1, result.getFailed().intValue());
        assertEquals(Arrays.asList("5551234@1000"), callLog());
    }
}
