/*
 * Runs one backup, restore, delete or conversation operation on a worker thread behind a progress
 * dialog, then shows the outcome in an alert on the thread that started it. performAction builds
 * the progress dialog for the operation code and starts a thread on this object. run calls the
 * subclass's processors, fills the result fields and posts message 0 to the shared handler. The
 * handler also relays progress text from the processors and, when the close button is pressed,
 * runs the follow-up step for the operation. Subclasses supply the processors, the help intent and
 * the steps to run before and after a restore.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.IStringCallBack;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;

import java.io.File;

public abstract class TaskRunner implements Runnable {

	private Activity mContextActivity;
	private int mFileOperation;
	private boolean mCheckDuplicatesDuringRestore;
	private ContactNumbers mContactNumbers;
	/**
	 * Both start at -1 and are passed unchanged to loadXml for operation 2 unless a setter changes
	 * them first; operation 7 uses the date but always passes 0 records to skip.
	 */
	private long mMinimumDateForRestore = -1;
	private int mRecordsToSkipForRestore = -1;
	private NonDismissingProgressDialog mProgressDialog;
	private Handler mHandler;
	/**
	 * Written by run on the worker thread and read by the handler only after message 0 arrives, so
	 * their values describe the run that just ended.
	 */
	private boolean mSuccess, mShowSendLogButton, mCloseActivityWhenDone, mShowBackupFolderSettingsButton;
    private Intent mSettingsButtonIntent;
    private String mSettingsButtonText;
	/**
	 * Rebuilt at the start of every run so that no title, message or counts carry over from an
	 * earlier operation.
	 */
	private ResultForDialog mResultForDialog;
    
    /**
     * A non-null Result makes the success dialog show the successful, failed and total counts
     * view; otherwise Message is shown as plain text.
     */
    private class ResultForDialog {
    	public String Title;
    	public String Message;
    	public OperationResult Result;
    }
    
    /**
     * Optional; when set, it is refreshed after operations 4 and 8 close, and it is left null
     * unless an overload or caller supplies it.
     */
    private IRefreshView mViewRefresher;
 
    /**
     * Creates the handler once and reuses it on later calls; it reads mContextActivity when each
     * message arrives, so it uses the activity from the latest performAction.
     */
    private void createHandler() {
		if (mHandler == null)
		{
	    	// The no-argument Handler binds to the looper of the thread calling performAction,
	    	// which is where the dialogs must be created, while run posts to it from its worker
	    	// thread.
	    	mHandler = new Handler()
	    	{
	    		public void handleMessage(Message msg) {
	    	    	
	    			// Drops every message once the activity is finishing, so no dialog is shown on
	    			// a closing window.
	    			if (!mContextActivity.isFinishing())
	    			{
	    		    	// What 0 is the final message sent at the end of run; any other value is a
	    		    	// progress update from a processor.
	    		    	if (msg.what == 0)
	    		    	{
	    		    		if (mSuccess)
	    		    		{
	    		    			AlertDialog.Builder builder = 
	    		    				new AlertDialog.Builder(mContextActivity)
	    	                    	.setIcon(R.drawable.ic_home)
	    	                    	.setTitle(mResultForDialog.Title)
	    	                    	.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											
											// Close chooses the follow-up by operation: 4 warns
											// about internal storage and refreshes, 2 may offer to
											// change the backup folder, and the rest refresh only
											// for 8 and finish the activity if asked.
											if (mFileOperation == 4)
											{
												warnAboutInternalStorageCard();
												
												if (mViewRefresher != null)
												{
													mViewRefresher.refreshView();
												}
											}
											else if (mFileOperation == 2)
							    			{
							    				askForChangingBackupFolder();
							    			}
											else
											{
												if ((mFileOperation == 8) && (mViewRefresher != null))
												{
													mViewRefresher.refreshView();
												}
								    			if (mCloseActivityWhenDone)
								    			{
								    				mContextActivity.finish();
								    			}
											}
											// Cleared only when the user closes the dialog,
											// because the branching above still needs the
											// operation code until then.
											mFileOperation = 0;
										}
        		    	            });
	    		    			
	    		    			if (mResultForDialog.Result != null)
	    		    			{
	    		    		        LayoutInflater factory = LayoutInflater.from(mContextActivity);
	    		    		        View resultView = factory.inflate(R.layout.operation_result_dialog, null);
	    		    		        
	    		    		        TextView txtSuccessful = ((TextView)resultView.findViewById(R.id.operation_result_dialog_successful_textview));
	    		    		        txtSuccessful.setText(mResultForDialog.Result.getSuccessful().toString());
	    		    		        
	    		    		        TextView txtFailed = ((TextView)resultView.findViewById(R.id.operation_result_dialog_failed_textview));
	    		    		        txtFailed.setText(mResultForDialog.Result.getFailed().toString());
	    		    	
	    		    		        TextView txtTotal = ((TextView)resultView.findViewById(R.id.operation_result_dialog_total_textview));
	    		    		        txtTotal.setText(mResultForDialog.Result.getTotal().toString());

	    		    		        builder.setView(resultView);
	    		    		        
	    			                // With the dark theme off, the inflated view gets the light
	    			                // background so its text stays readable inside the dialog.
	    			                if (!PreferenceHelper.getBooleanPreference(mContextActivity, "use_dark_theme"))
					                {
					        	        resultView.setBackgroundColor(mContextActivity.getResources().getColor(android.R.color.background_light));
					                }
	    		    			}
	    		    			else
	    		    			{
		    			    		builder.setMessage(mResultForDialog.Message);
	    		    			}
	    		    			
	    		    			builder.create().show();
	    		    		}	    		    		
	    		    		else
	    		    		{	
    		    				// The failure dialog has an OK button that does nothing and one
    		    				// negative button chosen from the flags that run set in its catch
    		    				// blocks.
    		    				AlertDialog.Builder dialogBuilder = 
	    		    				new AlertDialog.Builder(mContextActivity)
	    	                    	.setIcon(R.drawable.ic_home)
	    	                    	.setTitle(mResultForDialog.Title)
	    	                    	.setMessage(mResultForDialog.Message)
	    	                    	.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	    	
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
	    		    		            }
	    		    		        });

	    		    				// Priority order: the folder button for an external card
	    		    				// error, then a settings button if the exception carried an
	    		    				// intent, and otherwise the help button.
	    		    				if (mShowBackupFolderSettingsButton)
	  		    					{
	    		    					dialogBuilder
	    	                        	.setNegativeButton(R.string.change_backup_folder, new DialogInterface.OnClickListener() {
	    	    		            	    
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											BackupFileHelper.Instance().showBackupFolderDialog(mContextActivity, null, new IStringCallBack() {

												@Override
												public void invoke(String value) {
													//Do nothing on selection
												}});
		    		    				}
	    		    		        });
	  		    					}	
	    		    				else if (mSettingsButtonIntent != null)
	    		    				{
		    		    				dialogBuilder
			                     	    	.setNegativeButton(mSettingsButtonText, new DialogInterface.OnClickListener() {
									 	    	    		            	    
												@Override
												public void onClick(DialogInterface dialog, int whichButton) {
													try
													{
														mContextActivity.startActivity(mSettingsButtonIntent);
													}
													catch (Exception ex)
													{
														LogHelper.logError("Could not start " + mSettingsButtonText + " activity", ex);		
													}
				    		    				}
			    		    		        });	    		    					
	    		    				}
	    		    				else
	    		    				{
	    		    					dialogBuilder
	    	                        	.setNegativeButton(R.string.button_help, new DialogInterface.OnClickListener() {
	    	    		            	    
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
		    		    					openHelp(mContextActivity);
		    		    				}
	    		    		        });
	    		    					
	    		    					// The send-log button can appear only in the help branch,
	    		    					// and a BackupRestoreException can turn it off through
	    		    					// allowSendLogs.
	    		    					if (mShowSendLogButton)
	    		    					{
		    		    					dialogBuilder
		    	                        	.setNeutralButton(R.string.send_log, new DialogInterface.OnClickListener() {
		    	    		            	    
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												LogHelper.sendLogs(mContextActivity);
		    		    					}
		    		    		        });
	    		    					}
	    		    				}
	    		    				
    							   dialogBuilder.create().show();
    	    		    		   	    		    
	    		    			// On failure the code is cleared as soon as the dialog is shown,
	    		    			// since OK has no follow-up that needs it.
	    		    			mFileOperation = 0;
	    		    		}
	    		    		
	    		    		// Runs after both the success and the failure dialog: a 100 ms
	    		    		// vibration, skipped when the preference disables it or the ringer is
	    		    		// silent.
	    		    		if (!PreferenceHelper.getBooleanPreference(mContextActivity, "Disable Vibration"))
			    			{
			    				AudioManager audio = (AudioManager) mContextActivity.getSystemService(Context.AUDIO_SERVICE);
			    				if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
			    				{
				    				Vibrator v = (Vibrator) mContextActivity.getSystemService(Context.VIBRATOR_SERVICE);
				    				v.vibrate(100);
			    				}
			    			}
	    		    	}
	    		    	else if (msg.what == Common.MessageHasBundle)
	    		    	{
	    		    		// Processors can send the text in a bundle under the what code
	    		    		// Common.MessageHasBundle; Common.getStringFromMessage pulls it out.
	    		    		mProgressDialog.setMessage(Common.getStringFromMessage(msg));
	    		    	}
	    		    	else
	    		    	{
	    		    		// Any other what code is treated as a string resource id and shown as
	    		    		// the progress text.
	    		    		mProgressDialog.setMessage(mContextActivity.getString(msg.what));
	    		    	}
	    			}
	    		}
	    	};
		}
    }
    

    
    /**
     * Must be called on the thread that should show the dialogs. The handler is created before the
     * fields are set, and the thread starts last so that run sees every field already assigned.
     */
    public void performAction(Activity contextActivity, int fileOperation, boolean closeActivityWhenDone){

		createHandler();
    	
    	mContextActivity = contextActivity;

    	mFileOperation = fileOperation;
		mCloseActivityWhenDone = closeActivityWhenDone;

    	String progressMessage = "";
    	
	    // A new progress dialog is made per call; operations 2, 4, 7 and 8 switch it to a
	    // horizontal bar, while 5 and 6 keep the default style.
	    mProgressDialog = new NonDismissingProgressDialog(mContextActivity);
	    	
	    switch (mFileOperation)
	    {
	    	case 2:
	    		progressMessage = mContextActivity.getString(R.string.restoring);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Only a restore (operation 2) gets a cancel button; it asks the restore processor
                // to stop, and the result later reports cancelled, giving the cancelled title.
                mProgressDialog.setButton(mContextActivity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
        				getRestoreProcessor().cancelRestore();

        				// The button is relabelled and disabled so it cannot be tapped again while
        				// the restore finishes its current work.
        				Button button = mProgressDialog.getButton(whichButton);
        				button.setText(R.string.cancelling);
        				button.setEnabled(false);
                    }
                });
	    		
	    		break;

	    	case 4:
	    		progressMessage = mContextActivity.getString(R.string.backing);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    		break;

	    	case 6:
	    		progressMessage = mContextActivity.getString(R.string.deleting_files);
	    		break;

			case 5:
				progressMessage = mContextActivity.getString(R.string.deleting_records);
	    	    break;

			case 7:
				progressMessage = mContextActivity.getString(R.string.restoring_conversation);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	    break;

			case 8:
				progressMessage = mContextActivity.getString(R.string.removing_conversation);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	    break;
	    }		    
	    
	    mProgressDialog.setMessage(progressMessage);
	    mProgressDialog.setIcon(R.drawable.ic_home);
	    // Not cancelable, so the back key cannot close the dialog while the worker thread still
	    // updates it.
	    mProgressDialog.setCancelable(false);
	    mProgressDialog.show();


	    Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Same as the base overload, but also stores a view to refresh after operations 4 and 8.
     */
    public void performAction(Activity contextActivity, int fileOperation, boolean closeActivityWhenDone, IRefreshView viewRefresher){
    	mViewRefresher = viewRefresher;
    	performAction(contextActivity, fileOperation, closeActivityWhenDone);
    }
    
    /**
     * Stores the contact numbers that operations 7 and 8 need before starting; without them those
     * cases would call getCount on null.
     */
    public void performAction(Activity contextActivity, int fileOperation, ContactNumbers contactNumbers, boolean checkDuplicatesDuringRestore, boolean closeActivityWhenDone, IRefreshView viewRefresher){

    	mContactNumbers = contactNumbers;
    	mCheckDuplicatesDuringRestore = checkDuplicatesDuringRestore;
    	mViewRefresher = viewRefresher;
    	performAction(contextActivity, fileOperation, closeActivityWhenDone);
    }
	    
	@Override
	public void run() {
		String operationName = "";
		// Every flag is reset at the start so that the buttons from an earlier failure do not
		// reappear after this run.
		mSuccess = true;
		mShowSendLogButton = true;
		mShowBackupFolderSettingsButton = false;
		mSettingsButtonIntent = null;
		mSettingsButtonText = null;
		OperationResult result = null;
		mResultForDialog = new ResultForDialog();

		try
		{
			switch (mFileOperation)
			{
			case 2:

				// A CustomException thrown here is caught below and reported as a failed restore
				// before any file is read.
				performActionsBeforeRestore(mContextActivity);
				
				operationName = mContextActivity.getString(R.string.restore);

				result = getRestoreProcessor().loadXml(mContextActivity, BackupFileHelper.Instance().getCurrentBackupFile(), 
						mCheckDuplicatesDuringRestore, mProgressDialog, mHandler, null, 0, mMinimumDateForRestore, mRecordsToSkipForRestore);
				
				break;
			
			case 4:
	        	
				operationName = mContextActivity.getString(R.string.backup);
				
				result = getBackupProcessor().createBackup(mContextActivity, 
							BackupFileHelper.Instance().getCurrentBackupFile(), true, mProgressDialog, mHandler);
				
				break;

			case 5:

				operationName = mContextActivity.getString(R.string.delete);

				// Returns nothing, so result stays null and the dialog shows only the plain
				// succeeded message.
				getBackupProcessor().deleteAllRecords(mContextActivity);
				
				break;

			case 7:

				performActionsBeforeRestore(mContextActivity);
				
				operationName = mContextActivity.getString(R.string.restore_conversation);

				// Restricts the restore to the given contacts and passes 0 records to skip, unlike
				// operation 2.
				result = getRestoreProcessor().loadXml(mContextActivity, BackupFileHelper.Instance().getCurrentBackupFile(),
						mCheckDuplicatesDuringRestore, mProgressDialog, mHandler, mContactNumbers, mContactNumbers.getCount(),
						mMinimumDateForRestore, 0);
				
				break;

			case 6:

				operationName = mContextActivity.getString(R.string.delete_backups);

				result = BackupFileHelper.Instance().deleteFiles(mContextActivity, BackupFileHelper.Instance().getSelectedFiles());

				break;

			case 8:

				operationName = mContextActivity.getString(R.string.remove_conversation);

				result = getBackupProcessor().removeConversation(mContextActivity, 
						BackupFileHelper.Instance().getCurrentBackupFile(),
						mContactNumbers, mContactNumbers.getCount(), mProgressDialog, mHandler);
				
				break;
			}
			
        	// A result with its own message shows that text under the app name; an empty message
        	// gives a cancelled or completed title and the counts view instead.
        	if (result != null)
        	{
		    	mResultForDialog.Message = result.getMessage();
        		if (TextUtils.isEmpty(mResultForDialog.Message))
        		{
        			if (result.getCancelled())
        			{
            			mResultForDialog.Title = String.format(mContextActivity.getString(R.string.operation_cancelled), operationName);        				
        			}
        			else
        			{
            			mResultForDialog.Title = String.format(mContextActivity.getString(R.string.operation_completed), operationName);        				
        			}
        			
        			mResultForDialog.Result = result;
        		}
        		else
        		{
        			mResultForDialog.Title = mContextActivity.getString(R.string.app_name);
        		}
	    	}
        	else
        	{
            	// Reached for operation 5 or any code not in the switch: no counts, just a
            	// succeeded message with the title left unset.
            	mResultForDialog.Message = String.format(mContextActivity.getString(R.string.operation_succeeded), operationName);
        	}
		}
		catch (ExternalSDCardException ex)
		{		        			
	    	// Each catch fills the title and message and sets mSuccess false so that the handler
	    	// builds the failure dialog.
	    	LogHelper.logDebug(ex.getMessage());

			mResultForDialog.Title = String.format(mContextActivity.getString(R.string.operation_failed), operationName);
	    	mResultForDialog.Message = ex.getMessage();
	    	mSuccess = false;
	    	
	    	mShowSendLogButton = false;
	    	// A storage card failure hides send-log and offers the backup folder picker instead.
	    	mShowBackupFolderSettingsButton = true;
		}
		catch (BackupRestoreException ex)
		{		        			
	    	LogHelper.logDebug(ex.getMessage());

			mResultForDialog.Title = String.format(mContextActivity.getString(R.string.operation_failed), operationName);
	    	mResultForDialog.Message = ex.getMessage();
	    	mSuccess = false;
	    	
	    	mShowSendLogButton = ex.allowSendLogs();
	    	
	    	// The exception may carry an intent and label for a settings screen; a null intent
	    	// leaves the help button in place.
	    	mSettingsButtonIntent = ex.SettingsIntent;
	    	mSettingsButtonText = ex.SettingsName;
		}
	    catch (CustomException ex)
		{		        			
	    	LogHelper.logDebug(ex.getMessage());
	    	
			mResultForDialog.Title = String.format(mContextActivity.getString(R.string.operation_failed), operationName);
	    	mResultForDialog.Message = ex.getMessage();
	    	mSuccess = false;			
		}
		finally
		{
			try
			{
				// Dismissed inside its own try so that a failure to close the dialog cannot stop
				// the final message below.
				if ((mProgressDialog != null) && mProgressDialog.isShowing())
				{		
					mProgressDialog.dismissManually();
				}
			}
			catch (Exception ex)
			{
				LogHelper.logError("Could not dismiss ProgressDialog", ex);					
			}
		}  
		// Posted after the dialog is dismissed; the handler builds the result alert from the
		// fields set above.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * After a successful restore, offers to make the restore file's folder the default backup
	 * folder. Every path and each button ends by calling performActionsAfterRestore.
	 */
	private void askForChangingBackupFolder()
	{
		final String restoreFolder = BackupFileHelper.Instance().getCurrentBackupFile().getFolder(); 
		// The prompt is skipped when the user turned it off, when the folder already matches the
		// backup folder ignoring case, or when it is not writable.
		if (PreferenceHelper.getBooleanPreference(mContextActivity, "disable_restore_folder_dialog")
			|| (restoreFolder.equalsIgnoreCase(BackupFileHelper.Instance().getBackupFolder(mContextActivity)))
				|| (!new File(restoreFolder).canWrite()))
		{
			performActionsAfterRestore(mContextActivity);
		}
	    else   
	    {
	    	AlertDialogHelper.DisplayMessageWithCheckBox(mContextActivity, 
	    			mContextActivity.getString(R.string.restored_from_non_default_folder), R.string.button_yes,  
	    			new AlertDialogHelper.CheckboxDialogOnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which, boolean checkBoxChecked) {
							
				        	// Change default backup folder to the restore folder
							PreferenceHelper.setStringPreference(mContextActivity, "Backup Folder", restoreFolder);						
			        		
							// Ticking the checkbox stores the opt-out for either answer, so the
							// prompt is not shown again.
							if (checkBoxChecked)
				        	{
				        		PreferenceHelper.setBooleanPreference(mContextActivity, "disable_restore_folder_dialog", true);
				        	}
			            	
			            	performActionsAfterRestore(mContextActivity);
						}
					}, R.string.button_no, 
					new AlertDialogHelper.CheckboxDialogOnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which, boolean checkBoxChecked) {
							if (checkBoxChecked)
				        	{
				        		PreferenceHelper.setBooleanPreference(mContextActivity, "disable_restore_folder_dialog", true);
				        	}
			            	performActionsAfterRestore(mContextActivity);
			            }
			    	}, R.string.do_not_remind, false);			    	
	    }
	}
	
	private void warnAboutInternalStorageCard()
	{
		// Shown after each backup until the user ticks the do-not-remind checkbox; OK only records
		// that choice.
		if (!PreferenceHelper.getBooleanPreference(mContextActivity, "disable_internal_storage_warning"))
        {
        	// Warn users about the internal storage
        	AlertDialogHelper.DisplayMessageWithCheckBox(mContextActivity,
        			mContextActivity.getString(R.string.internal_storage_warning),
        			R.string.button_ok, 
        			new AlertDialogHelper.CheckboxDialogOnClickListener() {					    	
						@Override
						public void onClick(DialogInterface dialog, int whichButton, boolean checkBoxChecked) {
		        			if (checkBoxChecked)
		    	        	{
		    	        		PreferenceHelper.setBooleanPreference(mContextActivity, "disable_internal_storage_warning", true);
		    	        	}
						}
    		    	
			    	}
    		    	, R.string.button_help, 
			    	new AlertDialogHelper.CheckboxDialogOnClickListener() {					    	
						@Override
						public void onClick(DialogInterface dialog, int whichButton, boolean checkBoxChecked) {
							
							final String FREQUENTLY_ASKED_QUESTIONS_URL = "http://help.example/misc/faqs-about-sms-backup-restore#q3";
	    					Uri uri = Uri.parse(FREQUENTLY_ASKED_QUESTIONS_URL);
	    					// The help button opens the FAQ page with an ACTION_VIEW intent, and
	    					// does not record the checkbox.
	    					mContextActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));		
						}
			    	}
			    	, R.string.do_not_remind, false);
        }
	}
	
	public void setCheckDuplicatesDuringRestore(boolean value)
	{
		mCheckDuplicatesDuringRestore = value;
	}
	
	public void setContactNumbers(ContactNumbers value)
	{
		mContactNumbers = value;
	}

	/**
	 * The values set here persist across later performAction calls on this object, since nothing
	 * resets them to -1.
	 */
	public void setMinimumDateForRestore(long value)
	{
		mMinimumDateForRestore = value;
	}

	public void setRecordsToSkipForRestore(int value)
	{
		mRecordsToSkipForRestore = value;
	}

	/**
	 * Called once a restore's close button or folder prompt completes.
	 */
	protected abstract void performActionsAfterRestore(Context context);

	/**
	 * Any failure to start the help activity is logged and not thrown, so the failure dialog's
	 * help button cannot crash the app.
	 */
	protected void openHelp(Context context)
	{
		try
		{
			Intent intent = createHelpActivityIntent(context);
			context.startActivity(intent);
		}
		catch (Exception ex)
		{
			LogHelper.logError("Could not open help", ex);		
		}
	}
	
	protected abstract Intent createHelpActivityIntent(Context context);

	protected abstract BackupProcessor getBackupProcessor();
	
	protected abstract RestoreProcessor getRestoreProcessor();
	
	/**
	 * Runs on the worker thread before operations 2 and 7; the base version does nothing, and an
	 * override may throw a CustomException to stop the restore.
	 */
	protected void performActionsBeforeRestore(Context context) throws CustomException
	{
	    // Do nothing in this base class		
	}	
}
