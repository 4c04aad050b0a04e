package com.mirazo.BackupRestoreCommon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Hosts the preferences fragment and hands the folder browser's result to the backup folder
 * dialog.
 */
public abstract class BackupRestorePreferencesActivity extends CustomActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, createPreferencesFragment()).commit();
        }
    }

    /**
     * Recreates the screen in the theme just chosen. It is posted because the preference stores
     * its new value only after its change listener returns.
     */
    public void refreshTheme()
    {
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                recreateActivity();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        BackupFileHelper.Instance().processActivityResult(this, requestCode, resultCode, data, createSelectFileActivityIntent());
    }

    protected abstract Fragment createPreferencesFragment();

    public abstract Intent createSelectFileActivityIntent();
}
