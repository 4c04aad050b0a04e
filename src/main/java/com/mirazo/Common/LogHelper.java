package com.mirazo.Common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedList;

/**
 * Logs to android.util.Log and keeps the most recent lines, so the user can send them from a
 * failure dialog.
 */
public class LogHelper
{
    private static final String Tag = "BackupRestore";
    private static final int MaxLinesKept = 500;
    private static final LinkedList<String> mRecentLines = new LinkedList<String>();

    private static synchronized void keep(String level, String message, Throwable throwable)
    {
        mRecentLines.add(level + ": " + message + (throwable != null ? " " + Log.getStackTraceString(throwable) : ""));
        if (mRecentLines.size() > MaxLinesKept)
        {
            mRecentLines.removeFirst();
        }
    }

    public static void logDebug(String message)
    {
        logDebug(message, null);
    }

    public static void logDebug(String message, Throwable throwable)
    {
        Log.d(Tag, String.valueOf(message), throwable);
        keep("D", message, throwable);
    }

    public static void logInfo(String message)
    {
        Log.i(Tag, String.valueOf(message));
        keep("I", message, null);
    }

    public static void logError(String message)
    {
        logError(message, null);
    }

    public static void logError(String message, Throwable throwable)
    {
        Log.e(Tag, String.valueOf(message), throwable);
        keep("E", message, throwable);
    }

    /**
     * Whether debug logging is on for this app's tag; add-ons are told so they log alike.
     */
    public static Boolean getLoggingEnabled()
    {
        return Log.isLoggable(Tag, Log.DEBUG);
    }

    /**
     * Shares the kept lines as plain text through the app the user picks.
     */
    public static void sendLogs(Activity activity)
    {
        StringBuilder text = new StringBuilder();
        synchronized (LogHelper.class)
        {
            for (String line : mRecentLines)
            {
                text.append(line).append('\n');
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " log");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
