package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;

import com.mirazo.Common.NonDismissingAlertDialog;

/**
 * A progress dialog whose Cancel button only asks the operation to stop; the operation closes it
 * with dismissManually when it ends.
 */
public class NonDismissingProgressDialog extends ProgressDialog
{
    private final SparseArray<OnClickListener> mListeners = new SparseArray<OnClickListener>();

    public NonDismissingProgressDialog(Context context)
    {
        super(context);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener)
    {
        super.setButton(whichButton, text, (OnClickListener) null);
        mListeners.put(whichButton, listener);
    }

    @Override
    public void show()
    {
        super.show();
        NonDismissingAlertDialog.keepOpenOnClick(this, mListeners);
    }

    public void dismissManually()
    {
        dismiss();
    }
}
