/*
 * Activity base that applies the light or dark app theme from the use_dark_theme preference before
 * creation, keeps the id of the last theme set, and can restart itself so a theme change takes
 * effect. On devices whose brand is LGE, the hardware Menu key is swallowed on key down and opens
 * the options menu on key up.
 */
package com.mirazo.BackupRestoreCommon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

public class CustomActionBarActivity extends ActionBarActivity
{
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(android.os.Build.BRAND)))
        {
            return true; // always eat it!
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(android.os.Build.BRAND)))
        {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private int mThemeId;

    @Override
    public void setTheme(int resid)
    {
        super.setTheme(resid);
        // Kept for getThemeId, since the theme chosen in onCreate is not otherwise stored here.
        mThemeId = resid;
    }

    protected int getThemeId()
    {
        return mThemeId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate so it applies to the views created there.
        if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme"))
        {
            setTheme(R.style.BackupRestoreAppThemeDark);
        }
        else
        {
            setTheme(R.style.BackupRestoreAppThemeLight);
        }

        super.onCreate(savedInstanceState);
    }
    
    @SuppressLint("NewApi")
    protected void recreateActivity()
    {
        // Below Honeycomb there is no recreate(), so the activity finishes and starts a fresh
        // instance of its own class.
        if (SdkHelper.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            recreate();
        }
        else
        {
            finish();
            Intent intent = new Intent(CustomActionBarActivity.this, this.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
