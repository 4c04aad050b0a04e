/*
 * Runs a scheduled backup on a background thread when the service is started, then reports the
 * outcome in a notification. onStart reads an optional backup type from the intent and hands it to
 * a BackupTask, whose doInBackground calls processBackup. processBackup picks the target file name
 * by type, has the subclass's BackupProcessor write it, prunes backups older than a preference-set
 * number of days, and builds a short and a detailed message. Subclasses supply the processor and
 * that preference key, and may override createPendingIntent and performExtraProcessingAfterBackup.
 * On success or failure, processBackup ends by calling stopSelf and WakeLocker.releaseLock.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.mirazo.Common.LogHelper;
import com.mirazo.Common.NotificationHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.WakeLocker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class AlarmProcessorServiceBase extends Service
{
    
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access the service directly.
     */
    public class LocalBinder extends Binder
    {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        AlarmProcessorServiceBase getService()
        {
            return AlarmProcessorServiceBase.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        LogHelper.logDebug("onStart Called");
        
        super.onStart(intent, startId);
        
        // Stays 0 when the intent is null or lacks the extra, which sends processBackup to its
        // default case.
        int backupType = 0;
        if (intent != null && intent.hasExtra("com.mirazo.SMSBackupRestoreBase.backup_type"))
        {
            backupType = intent.getIntExtra("com.mirazo.SMSBackupRestoreBase.backup_type", 0);
        }
        // The backup runs on an AsyncTask worker so the thread that calls onStart is not blocked
        // while files are written.
        new BackupTask(backupType).execute();
    }
    
    private class BackupTask extends AsyncTask<Object, Object, Object>
    {
        private int mBackupType;
        
        public BackupTask(int backupType)
        {
            mBackupType = backupType;
        }
        
        @Override
        protected Object doInBackground(Object... params)
        {
            processBackup(mBackupType);
            return null;
        }
    }
    
    /**
     * processBackup puts the message into whatever intent this returns and hands that intent to
     * the notification.
     */
    protected Intent createPendingIntent()
    {
        return null;
    }
    
    /**
     * Text appended to both messages after the backup; with the default empty string the short
     * message still gains a trailing ". ".
     */
    protected String performExtraProcessingAfterBackup()
    {
        return "";
    }
    
    private void processBackup(int backupType)
    {
        try
        {
            LogHelper.logDebug("before createBackup");
            // The flag is cleared only after createBackup returns normally; if it throws, the
            // catch path leaves it true.
            PreferenceHelper.setBooleanPreference(AlarmProcessorServiceBase.this, "Scheduled Backup Started", true);
            OperationResult result;
            // Type 1 uses a new file name, type 2 an archive name with the fourth argument true,
            // and any other value the plain backup file name through the five-argument overload.
            switch (backupType)
            {
                // new file for each backup
                case 1:
                    result =
                            getBackupProcessor().createBackup(AlarmProcessorServiceBase.this,
                                    new BackupFile(BackupFileHelper.Instance().getBackupFolder(AlarmProcessorServiceBase.this), BackupFileHelper
                                            .Instance().getBackupNewFileName(AlarmProcessorServiceBase.this)), false, false, null, null);
                    break;
                // archive file for each backup
                case 2:
                    result =
                            getBackupProcessor().createBackup(AlarmProcessorServiceBase.this,
                                    new BackupFile(BackupFileHelper.Instance().getBackupFolder(AlarmProcessorServiceBase.this), BackupFileHelper
                                            .Instance().getBackupArchiveFileName(AlarmProcessorServiceBase.this)), false, true, null, null);
                    break;
                default:
                    result =
                            getBackupProcessor()
                                    .createBackup(AlarmProcessorServiceBase.this,
                                            new BackupFile(BackupFileHelper.Instance().getBackupFolder(AlarmProcessorServiceBase.this), BackupFileHelper
                                                    .Instance().getBackupFileName(AlarmProcessorServiceBase.this)), false, null, null);
                    break;
            }
            
            PreferenceHelper.setBooleanPreference(AlarmProcessorServiceBase.this, "Scheduled Backup Started", false);
            LogHelper.logDebug("after saveXml");
            int filesDeleted = 0;
            
            String backupsToKeep = PreferenceHelper.getStringPreference(AlarmProcessorServiceBase.this, getScheduledBackupsToKeepPreferenceKey());
            // An empty preference counts as 0, which skips pruning; a non-numeric value makes
            // parseInt throw into the catch block after the backup has already been written.
            if (backupsToKeep.length() == 0)
            {
                backupsToKeep = "0";
            }
            Integer numberOfDaysToKeep = Integer.parseInt(backupsToKeep);
            if (numberOfDaysToKeep > 0)
            {
                Calendar calendar = new GregorianCalendar();
                // For example a value of 7 moves today back 7 days, and deleteOldFiles receives
                // that instant in milliseconds as the cutoff.
                calendar.add(Calendar.DAY_OF_MONTH, -numberOfDaysToKeep);
                filesDeleted = BackupFileHelper.Instance().deleteOldFiles(calendar.getTimeInMillis(), AlarmProcessorServiceBase.this);
            }
            
            String detailedMessageText = result.getMessage();
            String shortMessageText = detailedMessageText;
            
            // The counts are formatted in only when the processor returns no message; otherwise
            // its message is used as-is for both texts.
            if (shortMessageText == null || shortMessageText.length() == 0)
            {
                shortMessageText =
                        String.format(getString(R.string.backup_complete_notification_message), result.getSuccessful(), result.getFailed(),
                                result.getTotal(), filesDeleted);
                
                detailedMessageText =
                        String.format(getString(R.string.operation_completed), getString(R.string.backup))
                                + "\n"
                                + String.format(getString(R.string.operation_completion_details), result.getSuccessful(), result.getFailed(),
                                        result.getTotal(), filesDeleted);
            }
            
            String extraMessage = performExtraProcessingAfterBackup();
            shortMessageText += ". " + extraMessage;
            detailedMessageText += "\n" + extraMessage;
            
            // The detailed text travels in the MessageToDisplay extra, while the notification
            // shows the short text and is skipped when Disable Notifications is set.
            Intent intentToSend = createPendingIntent();
            intentToSend.putExtra("MessageToDisplay", detailedMessageText);
            if (!PreferenceHelper.getBooleanPreference(AlarmProcessorServiceBase.this, "Disable Notifications"))
            {
                NotificationHelper.showNotification(AlarmProcessorServiceBase.this, intentToSend, R.drawable.notification, shortMessageText, false);
            }
            
            LogHelper.logDebug("end of processBackup");
            
        }
        catch (Exception e)
        {
            LogHelper.logDebug(e.getMessage());
            String exceptionMessage = String.format(getString(R.string.backup_failed_error), e.getMessage());
            
            Intent intentToSend = createPendingIntent();
            intentToSend.putExtra("MessageToDisplay", exceptionMessage);
            // Unlike the success path, the error notification is shown even when notifications are
            // disabled.
            NotificationHelper.showNotification(AlarmProcessorServiceBase.this, intentToSend, android.R.drawable.stat_notify_error, exceptionMessage,
                    false);
        }
        finally
        {
            // Runs in finally, so the service stops and the lock is released whether the backup
            // succeeded or threw.
            stopSelf();
            
            WakeLocker.releaseLock();
        }
    }
    
    protected abstract BackupProcessor getBackupProcessor();
    
    /**
     * Key of a string preference that holds how many days of backups to keep.
     */
    protected abstract String getScheduledBackupsToKeepPreferenceKey();
}
