/*
 * Launcher screen that turns each button into one call-log operation. Backing up runs
 * CallLogsTaskRunner at once on a newly named file in the backup folder. Restoring and deleting
 * backups open the picker and deletion screens, deleting the call log waits for a Yes, and the
 * last button opens settings. Startup work happens only on a fresh creation: the permission
 * request, a message passed in the launching intent, and the resume prompt. That prompt depends on
 * the restore_started flag and on the last_restore_* preferences holding the file path, options
 * and record count.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.CustomActionBarActivity;
import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.io.File;

/**
 * The start: back up, restore, delete backups, delete the call log, settings. Opened from a
 * notification, it shows the notification's message; after a restore that did not finish, it
 * offers to resume it.
 */
public class MainActivity extends CustomActionBarActivity
{
    /**
     * These are requested together, in one prompt, the first time the screen is created.
     */
    private static final String[] Permissions = { Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        findViewById(R.id.main_backup).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                BackupFileHelper helper = BackupFileHelper.Instance();
                // A new file in the configured backup folder, named by the helper, becomes the
                // current backup file before the backup runs; the resume path does the same before
                // its restore.
                helper.setCurrentBackupFile(new BackupFile(helper.getBackupFolder(MainActivity.this), helper.getBackupFileName(MainActivity.this)));
                // 4: back up the call log
                new CallLogsTaskRunner().performAction(MainActivity.this, 4, false);
            }
        });

        findViewById(R.id.main_restore).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker learns which operation it serves from the FileOperation extra.
                startActivity(new Intent(MainActivity.this, CallLogsSelectFileActivity.class).putExtra("FileOperation", 2));
            }
        });

        findViewById(R.id.main_delete_backups).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(MainActivity.this, CallLogsDeleteFilesActivity.class));
            }
        });

        findViewById(R.id.main_delete_call_log).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The destructive action is tied to Yes only; No has no listener, so it just
                // closes the dialog.
                AlertDialogHelper.DisplayMessage(MainActivity.this, getString(R.string.delete_call_log_confirm), R.string.button_yes,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // 5: delete every record of the call log
                                new CallLogsTaskRunner().performAction(MainActivity.this, 5, false);
                            }
                        }, R.string.button_no, null);
            }
        });

        findViewById(R.id.main_settings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(MainActivity.this, CallLogsPreferencesActivity.class));
            }
        });

        // A saved state means the screen is being recreated, for example by rotation or by the
        // theme change in onResume, so the prompts and messages are not repeated.
        if (savedInstanceState == null)
        {
            ActivityCompat.requestPermissions(this, Permissions, 0);

            // A notification opens this screen with its text in MessageToDisplay; a null or empty
            // extra shows nothing.
            String message = getIntent().getStringExtra("MessageToDisplay");
            if (!TextUtils.isEmpty(message))
            {
                AlertDialogHelper.DisplayMessage(this, message);
            }

            // When restore_started is set, the previous restore is treated as unfinished and the
            // user is asked whether to resume it.
            if (PreferenceHelper.getBooleanPreference(this, "restore_started"))
            {
                askToResumeRestore();
            }
        }
    }

    /**
     * Settings may have changed the theme since this screen was created.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        int themeId = PreferenceHelper.getBooleanPreference(this, "use_dark_theme") ? R.style.BackupRestoreAppThemeDark : R.style.BackupRestoreAppThemeLight;
        // The screen is recreated only on a mismatch: the new screen resumes with the matching
        // theme, so it does not recreate itself again.
        if (themeId != getThemeId())
        {
            recreateActivity();
        }
    }

    /**
     * A restore that stopped midway left its file and progress behind. Yes restores the rest of
     * the file, skipping the records already restored; No forgets it.
     */
    private void askToResumeRestore()
    {
        // The stored name is a full path; below it is split into the folder and the file name of
        // the backup file.
        final String fileName = PreferenceHelper.getStringPreference(this, "last_restore_filename");
        AlertDialogHelper.DisplayMessage(this, getString(R.string.resume_restore, fileName), R.string.button_yes,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        File file = new File(fileName);
                        BackupFileHelper.Instance().setCurrentBackupFile(new BackupFile(file.getParent(), file.getName()));
                        CallLogsTaskRunner taskRunner = new CallLogsTaskRunner();
                        // The resumed run reuses the options of the stopped one and skips the
                        // records it had restored: with a count of 120, the first 120 records of
                        // the file are skipped, and an unset count reads as 0, so nothing is
                        // skipped.
                        taskRunner.setCheckDuplicatesDuringRestore(PreferenceHelper.getBooleanPreference(MainActivity.this, "last_restore_check_duplicates"));
                        taskRunner.setMinimumDateForRestore(PreferenceHelper.getLongPreference(MainActivity.this, "last_restore_minimum_date"));
                        taskRunner.setRecordsToSkipForRestore(PreferenceHelper.getIntPreference(MainActivity.this, "last_restore_record_count"));
                        // 2: restore the call log
                        taskRunner.performAction(MainActivity.this, 2, false);
                    }
                }, R.string.button_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the flag stops the prompt at the next start; the last_restore_*
                        // values remain but are read only while the flag is set.
                        PreferenceHelper.setBooleanPreference(MainActivity.this, "restore_started", false);
                    }
                });
    }
}
