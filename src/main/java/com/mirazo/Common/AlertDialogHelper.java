/*
 * Builds and shows platform AlertDialogs for a message alone, for a message with two labelled
 * buttons, or for a message with a check box. For the check box version, createListener wraps each
 * caller listener in a platform listener that reads the box when the button is pressed, so the
 * caller gets the state the user left it in.
 */
package com.mirazo.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

/**
 * Message dialogs. A null listener leaves its button to just close the dialog.
 */
public class AlertDialogHelper
{
    /**
     * A button listener that is also told whether the dialog's check box was ticked when the
     * button was pressed.
     */
    public interface CheckboxDialogOnClickListener
    {
        void onClick(DialogInterface dialog, int which, boolean checkBoxChecked);
    }

    public static void DisplayMessage(Activity activity, String message)
    {
        // A single OK button with no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void DisplayMessage(Activity activity, String message, int positiveTextId, DialogInterface.OnClickListener positiveListener,
            int negativeTextId, DialogInterface.OnClickListener negativeListener)
    {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positiveTextId, positiveListener)
                .setNegativeButton(negativeTextId, negativeListener)
                .show();
    }

    /**
     * Shows the message above a check box; each listener is told whether the box was ticked.
     */
    public static void DisplayMessageWithCheckBox(Activity activity, String message, int positiveTextId,
            final CheckboxDialogOnClickListener positiveListener, int negativeTextId, final CheckboxDialogOnClickListener negativeListener,
            int checkBoxTextId, boolean checked)
    {
        // Each dialog gets a new check box, which starts in the given state and is the dialog's
        // only content view.
        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(checkBoxTextId);
        checkBox.setChecked(checked);

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(checkBox)
                .setPositiveButton(positiveTextId, createListener(positiveListener, checkBox))
                .setNegativeButton(negativeTextId, createListener(negativeListener, checkBox))
                .show();
    }

    private static DialogInterface.OnClickListener createListener(final CheckboxDialogOnClickListener listener, final CheckBox checkBox)
    {
        // A missing listener stays null, so that button only closes the dialog instead of calling
        // a null listener.
        if (listener == null)
        {
            return null;
        }
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The box is read at click time, not when the dialog was built.
                listener.onClick(dialog, which, checkBox.isChecked());
            }
        };
    }
}
