/*
 * Base settings screen shared by the backup apps: it inflates the subclass's preference resource,
 * then wires the dark-theme checkbox, the backup-folder picker and the language summary. A theme
 * change asks the hosting BackupRestorePreferencesActivity to refresh, and picking a folder opens
 * BackupFileHelper's dialog, whose callback updates the folder summary. Subclass preferences are
 * added at the end of onCreate, and subclass summaries are updated there and again on every
 * onResume.
 */
package com.mirazo.BackupRestoreCommon;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.text.TextUtils;

import com.mirazo.Common.IStringCallBack;
import com.mirazo.Common.PreferenceHelper;

public abstract class BackupRestorePreferencesFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before any findPreference call, since the keys looked up below come from this
        // resource.
        addPreferencesFromResource(getPreferencesLayoutId());

        // The casts and calls below assume the resource defines use_dark_theme and Backup Folder
        // and that the host activity is a BackupRestorePreferencesActivity.
        CheckBoxPreference darkTheme = (CheckBoxPreference) findPreference("use_dark_theme");
        darkTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                BackupRestorePreferencesActivity activity = (BackupRestorePreferencesActivity) getActivity();
                activity.refreshTheme();
                // Returning true lets the checkbox keep its new value.
                return true;
            }
        });

        final Preference preference = findPreference("Backup Folder");

        // The summary starts out showing the folder BackupFileHelper currently reports.
        String defaultSummary = getString(R.string.backup_folder_description, BackupFileHelper.Instance().getBackupFolder(getActivity()));
        preference.setSummary(defaultSummary);

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {

            @Override
            public boolean onPreferenceClick(Preference item)
            {

                boolean returnValue = false;
                if (item.getKey().equalsIgnoreCase("Backup Folder"))
                {

                    BackupFileHelper.Instance().showBackupFolderDialog(
                            getActivity(),
                            ((BackupRestorePreferencesActivity) getActivity()).createSelectFileActivityIntent(),
                            new IStringCallBack()
                            {

                                @Override
                                public void invoke(String data)
                                {
                                    // The dialog can report after the fragment has been detached,
                                    // and getString needs an attached activity, so the update is
                                    // skipped then.
                                    if (isAdded())
                                    {
                                        preference.setSummary(getString(R.string.backup_folder_description, data));
                                    }
                                }
                            });

                    returnValue = true;
                }
                return returnValue;
            }
        });

        addAdditionalPreferences();

        updateSummaries();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        String selectedLanguage = PreferenceHelper.getStringPreference(getActivity(), "selected_language_name");
        // An unset language name is shown as Default.
        if (TextUtils.isEmpty(selectedLanguage))
        {
            selectedLanguage = "Default";
        }
        Preference languagePreference = findPreference("language_preferences");
        languagePreference.setSummary(String.format(getString(R.string.change_app_language_summary), selectedLanguage));
        // Summaries are refreshed on every resume so values changed on other screens show up here.
        updateSummaries();
    }

    protected abstract void updateSummaries();

    protected abstract int getPreferencesLayoutId();

    protected abstract void addAdditionalPreferences();

}
