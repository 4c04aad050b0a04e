package com.mirazo.CallLogBackupRestoreBase;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.BackupRestorePreferencesFragment;
import com.mirazo.Common.PreferenceHelper;

public class CallLogsPreferencesFragment extends BackupRestorePreferencesFragment
{
    @Override
    protected int getPreferencesLayoutId()
    {
        return R.xml.preferences;
    }

    /**
     * An archive file name is stored as a valid ".xml" file name.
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
                return false;
            }
        });
    }

    @Override
    protected void updateSummaries()
    {
        findPreference("Archive Filename").setSummary(BackupFileHelper.Instance().getBackupArchiveFileName(getActivity()));
        findPreference("Filename Date Format").setSummary(PreferenceHelper.getStringPreference(getActivity(), "Filename Date Format"));
        findPreference("calls_scheduled_backups_to_keep").setSummary(PreferenceHelper.getStringPreference(getActivity(), "calls_scheduled_backups_to_keep"));
    }
}
