package com.mirazo.Common;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a long operation runs. The lock is held at most once, however often
 * it is acquired.
 */
public class WakeLocker
{
    private static PowerManager.WakeLock mWakeLock;

    public static synchronized void acquireLock(Context context)
    {
        if (mWakeLock == null)
        {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackupRestore:WakeLock");
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld())
        {
            mWakeLock.acquire();
        }
    }

    public static synchronized void releaseLock()
    {
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }
}
