/*
 * Drives the app's screens the way a user does: restoring from the backup list, cancelling,
 * changing folders, resuming an unfinished restore, deleting backups, choosing the backup folder,
 * the dark theme and the settings summaries. Each test starts from the launcher through
 * startLauncher, opens screens with open and taps list rows through the ListView shadow. waitFor
 * and waitForDialog pump the main looper while loading and restoring run off it. The assertions
 * then read the dialog shown, the call log, the files on disk or the stored preferences.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.Common.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as a user drives them from the launcher.
 */
public class ScreensTest extends AppTestBase
{
    /**
     * Waits until the adapter holds exactly the given number of rows, because the file list loads
     * asynchronously. A count of 0 waits for a reload that leaves no rows.
     */
    private static ListView loadedList(Activity screen, int rows) throws InterruptedException
    {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    /**
     * Runs the work posted to the main looper, such as a finish or a dismissal that a click
     * handler schedules.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoreATappedBackupFromTheBackupList() throws Exception
    {
        writeBackup("calls-1.xml", call("5551234", 1000, 1), call("5559999", 2000, 2));
        CallLogsSelectFileActivity screen = open(startLauncher(), R.id.main_restore, CallLogsSelectFileActivity.class);
        ListView list = loadedList(screen, 1);

        // Tapping the row restores the file at once, and the next non-progress dialog is the
        // result.
        AlertDialog dialog = waitForDialog(() -> shadowOf(list).performItemClick(0));

        assertEquals("Restore complete", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("5551234@1000", "5559999@2000"), callLog());
        // Confirming the result finishes the file list screen; idle lets that take effect before
        // the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelStopsARestore() throws Exception
    {
        // 3000 calls, numbered 5550 to 5552999 with distinct dates, keep the restore running long
        // enough for the cancel to land while records are still being written.
        String[] calls = new String[3000];
        for (int i = 0; i < calls.length; i++)
        {
            calls[i] = call("555" + i, 1000 + i, 1);
        }
        writeBackup("calls-1.xml", calls);
        CallLogsSelectFileActivity screen = open(startLauncher(), R.id.main_restore, CallLogsSelectFileActivity.class);
        shadowOf(loadedList(screen, 1)).performItemClick(0);
        // The tap shows a progress dialog first, so it is the latest dialog right after the click.
        // Waiting for progress above 0 makes sure the worker has started inserting.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> progress.getProgress() > 0);

        // On the progress dialog, the positive button cancels, and the dialog that follows is the
        // cancelled result.
        AlertDialog dialog = waitForDialog(() -> progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        assertEquals("Restore cancelled", shadowOf(dialog).getTitle().toString());
        assertTrue(callLog().size() < calls.length);
    }

    @Test
    public void restoreFromAnotherFolderOffersToMakeItTheBackupFolder() throws Exception
    {
        // The backup lies in a subfolder of the backup folder, so the list's only row is that
        // folder.
        File other = new File(BackupFileHelper.Instance().getBackupFolder(mApp), "older");
        other.mkdirs();
        writeBackup("older/calls-1.xml", call("5551234", 1000, 1));
        CallLogsSelectFileActivity screen = open(startLauncher(), R.id.main_restore, CallLogsSelectFileActivity.class);
        ListView list = loadedList(screen, 1);
        // Tapping the folder row opens it, and the title ends with /older once it has loaded; the
        // same row position then holds the file.
        shadowOf(list).performItemClick(0);
        waitFor(() -> screen.getTitle().toString().endsWith("/older"));
        AlertDialog result = waitForDialog(() -> shadowOf(list).performItemClick(0));

        // Confirming the result brings an offer to use the file's folder as the backup folder.
        // Accepting stores that path with a trailing slash and finishes the screen.
        AlertDialog offer = waitForDialog(() -> result.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(other.getAbsolutePath() + "/", PreferenceHelper.getStringPreference(mApp, "Backup Folder"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFreshStartResumesARestoreThatStoppedMidway() throws Exception
    {
        // The file is cut just before the third number, so only the first two calls can be read
        // and the restore does not finish.
        BackupFile file = writeBackup("calls-1.xml", call("5551111", 1000, 1), call("5552222", 2000, 1), call("5553333", 3000, 1));
        String whole = read(file);
        Files.write(Paths.get(file.getFullPath()), whole.substring(0, whole.indexOf("5553333")).getBytes(StandardCharsets.UTF_8));
        ListView list = loadedList(open(startLauncher(), R.id.main_restore, CallLogsSelectFileActivity.class), 1);
        waitForDialog(() -> shadowOf(list).performItemClick(0));
        assertEquals(2, callLog().size());

        // A new launcher start finds the unfinished restore and asks about it at once.
        startLauncher();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The restore from " + file.getFullPath() + " did not finish. Restore the rest of it now?", messageOf(question));
        // Declining clears the restore_started flag.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(PreferenceHelper.getBooleanPreference(mApp, "restore_started"));

        // The cut file is restored again to leave another unfinished run. Then the whole file is
        // written back so the resume can read the rest.
        waitForDialog(() -> shadowOf(list).performItemClick(0));
        Files.write(Paths.get(file.getFullPath()), whole.getBytes(StandardCharsets.UTF_8));
        MainActivity launcher = startLauncher();
        // Accepting the resume question restores only what remains: the total shown is 1, the
        // third call, and the log holds all three calls in date order with no duplicates.
        AlertDialog result = waitForDialog(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        assertEquals("Restore complete", shadowOf(result).getTitle().toString());
        assertEquals("1", ((TextView) result.findViewById(R.id.operation_result_dialog_total_textview)).getText().toString());
        assertEquals(Arrays.asList("5551111@1000", "5552222@2000", "5553333@3000"), callLog());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Unlike the file list screen, the launcher stays open after the result.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void deleteTheTickedBackups() throws Exception
    {
        writeBackup("calls-1.xml", call("5551234", 1000, 1));
        writeBackup("calls-2.xml", call("5551234", 1000, 1));
        // calls-1.xml gets an old modification time. The assertions below show that it ends up at
        // row 1, the row that is ticked and deleted, which leaves calls-2.xml.
        new File(BackupFileHelper.Instance().getBackupFolder(mApp), "calls-1.xml").setLastModified(1000);
        CallLogsDeleteFilesActivity screen = open(startLauncher(), R.id.main_delete_backups, CallLogsDeleteFilesActivity.class);
        ListView list = loadedList(screen, 2);

        // Pressing delete with nothing ticked only shows this message.
        AlertDialog none = waitForDialog(() -> screen.findViewById(R.id.delete_files_ok).performClick());
        assertEquals("Select a file to delete.", messageOf(none));
        // The menu's select all and unselect all tick and untick every row.
        shadowOf(screen).clickMenuItem(R.id.menu_select_all);
        assertEquals(2, list.getCheckedItemCount());
        shadowOf(screen).clickMenuItem(R.id.menu_unselect_all);
        assertEquals(0, list.getCheckedItemCount());

        shadowOf(list).performItemClick(1);
        AlertDialog confirm = waitForDialog(() -> screen.findViewById(R.id.delete_files_ok).performClick());
        // Delete first asks for confirmation; confirming runs the delete and shows the result.
        AlertDialog result = waitForDialog(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());

        assertEquals("Delete backups complete", shadowOf(result).getTitle().toString());
        assertEquals(Arrays.asList("calls-2.xml"), Arrays.asList(new File(BackupFileHelper.Instance().getBackupFolder(mApp)).list()));

        // A reload that finds no backups leaves no rows and no ticks behind.
        new File(BackupFileHelper.Instance().getBackupFolder(mApp), "calls-2.xml").delete();
        // refreshView reloads the list, and the delete check after it shows that no earlier tick
        // survives into the empty list.
        screen.refreshView();
        loadedList(screen, 0);
        assertEquals("Select a file to delete.", messageOf(waitForDialog(() -> screen.findViewById(R.id.delete_files_ok).performClick())));
    }

    /**
     * Opens the folder dialog through the preference's click listener, picks the custom location
     * option and types the path, leaving the button choice to the caller.
     */
    private AlertDialog typeCustomFolder(Preference folderPreference, File folder) throws InterruptedException
    {
        AlertDialog dialog = waitForDialog(() -> folderPreference.getOnPreferenceClickListener().onPreferenceClick(folderPreference));
        dialog.findViewById(R.id.backup_folder_dialog_custom_location_radiobutton).performClick();
        ((EditText) dialog.findViewById(R.id.backup_folder_dialog_folder_edittext)).setText(folder.getAbsolutePath());
        return dialog;
    }

    @Test
    public void chooseACustomBackupFolderOrBrowseForOne() throws Exception
    {
        PreferenceFragment settings = openSettings(startLauncher());
        Preference folderPreference = settings.findPreference("Backup Folder");
        // The folder name contains a space and a percent sign, and the folder does not exist until
        // the dialog creates it.
        File custom = new File(mApp.getExternalFilesDir(null), "Calls 100%");

        AlertDialog dialog = typeCustomFolder(folderPreference, custom);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Accepting creates the folder, stores it with a trailing slash and updates the summary,
        // and a freshly opened settings screen shows the same summary.
        assertFalse(dialog.isShowing());
        assertTrue(custom.isDirectory());
        assertEquals(custom.getAbsolutePath() + "/", PreferenceHelper.getStringPreference(mApp, "Backup Folder"));
        assertEquals("Backups are saved in " + custom.getAbsolutePath() + "/", folderPreference.getSummary());
        assertEquals("Backups are saved in " + custom.getAbsolutePath() + "/", openSettings(startLauncher()).findPreference("Backup Folder").getSummary());

        // The subfolder gives the picker one row to open.
        new File(custom, "sub").mkdirs();
        AlertDialog again = waitForDialog(() -> folderPreference.getOnPreferenceClickListener().onPreferenceClick(folderPreference));
        // The neutral button browses: it starts the file picker for a result, and the picker is
        // built here from that intent.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(settings.getActivity()).getNextStartedActivityForResult();
        CallLogsSelectFileActivity picker = Robolectric.buildActivity(CallLogsSelectFileActivity.class, browse.intent).setup().get();
        shadowOf(loadedList(picker, 1)).performItemClick(0);
        waitFor(() -> picker.getTitle().toString().endsWith("/sub"));
        // Using the current folder sets the picker's result. Handing that result back to settings
        // reopens the folder dialog with the path filled in, ending in a slash.
        picker.findViewById(R.id.select_file_use_folder).performClick();

        AlertDialog back = waitForDialog(() -> shadowOf(settings.getActivity()).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent()));
        assertEquals(custom.getAbsolutePath() + "/sub/", ((EditText) back.findViewById(R.id.backup_folder_dialog_folder_edittext)).getText().toString());
    }

    @Test
    public void choosingAnotherFolderOffersToMoveTheArchiveFile() throws Exception
    {
        // With archive mode on and calls.xml present as the archive file, changing the folder asks
        // about moving the file.
        PreferenceHelper.setBooleanPreference(mApp, "Use Archive Mode", true);
        writeBackup("calls.xml", call("5551234", 1000, 1));
        PreferenceFragment settings = openSettings(startLauncher());
        File custom = new File(mApp.getExternalFilesDir(null), "custom");

        AlertDialog dialog = typeCustomFolder(settings.findPreference("Backup Folder"), custom);

        AlertDialog offer = waitForDialog(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("Move the archive file to the new folder?", messageOf(offer));
        // Accepting moves the file into the new folder, closes the folder dialog and makes the new
        // path the backup folder.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(new File(custom, "calls.xml").exists());
        assertFalse(dialog.isShowing());
        assertEquals(custom.getAbsolutePath() + "/", BackupFileHelper.Instance().getBackupFolder(mApp));
    }

    /**
     * Reads the theme's isLightTheme attribute, where any non-zero value means light.
     */
    private static boolean isLight(Activity screen)
    {
        TypedValue value = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void darkThemeRecreatesTheSettingsAndOpensEveryScreenDark() throws Exception
    {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(isLight(launcher.get()));
        shadowOf(launcher.get()).getNextStartedActivity(); // its permission request
        launcher.get().findViewById(R.id.main_settings).performClick();
        // The launcher is paused and stopped, as when another screen covers it, so the later
        // restart and resume run under the new theme.
        launcher.pause().stop();
        ActivityController<CallLogsPreferencesActivity> settings =
                Robolectric.buildActivity(CallLogsPreferencesActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
        CallLogsPreferencesActivity lightScreen = settings.get();
        idle();

        ((PreferenceFragment) lightScreen.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView().performItemClick(null, 0, 0);
        idle();

        assertTrue(PreferenceHelper.getBooleanPreference(mApp, "use_dark_theme"));
        // The settings screen is recreated: the old instance is destroyed, and the controller's
        // new instance is dark, as is any screen opened afterwards.
        assertTrue(lightScreen.isDestroyed());
        assertFalse(isLight(settings.get()));
        assertFalse(isLight(Robolectric.setupActivity(CallLogsSelectFileActivity.class)));
        // When the launcher comes back, it is dark as well.
        launcher.restart().resume();
        idle();
        assertFalse(isLight(launcher.get()));
    }

    @Test
    public void settingsShowTheLanguageAndFixTheArchiveFileName() throws Exception
    {
        PreferenceFragment settings = openSettings(startLauncher());
        assertEquals("Current language: Default", settings.findPreference("language_preferences").getSummary());
        assertEquals("Backups are saved in " + BackupFileHelper.Instance().getBackupFolder(mApp), settings.findPreference("Backup Folder").getSummary());

        Preference archive = settings.findPreference("Archive Filename");
        // The listener turns my:calls into my_calls.xml by replacing the colon with an underscore
        // and adding the extension, and it also sets that name as the summary.
        archive.getOnPreferenceChangeListener().onPreferenceChange(archive, "my:calls");

        assertEquals("my_calls.xml", BackupFileHelper.Instance().getBackupArchiveFileName(mApp));
        assertEquals("my_calls.xml", archive.getSummary());
    }
}
