package com.mirazo.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * An AlertDialog whose buttons run their listeners but leave it open, so input can be checked
 * first. The caller closes it with dismissManually.
 */
public class NonDismissingAlertDialog extends AlertDialog
{
    private final SparseArray<OnClickListener> mListeners = new SparseArray<OnClickListener>();

    protected NonDismissingAlertDialog(Context context)
    {
        super(context);
    }

    public static NonDismissingAlertDialog createDialog(Activity activity)
    {
        return new NonDismissingAlertDialog(activity);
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
        keepOpenOnClick(this, mListeners);
    }

    /**
     * Replaces the closing click handler of each shown button with its listener alone.
     */
    public static void keepOpenOnClick(final AlertDialog dialog, SparseArray<OnClickListener> listeners)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            final int whichButton = listeners.keyAt(i);
            final OnClickListener listener = listeners.valueAt(i);
            dialog.getButton(whichButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (listener != null)
                    {
                        listener.onClick(dialog, whichButton);
                    }
                }
            });
        }
    }

    public void dismissManually()
    {
        dismiss();
    }
}
