/*
 * Call-log settings page built on the shared preferences fragment: it loads the preferences XML,
 * then hooks two preferences. A new archive file name is corrected before it is stored. A change
 * to the backup schedule is stored and turned into a repeating alarm that starts
 * CallLogsAlarmService, or into the cancellation of that alarm. Both change handlers refresh the
 * summaries afterwards, so the page shows the stored values rather than what was typed.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.BackupRestorePreferencesFragment;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

public class CallLogsPreferencesFragment extends BackupRestorePreferencesFragment
{
    @Override
    protected int getPreferencesLayoutId()
    {
        return R.xml.preferences;
    }

    /**
     * An archive file name is stored as a valid ".xml" file name. The backup schedule sets or
     * cancels the alarm that starts the scheduled backup service.
     */
    @Override
    protected void addAdditionalPreferences()
    {
        findPreference("Archive Filename").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                ((EditTextPreference) preference).setText(BackupFileHelper.Instance().fixFileName(newValue.toString(),
                        CallLogsApplication.FileNamePrefix + BackupFileHelper.FileNameSuffix));
                updateSummaries();
                // Returning false stops the framework from storing the raw input; the value kept
                // is the corrected name that setText has already stored.
                return false;
            }
        });

        findPreference("calls_backup_schedule").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                ((ListPreference) preference).setValue(newValue.toString());
                // The stored list value is read as a whole number of days; setValue stores it
                // before the alarm changes.
                scheduleBackups(Integer.parseInt(newValue.toString()));
                updateSummaries();
                return false;
            }
        });
    }

    /**
     * Repeats the backup every given number of days, starting that long from now; 0 cancels it.
     * The service intent has no backup type, so the backup follows the archive mode setting.
     */
    private void scheduleBackups(int days)
    {
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // Android 12 and later reject a PendingIntent without a mutability flag; the immutable
        // flag exists from API 23, so older versions pass 0.
        int flags = SdkHelper.getSdkVersion() >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with the same service intent yields the same PendingIntent each time,
        // which lets cancel below remove an alarm that was set on an earlier visit.
        PendingIntent backup = PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), CallLogsAlarmService.class), flags);
        if (days > 0)
        {
            // INTERVAL_DAY is a long, so the product is long: 7 days gives 604,800,000 ms.
            long interval = days * AlarmManager.INTERVAL_DAY;
            // Inexact repeating lets the system batch the wake-up; the first run comes one full
            // interval after the change, not immediately.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, backup);
        }
        else
        {
            alarmManager.cancel(backup);
        }
    }

    @Override
    protected void updateSummaries()
    {
        // The archive name summary comes from the helper rather than the raw preference, so it
        // shows the name actually used.
        findPreference("Archive Filename").setSummary(BackupFileHelper.Instance().getBackupArchiveFileName(getActivity()));
        findPreference("Filename Date Format").setSummary(PreferenceHelper.getStringPreference(getActivity(), "Filename Date Format"));
        // getEntry gives the label shown in the list for the stored value, such as Daily, not the
        // stored number.
        findPreference("calls_backup_schedule").setSummary(((ListPreference) findPreference("calls_backup_schedule")).getEntry());
        findPreference("calls_scheduled_backups_to_keep").setSummary(PreferenceHelper.getStringPreference(getActivity(), "calls_scheduled_backups_to_keep"));
    }
}
