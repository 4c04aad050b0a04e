/*
 * Robolectric tests of the scheduled backup from end to end. The first test picks Daily on the
 * settings screen and checks the repeating alarm that this sets. It then starts
 * CallLogsAlarmService with the alarm's own intent and checks that the outdated backup is removed,
 * that one new backup is written, and that the notification and its MainActivity tap target report
 * the result. Picking the first schedule entry then cancels the alarm. The second test puts the
 * backup folder beneath a plain file, so the folder cannot be created, and expects an error
 * notification even with notifications turned off.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.Common.PreferenceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scheduled backup, as the alarm set in the settings starts the service.
 */
public class AlarmServiceTest extends AppTestBase
{
    private List<Notification> runScheduledBackup(Intent alarm) throws InterruptedException
    {
        // startCommand with flags 0 and start id 1 delivers the intent to the service as the
        // system would.
        Robolectric.buildService(CallLogsAlarmService.class, alarm).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test polls until a notification appears instead of reading the notifications
        // straight after startCommand.
        waitFor(() -> shadowOf(manager).size() > 0);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Picks the schedule's entry in its list dialog on the settings screen.
     */
    private static void pickSchedule(PreferenceFragment settings, int entry)
    {
        // The row position is taken from the preference's order, so this relies on the settings
        // rows being laid out in that order.
        settings.getListView().performItemClick(null, settings.findPreference("calls_backup_schedule").getOrder(), 0);
        // Idling the main looper lets the click open the list dialog before an entry is picked,
        // and lets the change handler run after the pick.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduledBackupWritesANewFileDeletesOldOnesAndNotifies() throws Exception
    {
        addCall("5551234", 1000, 1);
        // With keep set to 7 and a backup dated 10 days back, the run is expected to delete this
        // old file.
        PreferenceHelper.setStringPreference(mApp, "calls_scheduled_backups_to_keep", "7");
        File old = new File(writeBackup("calls-20200101000000.xml", call("5551234", 1000, 1)).getFullPath());
        // 10 days is 864,000,000 ms.
        old.setLastModified(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);

        PreferenceFragment settings = openSettings(startLauncher());
        pickSchedule(settings, 1);
        assertEquals("Daily", settings.findPreference("calls_backup_schedule").getSummary());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Daily stores 1 day, so the interval is one INTERVAL_DAY, 86,400,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The alarm's saved intent starts the service exactly as the alarm would, with no backup
        // type set.
        List<Notification> notifications = runScheduledBackup(shadowOf(alarm.operation).getSavedIntent());

        assertFalse(old.exists());
        String[] backups = new File(BackupFileHelper.Instance().getBackupFolder(mApp)).list();
        assertEquals(1, backups.length);
        // Only the new file remains, named calls-, then fourteen digits, then .xml.
        assertTrue(backups[0].matches("calls-\\d{14}\\.xml"));
        String text = shadowOf(notifications.get(0)).getContentText().toString();
        // One call was found and saved, none failed, and the one old backup was deleted.
        assertTrue(text, text.startsWith("Backup done: 1 of 1 calls saved, 0 failed, 1 old backups deleted"));

        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // setup runs onCreate with no saved state, so the message extra from the tap is shown as a
        // dialog.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertTrue(messageOf(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Backup complete\nSuccessful: 1, failed: 0, total: 1"));

        // Entry 0 takes the cancel branch of scheduleBackups, leaving no alarm.
        pickSchedule(settings, 0);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void scheduledBackupIntoABrokenFolderNotifiesTheFailure() throws Exception
    {
        // A plain file in the app's external files folder; the backup folder set below lies under
        // it, so that folder can never be created.
        File notAFolder = new File(mApp.getExternalFilesDir(null), "file");
        new FileWriter(notAFolder).close();
        PreferenceHelper.setStringPreference(mApp, "Backup Folder", notAFolder.getAbsolutePath() + "/backups");
        // Notifications are turned off, yet the failure is still expected to be posted.
        PreferenceHelper.setBooleanPreference(mApp, "Disable Notifications", true);
        addCall("5551234", 1000, 1);

        // A bare service intent with no extras, like the one the alarm sends.
        List<Notification> notifications = runScheduledBackup(new Intent(mApp, CallLogsAlarmService.class));

        // The failure notification uses the platform error icon.
        assertEquals(android.R.drawable.stat_notify_error, notifications.get(0).getSmallIcon().getResId());
        String text = shadowOf(notifications.get(0)).getContentText().toString();
        assertTrue(text, text.startsWith("Scheduled backup failed: Could not write the backup file"));
    }
}
