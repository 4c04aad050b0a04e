/*
 * Drives the app's backup, restore, remove and delete operations end to end under Robolectric,
 * either through the launcher's buttons or by calling CallLogsTaskRunner.performAction directly.
 * Each test first seeds calls, contacts, preferences or a current backup file, and only then
 * starts the launcher or runs the operation. It then checks the result dialog's counts, the files
 * in the backup folder and the call log, matching XML by substring and counting elements with
 * split.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.Common.PreferenceHelper;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The operations as the launcher and the task runner run them.
 */
public class TaskRunnerTest extends AppTestBase
{
    /**
     * Clicks the launcher's backup button inside waitForDialog and returns the dialog that
     * follows, which is either the result dialog or a message.
     */
    private AlertDialog backUp(MainActivity activity) throws InterruptedException
    {
        return waitForDialog(() -> activity.findViewById(R.id.main_backup).performClick());
    }

    /**
     * Runs an operation by its code on a new CallLogsTaskRunner with no button involved, passing a
     * contact for the single-contact tests and null otherwise; the last three arguments are the
     * same in every test.
     */
    private AlertDialog run(MainActivity activity, int operation, CallContactNumbers contact) throws InterruptedException
    {
        return waitForDialog(() -> new CallLogsTaskRunner().performAction(activity, operation, contact, false, false, null));
    }

    /**
     * Counts are compared as text such as "2", not as ints; an id whose view is not a TextView
     * throws ClassCastException.
     */
    private static String count(AlertDialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Lists only .xml files, so a copied calls.xsl is never counted; File.listFiles gives null
     * when the folder is missing, and callers index the result directly.
     */
    private File[] backups()
    {
        return new File(BackupFileHelper.Instance().getBackupFolder(mApp)).listFiles((dir, name) -> name.endsWith(".xml"));
    }

    @Test
    public void backupWritesEveryCallWithReadableDateAndContactName() throws Exception
    {
        addContact("Alice", "5551234");
        addCall("5551234", 1000, 1);
        addCall("5559999", 2000, 2);
        PreferenceHelper.setBooleanPreference(mApp, "calls_add_readable_date", true);
        PreferenceHelper.setBooleanPreference(mApp, "calls_add_contact_names", true);
        MainActivity activity = startLauncher();

        AlertDialog dialog = backUp(activity);

        assertEquals("2", count(dialog, R.id.operation_result_dialog_successful_textview));
        assertEquals("2", count(dialog, R.id.operation_result_dialog_total_textview));
        File[] files = backups();
        assertEquals(1, files.length);
        // The name must be "calls-", then exactly 14 digits, then .xml; it is also the failure
        // message, so a mismatch shows the actual name.
        assertTrue(files[0].getName(), files[0].getName().matches("calls-\\d{14}\\.xml"));
        String xml = read(new BackupFile(files[0].getParent(), files[0].getName()));
        assertTrue(xml, xml.contains("<calls count=\"2\">"));
        // Only the first call is checked attribute by attribute: the date 1000 and type 1 given to
        // addCall, a duration of 10, and readable_date coming right after type.
        assertTrue(xml, xml.contains("<call number=\"5551234\" duration=\"10\" date=\"1000\" type=\"1\" readable_date=\""));
        assertTrue(xml, xml.contains("contact_name=\"Alice\""));
        // One occurrence in mid-text splits into two pieces, so 2 - 1 = 1: only 5551234 got
        // Alice's name, and 5559999 got none.
        assertEquals(1, xml.split("contact_name").length - 1);
        assertFalse(xml.contains("xml-stylesheet"));

        // Confirming the result dialog opens a second dialog about where the file was saved.
        AlertDialog note = waitForDialog(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(messageOf(note).contains("phone's storage"));
    }

    @Test
    public void backupCountsACallWithoutANumberAsFailed() throws Exception
    {
        addCall("5551234", 1000, 1);
        // A call with a null number counts as failed without stopping the backup, and it is left
        // out of the file.
        addCall(null, 2000, 3);

        AlertDialog dialog = backUp(startLauncher());

        assertEquals("1", count(dialog, R.id.operation_result_dialog_successful_textview));
        assertEquals("1", count(dialog, R.id.operation_result_dialog_failed_textview));
        // The trailing space in "<call " keeps the "<calls" root from matching, so one written
        // call gives two pieces and a count of 1.
        assertEquals(1, read(new BackupFile(backups()[0].getParent(), backups()[0].getName())).split("<call ").length - 1);
    }

    @Test
    public void archiveModeAppendsOnlyNewerCalls() throws Exception
    {
        PreferenceHelper.setBooleanPreference(mApp, "Use Archive Mode", true);
        addCall("5551234", 1000, 1);
        MainActivity activity = startLauncher();
        backUp(activity);
        // Added only after the first archive backup, so the next run has exactly one newer call.
        addCall("5559999", 2000, 2);

        AlertDialog dialog = backUp(activity);

        // Total is 1, the appended call, while the archive holds both calls and its count
        // attribute becomes 2.
        assertEquals("1", count(dialog, R.id.operation_result_dialog_total_textview));
        BackupFile archive = new BackupFile(BackupFileHelper.Instance().getBackupFolder(mApp), "calls.xml");
        String xml = read(archive);
        assertTrue(xml, xml.contains("<calls count=\"2\">"));
        assertEquals(2, xml.split("<call ").length - 1);
        // Still one .xml file: archive mode extends calls.xml instead of writing a timestamped
        // file.
        assertEquals(1, backups().length);

        assertEquals("There are no new calls to back up.", messageOf(backUp(activity)));
    }

    @Test
    public void archiveModeRefusesToStartAgainWhenTheArchiveIsGone() throws Exception
    {
        PreferenceHelper.setBooleanPreference(mApp, "Use Archive Mode", true);
        addCall("5551234", 1000, 1);
        MainActivity activity = startLauncher();
        backUp(activity);
        // The only .xml file is the archive calls.xml, so deleting it makes the archive go missing
        // between runs.
        assertTrue(backups()[0].delete());

        AlertDialog dialog = backUp(activity);

        assertTrue(messageOf(dialog), messageOf(dialog).startsWith("The archive file calls.xml was not found"));
        assertEquals(0, backups().length);
    }

    @Test
    public void stylesheetIsNamedAndCopiedBesideTheBackup() throws Exception
    {
        PreferenceHelper.setBooleanPreference(mApp, "calls_add_xsl", true);
        addCall("5551234", 1000, 1);

        backUp(startLauncher());

        assertTrue(read(new BackupFile(backups()[0].getParent(), backups()[0].getName())).contains("<?xml-stylesheet type=\"text/xsl\" href=\"calls.xsl\"?>"));
        assertTrue(new File(BackupFileHelper.Instance().getBackupFolder(mApp), "calls.xsl").length() > 0);
    }

    private CallContactNumbers aliceInBackup() throws Exception
    {
        addContact("Alice", "5551234");
        BackupFile file = writeBackup("calls-1.xml", call("5551234", 1000, 1), call("5559999", 2000, 2), call("555-1234", 3000, 3));
        BackupFileHelper.Instance().setCurrentBackupFile(file);
        // The tests below use the first entry of the list read from the backup as Alice's.
        return CallLogsRestoreProcessor.Instance().getContactList(mApp, file).get(0);
    }

    @Test
    public void restoringOneContactInsertsOnlyItsCalls() throws Exception
    {
        CallContactNumbers alice = aliceInBackup();

        AlertDialog dialog = run(startLauncher(), 7, alice);

        assertEquals("2", count(dialog, R.id.operation_result_dialog_successful_textview));
        // Entries read as number@date; only Alice's two calls reach the log, in backup order.
        assertEquals(Arrays.asList("5551234@1000", "555-1234@3000"), callLog());
    }

    @Test
    public void removingOneContactRewritesTheBackupWithoutIt() throws Exception
    {
        CallContactNumbers alice = aliceInBackup();
        BackupFile file = BackupFileHelper.Instance().getCurrentBackupFile();

        AlertDialog dialog = run(startLauncher(), 8, alice);

        assertEquals("2", count(dialog, R.id.operation_result_dialog_total_textview));
        String xml = read(file);
        assertTrue(xml, xml.contains("<calls count=\"1\">"));
        assertEquals(1, xml.split("<call ").length - 1);
        assertTrue(xml.contains("5559999"));
        assertTrue(BackupFileHelper.Instance().isValidBackupFile(mApp, file));
        // The rewritten file must still validate, and no .old copy may stay beside it.
        assertFalse(new File(file.getFullPath() + ".old").exists());
    }

    @Test
    public void deletingTheCallLogEmptiesIt() throws Exception
    {
        addCall("5551234", 1000, 1);
        MainActivity activity = startLauncher();
        AlertDialog confirm = waitForDialog(() -> activity.findViewById(R.id.main_delete_call_log).performClick());

        // The launcher button only opens a confirmation; the delete starts from its positive
        // button.
        AlertDialog dialog = waitForDialog(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        assertEquals("Delete succeeded.", messageOf(dialog));
        assertTrue(callLog().isEmpty());
    }

    @Test
    public void failedRestoreOffersHelpAndSendLog() throws Exception
    {
        // One unterminated call element is enough for the restore to fail with the corrupt-file
        // message.
        BackupFileHelper.Instance().setCurrentBackupFile(writeBackup("calls-1.xml", "<call number=\"1\" date=\"2\""));
        MainActivity activity = startLauncher();

        AlertDialog dialog = run(activity, 2, null);

        assertEquals("Restore failed", shadowOf(dialog).getTitle().toString());
        assertEquals("The file is corrupt or encrypted and cannot be read.", messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click's pending work run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://help.example/call-log-backup-help", help.getDataString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The neutral button starts a chooser, and the send intent carrying the log text is its
        // EXTRA_INTENT.
        Intent log = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, log.getAction());
        assertTrue(log.getStringExtra(Intent.EXTRA_TEXT).contains("Restore failed"));
    }

    @Test
    public void backupDeleteAndRestoreBringsTheSameCallsBack() throws Exception
    {
        addCall("5551234", 1000, 1);
        addCall("5559999", 2000, 2);
        MainActivity activity = startLauncher();
        backUp(activity);
        List<String> before = callLog();
        run(activity, 5, null);
        assertTrue(callLog().isEmpty());
        // Points the current backup file at the file the backup just wrote before restoring from
        // it.
        BackupFileHelper.Instance().setCurrentBackupFile(new BackupFile(backups()[0].getParent(), backups()[0].getName()));

        AlertDialog dialog = run(activity, 2, null);

        assertEquals("2", count(dialog, R.id.operation_result_dialog_successful_textview));
        assertEquals(before, callLog());
        // No started activity shows that a successful restore opens neither help nor send-log.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
