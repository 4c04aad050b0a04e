/*
 * Base for the app's Robolectric tests: before each test it runs the device setup and keeps the
 * application. Its helpers add call-log rows and contacts through the content resolver, write
 * backup XML files into the configured backup folder, and read the call log back. Other helpers
 * drive activities by clicking a button and then building the activity named by the intent that
 * the click started. waitFor and waitForDialog pump the main looper while background work runs, so
 * tests that start asynchronous restores or deletes call them before they assert.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it, with the phone's stand-ins in place, and helpers to fill the
 * call log, the contacts and the backup folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected Application mApp;

    @Before
    public void setUpDevice()
    {
        Device.setUp();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the launcher as the phone does; it first asks for its permissions.
     */
    protected MainActivity startLauncher()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The launcher's first started intent must be the permission request. Reading it also
        // removes it from the shadow's queue, so the next getNextStartedActivity call returns what
        // a later click starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        return activity;
    }

    protected <T extends Activity> T open(Activity from, int buttonId, Class<T> screen)
    {
        from.findViewById(buttonId).performClick();
        // The click must start an activity. Its intent is used to build the new activity of the
        // given class, so extras the source put on the intent reach the new screen.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    protected PreferenceFragment openSettings(MainActivity launcher)
    {
        CallLogsPreferencesActivity settings = open(launcher, R.id.main_settings, CallLogsPreferencesActivity.class);
        // The settings activity must host its preference fragment in the android.R.id.content
        // container; otherwise the cast fails.
        return (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected static String call(String number, long date, int type)
    {
        // Duration is derived from the date: call("5551234", 3000, 2) gives duration 30, date 3000
        // and type 2. addCall uses the same rule, so durations from either source can be compared.
        return "<call number=\"" + number + "\" duration=\"" + (date / 100) + "\" date=\"" + date + "\" type=\"" + type + "\" />";
    }

    protected BackupFile writeBackup(String fileName, String... calls) throws IOException
    {
        // The folder path is joined to the file name with no separator, so the folder path must
        // end in a slash. A name such as older/calls-1.xml lands in a subfolder, as long as that
        // subfolder exists.
        String folder = BackupFileHelper.Instance().getBackupFolder(mApp);
        new File(folder).mkdirs();
        try (FileWriter writer = new FileWriter(folder + fileName))
        {
            // The count attribute is the number of strings passed in, not the number of
            // well-formed calls, so a deliberately broken entry is still counted.
            writer.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<calls count=\"" + calls.length + "\">\n");
            for (String call : calls)
            {
                writer.write(call + "\n");
            }
            writer.write("</calls>\n");
        }
        return new BackupFile(folder, fileName);
    }

    protected void addCall(String number, long date, int type)
    {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("duration", date / 100);
        values.put("type", type);
        // Rows are inserted at Common.ContentUri, the same URI that callLog queries, so added
        // calls show up there.
        mApp.getContentResolver().insert(Common.ContentUri, values);
    }

    protected void addContact(String name, String number)
    {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("number", number);
        // Only a display name and a number are stored for each contact.
        mApp.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), values);
    }

    /**
     * The call log's numbers with their dates, in date order.
     */
    protected List<String> callLog()
    {
        List<String> calls = new ArrayList<String>();
        // Rows are sorted by date, ascending, and each one becomes number@date, for example
        // 5551234@1000, the form the tests compare against.
        try (Cursor cursor = mApp.getContentResolver().query(Common.ContentUri, new String[] { "number", "date" }, null, null, "date"))
        {
            while (cursor.moveToNext())
            {
                calls.add(cursor.getString(0) + "@" + cursor.getLong(1));
            }
        }
        return calls;
    }

    /**
     * Does the action, then waits for the dialog that follows it, past any progress dialog.
     */
    protected static AlertDialog waitForDialog(Runnable action) throws InterruptedException
    {
        // The dialog already showing is remembered so that it cannot satisfy the wait.
        // ProgressDialog extends AlertDialog, so it is excluded explicitly and the progress shown
        // during work is skipped.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // If no dialog has appeared yet, latest and before are both null, and the check stops
            // before isShowing is called.
            return latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String messageOf(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    protected String read(BackupFile file) throws IOException
    {
        return new String(Files.readAllBytes(new File(file.getFullPath()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper until the condition holds, while worker threads do their part.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 rounds, each an idle followed by a 10 ms sleep, about five seconds in all.
        // The sleeps give worker threads real time to post their results to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle and check after the loop lets a condition met in the last round pass;
        // otherwise the test fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
