/*
 * Manages XML backup files on device storage. It works out the backup folder from a preference or
 * from a default under external storage, names new backups, and lists, validates, counts and
 * deletes backup files. It also runs a dialog in which the user picks the backup folder.
 * initialize must run first, because it sets the default folder name, file name prefix and root
 * element name that naming, searching and validation depend on. Deletes and renames go through
 * isFileNotDirectlyWritable, which sends files on an external card that refuses direct writes to
 * MediaFileHelper. The folder dialog saves the choice in the "Backup Folder" preference, may offer
 * to copy or move existing backups, and hands the folder to a callback; its Browse button starts
 * another activity whose result returns through processActivityResult, which reopens the dialog.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.IStringCallBack;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.NonDismissingAlertDialog;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupFileHelper {

	/**
	 * One eagerly created shared instance, so every caller sees the same cached write probe,
	 * cancel flag, selection and folder callback.
	 */
	private static BackupFileHelper mInstance = new BackupFileHelper();
	public static BackupFileHelper Instance() {
		return mInstance;
	}

	/**
	 * Compared case-insensitively with start tag names in getRecordsCount and isValidBackupFile;
	 * stays null until initialize runs.
	 */
	private String mRootElementName;
	/**
	 * Both set by initialize: a prefix of "data" gives "data-" here and "data.xml" as the default
	 * archive name.
	 */
	private String mFileNamePrefix = "";
	private String mDefaultArchiveFileName = "";
	private String mDefaultBackupFolderName = "";
	/**
	 * Reset to false when getBackupFilesInOtherFolders starts and checked only between folders, so
	 * cancelSearch takes effect after the folder being scanned is finished.
	 */
	private boolean mCancelFileSearch = false;	
	private BackupFile mCurrentBackupFile;
	private List<BackupFile> mSelectedFiles;

	public static final String FileNameSuffix = ".xml";
	
	/**
	 * Cache for getCanWriteToSdCardDirectly. After the first probe the result is reused for the
	 * life of the singleton, even if a later call passes a different card path.
	 */
	private boolean mCanWriteToSdCardDirectly = false;
	private boolean mCanWriteToSdCardDirectlyInitialized = false;

	private static final String AttachmentPrefix = "_temp_attachment_";
	/**
	 * Static, so it is shared by all callers. getTempFile appends each file it names, and
	 * deleteAttachmentFiles deletes those that still exist but does not empty the list.
	 */
	private static List<File> mTempAttachmentFiles = new ArrayList<File>();

	/**
	 * Passed to startActivityForResult by the Browse button and matched again in
	 * processActivityResult.
	 */
	static final int FolderRequestCode = 1;
	/**
	 * Saved by the public showBackupFolderDialog so the folder dialog reopened after browsing can
	 * still report to the same callback.
	 */
	private IStringCallBack mFolderSelectionCallBack;

	/**
	 * Results of getFolderWriteResult. Callers only compare against the successful value; the
	 * Kitkat value means direct creation was denied and the MediaFileHelper fallback threw.
	 */
	private static final int FolderWriteResultSuccessful = 0;
	private static final int FolderWriteResultFailed = 1;
	private static final int FolderWriteResultFailedKitkat = 2;

	/**
	 * Resolves links, so a path reached through a mount alias can be compared by prefix; falls
	 * back to the absolute path if resolution fails, so callers always get a string.
	 */
	public static String getCanonicalPath(File file){
		String path = null;
		try {
            path = file.getCanonicalPath();
		} catch (IOException e) {
			LogHelper.logDebug("Couldn't get CanonicalPath of File: " + file, e);
			path =  file.getAbsolutePath();
        }
		return path;
	}

	public boolean backupExists(BackupFile backupFile){
		File f = new File(backupFile.getFullPath());
		return f.exists();
	}
	
	/**
	 * A false return from the plain File.delete branch is passed on as is; only MediaFileHelper
	 * can raise the IOException.
	 */
	public boolean deleteFile(Context context, File file) throws IOException{
		if (isFileNotDirectlyWritable(context, file)){
			return MediaFileHelper.Instance().delete(context, file);
		}
		else {
			return file.delete();
		}
	}
	
	/**
	 * Same routing as deleteFile; the decision is made on the source file's location only.
	 */
	public boolean renameFile(Context context, File oldFile, File newFile) throws IOException{
		if (isFileNotDirectlyWritable(context, oldFile)){
			return MediaFileHelper.Instance().rename(context, oldFile, newFile);
		}
		else {
			return oldFile.renameTo(newFile);
		}
	}

	// A file is not directly writable when it lies on the external card outside the app folder
	// and the card does not allow direct writes.
	public boolean isFileNotDirectlyWritable(Context context, File file){
		// Entry 0 is taken as the card root and entry 1 as this app's folder on the card, so at
		// least two entries are needed. Files under the app folder are always treated as writable.
		// Other files under the card root are not directly writable only when the cached probe
		// says so. Both absolute and canonical paths are checked so that aliased paths still
		// match.
		if (SdkHelper.hasKitKat()){
			File[] folders = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);
			if (folders != null){
				ExternalStorageHelperKitKat.logExternalStorageProperties(file);
				String appFolderPath = folders[1].getAbsolutePath();
				if (!file.getAbsolutePath().startsWith(appFolderPath) &&
						!getCanonicalPath(file).startsWith(appFolderPath)){
					String sdCardPath = folders[0].getAbsolutePath();
					if ((file.getAbsolutePath().startsWith(sdCardPath) || getCanonicalPath(file).startsWith(sdCardPath)) &&
							!getCanWriteToSdCardDirectly(context, sdCardPath)){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only flags the search; getBackupFilesInOtherFolders checks the flag before starting each
	 * folder.
	 */
	public void cancelSearch()
	{
		mCancelFileSearch = true;
	}

	/**
	 * The first exception stops the loop, so later files stay on disk; it is logged, not thrown.
	 */
	public void deleteAttachmentFiles(Context context){
		try {
			if (mTempAttachmentFiles != null && mTempAttachmentFiles.size() > 0){
				for (File f : mTempAttachmentFiles){
					if (f.exists()){
						deleteFile(context, f);
					}
				}
			}
		} catch (Exception ex) {
			LogHelper.logError("Couldn't delete temp attachment files", ex);
		}
	}

	/**
	 * Example: three files where two deletions succeed and one returns false give total 3,
	 * successful 2, failed 1. An IOException aborts the loop with a CustomException, and the
	 * counts gathered so far are lost.
	 */
	public OperationResult deleteFiles(Context context, List<BackupFile> backupFiles) throws CustomException{
		OperationResult result = new OperationResult();
		int successful = 0;
		int failed = 0;
		int total = 0;
		for (BackupFile currentFile : backupFiles){
			total++;
			File file = new File(currentFile.getFullPath());
			boolean deleted;
			try {
				deleted = deleteFile(context, file);
			} catch (IOException e) {
				LogHelper.logError("Couldn't delete file: " + currentFile.getFullPath(), e);
				throw new CustomException(e.getMessage());
			}
			if (deleted) {
				successful++;
			}
			else {
				failed++;
			}
		}
		result.setFailed(failed);
		result.setSuccessful(successful);
		result.setTotal(total);
		return result;
	}
	
	/**
	 * deleteFilesBeforeDate is in epoch milliseconds, compared with lastModified. Only plain .xml
	 * files whose names do not start with "_" are candidates, so files such as the
	 * "_temp_attachment_" ones are never removed here.
	 */
	public Integer deleteOldFiles(final long deleteFilesBeforeDate, Context context) throws CustomException
	{
		File backupFolder = new File(getBackupFolder(context));
		File[] filesToDelete = backupFolder.listFiles(new FileFilter()
			{
				public boolean accept(File file)
				{
					
					return (file.lastModified() < deleteFilesBeforeDate) &&
							(file.getName().endsWith(FileNameSuffix)) &&
							(!file.getName().startsWith("_")) &&
							(file.isFile());
				}
			});

		Integer filesDeleted = 0;

		// A missing folder gives a null array and an empty one gives length 0, both returning 0.
		// The write check runs only when there is something to delete, so an unwritable folder
		// with no old backups is not an error.
		if (filesToDelete != null && filesToDelete.length > 0){
			if (!backupFolder.canWrite())
			{
				LogHelper.logDebug("No Write Access to folder: " + backupFolder);
				throw new CustomException(String.format(context.getString(R.string.no_write_access_to_folder), backupFolder));
			}
			
			for (File fileToDelete : filesToDelete)
			{
				// Counts only the files that deleteFile removed. The first IOException stops the
				// loop, leaving later files undeleted.
				try {
					if (deleteFile(context, fileToDelete))
						filesDeleted++;
				} catch (IOException e) {
					LogHelper.logError("Couldn't delete file: " + fileToDelete.getAbsolutePath(), e);
					throw new CustomException(e.getMessage());
				}
			}
		} 	
		return filesDeleted;
	}

	/**
	 * listFiles is used only to visit each entry: the filter collects entries into listToReturn
	 * and always rejects them. For each matching file, the size is read and the first 300 or so
	 * characters are parsed for a record count, so a large folder costs one file open per backup.
	 * A subfolder is included only when includeSubFolders is set and it is writable. HasFiles is
	 * set only by files, never by folders.
	 */
	public BackupFileListResult getBackupFilesInFolder(final Context context, 
													   final File folderToSearch, 
													   final boolean includeSubFolders) {
		final BackupFileListResult result = new BackupFileListResult();
		final List<BackupFile> listToReturn = new ArrayList<BackupFile>();
		final String folderName = folderToSearch.getAbsolutePath();
		folderToSearch.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (!pathname.isHidden() &&
					((includeSubFolders && pathname.isDirectory() && pathname.canWrite()) ||
					 (pathname.isFile() && pathname.getName().endsWith(FileNameSuffix)))){
					if (pathname.isDirectory()) {
						listToReturn.add(new BackupFile(folderName, pathname.getName(), pathname.lastModified(), true));
					}
					else {
						String fullPath = pathname.getAbsolutePath();
						listToReturn.add(new BackupFile(folderName,
								pathname.getName(),
								pathname.lastModified(),
								false,
								getFileSize(fullPath),
								getRecordsCount(context, fullPath)));
					}	
					if (pathname.isFile()) {
						result.HasFiles = true;
					}
				}
				// Keeps the array from listFiles empty; the list built above is the real result.
				return false;
			}
		});
		result.Files = listToReturn;
		return result;
	}

	public BackupFileListResult getBackupFilesInDefaultFolder(Context context, boolean includeSubFolders) {
		return getBackupFilesInFolder(context, new File(getBackupFolder(context)), includeSubFolders);
	}

	/**
	 * Returns the first candidate folder that holds at least one .xml file, in the order
	 * getProbableFoldersWithBackups built them; if no folder qualifies or the search is cancelled,
	 * a fresh empty result is returned.
	 */
	public BackupFileListResult getBackupFilesInOtherFolders(Context context) {
		mCancelFileSearch = false;
		List<File> folders = getProbableFoldersWithBackups();
		BackupFileListResult response;
		if (folders.size() > 0 ){ 
			for (int x = 0; (x < folders.size() && !mCancelFileSearch); x++){
				response = getBackupFilesInFolder(context, folders.get(x), false);
				if (response.HasFiles){
					return response;
				}
			}
		}
		response = new BackupFileListResult();
		return response;
	}

	/**
	 * Falls back to prefix plus ".xml", as set by initialize.
	 */
	public String getBackupArchiveFileName(Context context){
		return PreferenceHelper.getStringPreference(context, "Archive Filename", mDefaultArchiveFileName);
	}

	/**
	 * The result always ends with "/": a saved "/storage/x" becomes "/storage/x/". A missing or
	 * empty preference gives the default folder.
	 */
	public String getBackupFolder(Context context){
		String folder = PreferenceHelper.getStringPreference(context, "Backup Folder");
		if (!TextUtils.isEmpty(folder)){
			if (!folder.endsWith("/")){
				folder = folder + "/";
			}
		}
		else {
			folder = getDefaultBackupFolder();
		}
		return folder;
	}

	/**
	 * Probes only once. It creates a test file in the card root; if creation succeeds or the file
	 * already exists, the card counts as writable. An exception whose message mentions EACCES or
	 * "permission denied" marks it not writable, and any other exception still counts as writable.
	 * An empty path leaves the value at false but still marks it initialized, so later calls keep
	 * returning false.
	 */
	public boolean getCanWriteToSdCardDirectly(Context context, String sdCardPath){
		if (mCanWriteToSdCardDirectlyInitialized){
			return mCanWriteToSdCardDirectly;
		}
		else {
			mCanWriteToSdCardDirectlyInitialized = true;
			if (!TextUtils.isEmpty(sdCardPath)){
				File f = new File(sdCardPath + File.separatorChar + "_backup_restore_temp_file.txt");
				try {
					f.createNewFile();
					mCanWriteToSdCardDirectly = true;
				} catch (Exception ex) {
					LogHelper.logError("Error Creating Test File", ex);
					String message = ex.getMessage();
					if (!TextUtils.isEmpty(message) &&
							(message.contains("EACCES") || (message.toLowerCase(Locale.US).contains("permission denied")))){
						mCanWriteToSdCardDirectly = false;
					}
					else
					{
						mCanWriteToSdCardDirectly = true;
					}
				}
				try{
					if (f.exists()){
						f.delete();
					}
				}
				catch (Exception ex){
					LogHelper.logDebug("Couldn't delete temp file:" + f.getAbsolutePath(), ex);
				}
			}
		return mCanWriteToSdCardDirectly; 
		}
	}

	/**
	 * Before initialize sets the name this yields the storage root followed by "//".
	 */
	public String getDefaultBackupFolder()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mDefaultBackupFolderName + "/" ;
	}


	public BackupFile getCurrentBackupFile() {
		return mCurrentBackupFile;
	}

	public List<BackupFile> getSelectedFiles() {
		return mSelectedFiles;
	}

	public void setSelectedFiles(List<BackupFile> files) {
		mSelectedFiles = files;
	}

	/**
	 * Uses binary units, with exp being the whole number of times 1024 fits as a power. For
	 * example, 1023 gives "1023 B", and 1536 gives exp 1, unit "K", 1536/1024 = 1.5, so "1.5 KB".
	 * Formatting with Locale.US keeps "." as the decimal sign.
	 */
	private static String getFileSize(long size) {
		int unit = 1024;
	    if (size < unit) return size + " B";
	    int exp = (int) (Math.log(size) / Math.log(unit));
	    String pre = ("KMGTPE").charAt(exp-1) + "";
	    return String.format(Locale.US, "%.1f %sB", size / Math.pow(unit, exp), pre);
	}
	
	/**
	 * "N/A" appears only when an exception is thrown; File.length reports 0 for a missing file,
	 * giving "0 B".
	 */
	public static String getFileSize(String file) {
		String fileSize = "N/A";
		try{
			fileSize = getFileSize(new File(file).length()); 
		}
		catch (Exception ex) {
			LogHelper.logError("Couldn't get size for file: " + file, ex);
		}
		return fileSize;
	}

	/**
	 * Reads raw bytes and casts each one to char, so multi-byte characters are not decoded. The
	 * loop stops once 301 characters are held, and only that prefix is parsed. Non-root start tags
	 * are counted: after three, a fourth one stops the scan, so the root must be among the first
	 * four start tags. A matching root returns the formatted count attribute, or "n/a" when the
	 * attribute is empty. Parse errors, including the prefix ending inside the document, fall
	 * through to the invalid-file text.
	 */
	public String getRecordsCount(Context context, String fileFullPath){
		FileInputStream in = null;
		char current;
		try{
			in = new FileInputStream(fileFullPath);
			int read = 0;
			StringBuilder stringBuffer = new StringBuilder();

			// One read call per byte on an unbuffered stream; the short limit keeps this cheap.
			while ((read = in.read()) != -1) {
				current = (char) read;
				stringBuffer.append(current);
				//Only the first 300 characters are read to look for the root tag.
				if (stringBuffer.length() > 300){
					break;
				}
			}
			// Closed early and nulled so the finally block does not close it a second time.
			in.close();
			in = null;
			XmlPullParser xpp = new KXmlParser();
			xpp.setInput(new StringReader(stringBuffer.toString()));

			int eventType = xpp.getEventType();
			int tagCount = 0;
			boolean skipProcessing = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ( xpp.getName().equalsIgnoreCase(mRootElementName)) 
					{
						String recordCount = xpp.getAttributeValue("", "count");
						if (!TextUtils.isEmpty(recordCount)){
							return String.format(context.getString(R.string.number_of_records), recordCount);
						}
						else {
							return "n/a";
						}
					}  
					else
					{
						if (tagCount > 2){
							skipProcessing = true;
						}
						else{
							tagCount++;
						}
					}
					break;
				default:
					break;
				}
				if (skipProcessing){
					break;
				}
				eventType = xpp.next();
			}
		}
		catch(Exception e){
			LogHelper.logError("Couldn't get file Count", e);
		}
		finally{
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException closing stream" + e);
				}
			}
		}

		return context.getString(R.string.invalid_file);
	}

	/**
	 * Unlike getRecordsCount this streams the whole file, so the root tag is not limited to a
	 * character prefix. The same tag rule applies: true on the first start tag matching the root
	 * name, false on a fourth non-root start tag. A null encoding lets the parser detect it. Every
	 * failure is logged and ends in false.
	 */
	public boolean isValidBackupFile(Context context, BackupFile fileToValidate){
		XmlPullParser xpp = new KXmlParser();
		//Make sure that we are able to read the raw file. Otherwise, don't continue.
		FileInputStream in = null;
		String fullFileName = fileToValidate.getFullPath();
		try{
			in = new FileInputStream(fullFileName);
			xpp.setInput(in, null);

			int eventType = xpp.getEventType();
			int tagCount = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ( xpp.getName().equalsIgnoreCase(mRootElementName)) 
					{
						return true;
					}  
					else
					{ //Try at least three levels for root tag.
						if (tagCount > 2){
							return false;
						}
						else{
							tagCount++;
						}
					}
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
		}
		catch(FileNotFoundException e){
			LogHelper.logError("Verification Failed, File Not found", e);
		}
		catch(XmlPullParserException e){
			LogHelper.logError("Verification Failed, Error Parsing Xml", e);
		}
		catch (IOException e) {
			LogHelper.logError("Verification Failed, Couldn't read file", e);
		}
		catch (Exception e) {
			LogHelper.logError("Verification Failed", e);
		}
		finally{
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException "+e.getMessage());
				}
			}
		}

		return false;
	}

	/**
	 * Picks the KitKat attachment folder or the default backup folder, creating it if missing
	 * without checking the mkdirs result. The name is the attachment prefix, a timestamp in the
	 * default date format, then currentFileName. Two calls with the same name within one timestamp
	 * unit return the same path. The file is only named and registered for deleteAttachmentFiles,
	 * not created.
	 */
	public File getTempFile(Context context, String currentFileName){
		String defaultDateFormat = context.getString(R.string.default_date_format);
		File tempFileFolder;
		if (SdkHelper.hasKitKat()){
			tempFileFolder = ExternalStorageHelperKitKat.getFolderForAttachments();
		}
		else{
			tempFileFolder = new File(getDefaultBackupFolder());
		}
		
		if (!tempFileFolder.exists()){
			tempFileFolder.mkdirs();
		}
		File tempFile = new File(tempFileFolder, AttachmentPrefix + new SimpleDateFormat(defaultDateFormat, Locale.US).format(new Date()) + currentFileName);
		mTempAttachmentFiles.add(tempFile);
		return tempFile;
	}

	/**
	 * Prefix "data-" with a saved format of "yyyyMMdd" yields "data-" plus eight digits plus
	 * ".xml". SimpleDateFormat throws IllegalArgumentException for an invalid pattern stored in
	 * the preference.
	 */
	public String getBackupNewFileName(Context context){
		String backupDateTimeFormat = PreferenceHelper.getStringPreference(context, "Filename Date Format");
		if (TextUtils.isEmpty(backupDateTimeFormat)){
			backupDateTimeFormat = context.getString(R.string.default_date_format);
		}
		return mFileNamePrefix + new SimpleDateFormat(backupDateTimeFormat, Locale.US).format(new Date()) + FileNameSuffix;
	}

	/**
	 * Archive mode reuses one fixed name each time, while the other mode makes a new timestamped
	 * name.
	 */
	public String getBackupFileName(Context context)
	{
		if (PreferenceHelper.getBooleanPreference(context, "Use Archive Mode")){
			return getBackupArchiveFileName(context);
		}
		else{
			return getBackupNewFileName(context);
		}
	}

	/**
	 * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
	 * pipe and newline with "_", then adds ".xml" when missing. For example, "a/b" becomes
	 * "a_b.xml", and an empty name becomes ".xml" and so takes defaultFileName. fileName must not
	 * be null.
	 */
	public String fixFileName(String fileName, String defaultFileName){
		String returnFileName = fileName;
		returnFileName = returnFileName.replaceAll("[\\\\/:*?\"<>|\n]", "_");
    	if (!returnFileName.endsWith(FileNameSuffix)){
    		returnFileName = returnFileName + FileNameSuffix;
    	}
    	if (TextUtils.isEmpty(returnFileName) || returnFileName.equalsIgnoreCase(FileNameSuffix)){
    		returnFileName = defaultFileName;
    	}
    	return returnFileName;
	}

	/**
	 * Must run before the naming, search and validation methods, which read these fields.
	 */
	public void initialize(String defaultBackupFolderName, String fileNamePrefix, String rootElementName)
	{
		mDefaultBackupFolderName = defaultBackupFolderName;
		mFileNamePrefix = fileNamePrefix + "-";
		mDefaultArchiveFileName = fileNamePrefix + FileNameSuffix;
		mRootElementName = rootElementName;
	}

	/**
	 * Handles only the folder request. On RESULT_OK the Uri path is used as the folder; on cancel,
	 * or with no path, the current backup folder is used instead. The dialog is then reopened with
	 * the saved callback, and passing selectFileIntent keeps the Browse button there.
	 */
	public void processActivityResult(Activity activity, int requestCode, int responseCode, Intent data, Intent selectFileIntent){
		if (requestCode == FolderRequestCode) {
			String folder = null;
			if (responseCode == Activity.RESULT_OK) {
				Uri contentLocation = data.getData();
				if (contentLocation != null){
					folder = contentLocation.getPath();
				}
			}
			if (TextUtils.isEmpty(folder)){
				folder = getBackupFolder(activity);
			}
			showBackupFolderDialog(activity, folder, selectFileIntent, mFolderSelectionCallBack);
		}
	}

	public void setCurrentBackupFile(BackupFile backupFile){
		mCurrentBackupFile = backupFile;
	}

	/**
	 * Saves the callback for the browse round trip. An empty pre-selection is passed when no
	 * folder has been saved, so the private overload picks a starting path from the storage it
	 * finds.
	 */
	public void showBackupFolderDialog(final Activity activity, final Intent selectFolderIntent, final IStringCallBack callBack){
		String backupFolderPath;
		mFolderSelectionCallBack = callBack;
		if (!TextUtils.isEmpty(PreferenceHelper.getStringPreference(activity, "Backup Folder"))){
			backupFolderPath = getBackupFolder(activity);
		}
		else{
			backupFolderPath = "";
		}
		showBackupFolderDialog(activity, backupFolderPath, selectFolderIntent, callBack);
	}

	/**
	 * Copies each .xml file from source to target by name, skipping names that already exist in
	 * the target. The first failure is rethrown, and files already copied stay in place. The
	 * method returns true whenever it completes.
	 */
	private boolean copyFolder(String folderPathSource, String folderPathTarget) throws Exception
	{
		File sourceFolder = new File(folderPathSource);

		FilenameFilter filter = new FilenameFilter() {
			@Override public boolean accept(File dir, String filename) {
				return filename.endsWith(FileNameSuffix);
			}
		};
		
		File[] sourceFileList = sourceFolder.listFiles(filter);
		String currentSourceFileName;
		File currentTargetFile;
		for(int x = 0; x < sourceFileList.length ;x++)
		{
			currentSourceFileName = sourceFileList[x].getAbsolutePath();
			currentTargetFile = new File(folderPathTarget + "/" + sourceFileList[x].getName());
			if (!currentTargetFile.exists()) {
				InputStream in = null;
				OutputStream out = null;
				try{
					LogHelper.logDebug("Copying " + currentSourceFileName + " to " + currentTargetFile.getAbsolutePath());
					in = new FileInputStream(currentSourceFileName);
					out = new FileOutputStream(currentTargetFile.getAbsolutePath());

					// Copies in 1 KB chunks until read reports end of stream.
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					// Streams are closed and nulled on success so the finally block closes only
					// what an exception left open.
					in.close();
					in = null;

					out.flush();
					out.close();
					out = null;
				}
				catch (Exception e)
				{
					LogHelper.logError("File copy failed", e);
					throw e;
				}
				finally
				{
					try
					{
						if (in != null)
						{
							in.close();
						}
						if (out != null)
						{
							out.close();
						}
					}
					catch (Exception ex){
						LogHelper.logError("Could not close stream", ex);
					}
				}
			}
			else
			{
				LogHelper.logDebug("Target file " + currentTargetFile.getAbsolutePath() + " exists, skipping copy");  
			}
		}
		return true;
	}

	/**
	 * Success means createNewFile did not throw, which includes the file already existing. On a
	 * permission error on KitKat or later it retries through MediaFileHelper: a non-null stream is
	 * success, a null one is failure, and an exception there gives the Kitkat result. Any other
	 * exception is failure. The outer finally removes the test file on every path.
	 */
	private int getFolderWriteResult(Context context, String folder){
		LogHelper.logDebug("Checking if " + folder + " is writable.");
		File tempFile = new File(folder + File.separatorChar + "_backup_restore_temp_file.txt");
		try {
			tempFile.createNewFile();
			return FolderWriteResultSuccessful;
		} catch (Exception ex) {
			LogHelper.logError("Error Creating Test File directly", ex);
			String message = ex.getMessage();
			if (!TextUtils.isEmpty(message) &&
					(message.contains("EACCES") || (message.toLowerCase(Locale.US).contains("permission denied")))  && SdkHelper.hasKitKat()){
				OutputStream out = null;
				try {
					out = MediaFileHelper.Instance().createOutputStream(context, tempFile);
					if (out != null){
						return FolderWriteResultSuccessful;
					}
					else {
						return FolderWriteResultFailed;
					}
				} catch (Exception ex2) {
					LogHelper.logError("Error Creating Test File via Media Helper", ex);
				}
				finally {
					try{
						if (out != null){
							out.close();
							MediaFileHelper.Instance().delete(context, tempFile);
						}
					}
					catch (Exception ex2){
						LogHelper.logDebug("Couldn't delete temp file:" + tempFile.getAbsolutePath(), ex);
					}
				}
				return FolderWriteResultFailedKitkat;
			}
			return FolderWriteResultFailed;
		}
		finally{
			try{
				if (tempFile.exists()){
					tempFile.delete();
				}
			}
			catch (Exception ex){
				LogHelper.logDebug("Couldn't delete temp file:" + tempFile.getAbsolutePath(), ex);
			}
		}
	}
	
	/**
	 * Candidate parents are every directory directly under the external storage root, plus /mnt
	 * subdirectories whose names contain "sdcard". The result holds their children whose names
	 * match the default backup folder name, ignoring case. With the name "Backups",
	 * root/Docs/Backups and /mnt/sdcard/Backups are found, but root/Backups is not, since the root
	 * itself is not a parent. The filters are used only for their side effects on the lists.
	 */
	private List<File> getProbableFoldersWithBackups(){
		final List<File> folderList = new ArrayList<File>();
		File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		final List<File> folders = new ArrayList<File>();
		rootFolder.listFiles(new FileFilter(){
			public boolean accept(File file){
			    if (file.isDirectory()){
			    	folders.add(file);
			    }
			    return true;
		}});
		
		rootFolder = new File("/mnt");
		rootFolder.listFiles(new FileFilter(){
			public boolean accept(File file){
			    LogHelper.logDebug("Looking for files in Folder: " + file.getName());
			    if (file.isDirectory()){
			    	String name = file.getName().toLowerCase(Locale.US);
			    	if (name.contains("sdcard"))
			    	{
			    		folders.add(file);
			    	}
			    }
			    return true;
		}});

		// folders is never null here; the size check just skips the scan when no candidates were
		// found.
		if (folders != null && folders.size() > 0 ){ 
			FileFilter filter = new FileFilter(){
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						if (pathname.getName().equalsIgnoreCase(mDefaultBackupFolderName)){
							folderList.add(pathname);
							return true;
						}
					}
					return false;
				}
			};
			File currentFolder;
			for (int x = 0; x < folders.size();x++){
				currentFolder = folders.get(x);
				currentFolder.listFiles(filter);
			}
			return folderList;
		}
		else {
			return folderList;
		}
	}

	/**
	 * The preference is saved before any copy or move prompt, so the new folder stays selected
	 * whatever the user answers.
	 */
	private void processFolderSelect(final Activity activity, 
										final String currentFolder, 
										final String selectedFolderName,
										boolean copyFiles,
										final NonDismissingAlertDialog alert,
										final IStringCallBack callBack){
		//Save the selected folder
		PreferenceHelper.setStringPreference(activity, "Backup Folder", selectedFolderName);
		
		//Ask for copy if needed.
		if (copyFiles && !currentFolder.equals(selectedFolderName)){
			AlertDialogHelper.DisplayMessage(activity,
					activity.getString(R.string.copy_existing_files_to_external_app_folder),
					R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The progress dialog replaces the selection dialog, and the copy runs
							// on a separate thread. A failure is reported on the UI thread, and
							// the callback is still invoked, on the UI thread, after both success
							// and failure.
							final ProgressDialog pd = new ProgressDialog(activity);
							pd.setMessage(activity.getString(R.string.copying_files));
							pd.setIndeterminate(true);
							pd.setCanceledOnTouchOutside(false);
							pd.setCancelable(false);
							pd.show();
							alert.dismissManually();

							final Runnable loader = new Runnable(){
								public void run(){
									try{
										copyFolder(currentFolder, selectedFolderName);
									}catch (final Exception e) {
										activity.runOnUiThread(new Runnable(){
											@Override
											public void run() {
												AlertDialogHelper.DisplayMessage(activity,
														String.format(activity.getString(R.string.file_copy_failed), e.getMessage()));
											}});
									}
									pd.dismiss();
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run() {
											if (callBack != null){
												callBack.invoke(selectedFolderName);
											}
									}});
								}
							};
							Thread thread =  new Thread(null, loader, "fileCopyThread");
							thread.start();
						}
					},
					R.string.button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							alert.dismissManually();
							if (callBack != null){
								callBack.invoke(selectedFolderName);
							}
						}
					});
		}
		else {
			// A move is offered only when the archive file exists in the old folder and not in the
			// new one. renameTo returns false on failure, for example across file systems; then an
			// error is shown, the dialog is not dismissed and the callback is not invoked.
			if (PreferenceHelper.getBooleanPreference(activity, "Use Archive Mode")){
				//Offer to move the current archive file
				String archiveFile = getBackupArchiveFileName(activity);
				final File sourceFile = new File(currentFolder, archiveFile);
				if (sourceFile.exists()){
					final File targetFile = new File(selectedFolderName, archiveFile);
					if (!targetFile.exists()){
						AlertDialogHelper.DisplayMessage(activity,
								activity.getString(R.string.move_archive_mode_file),
								R.string.button_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										boolean result;
										result = sourceFile.renameTo(targetFile);
										if (!result){
											AlertDialogHelper.DisplayMessage(activity,
													activity.getString(R.string.could_not_move_file));
										}
										else {
											alert.dismissManually();
											if (callBack != null){
												callBack.invoke(selectedFolderName);
											}
										}
									}
								},
								R.string.button_no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										alert.dismissManually();
										if (callBack != null){
											callBack.invoke(selectedFolderName);
										}
									}
								});
					}
					else{
						alert.dismissManually();
						if (callBack != null){
							callBack.invoke(selectedFolderName);
						}
					}
				}
				else{
					alert.dismissManually();
					if (callBack != null){
						callBack.invoke(selectedFolderName);
					}
				}
			}
			else{
				alert.dismissManually();
				if (callBack != null){
					callBack.invoke(selectedFolderName);
				}
			}
		}
	}

	/**
	 * Each radio button's tag holds its path. The starting path is preSelectedFolder with a
	 * trailing "/" when one is given. Otherwise, on KitKat it is the card backup folder if a write
	 * probe passes, else the app folder on the card, or the default folder when there is no card.
	 * Before KitKat it is the card backup folder or the default folder.
	 */
	private void showBackupFolderDialog(
						final Activity activity, 
						String preSelectedFolder,
						final Intent selectFolderIntent,
						final IStringCallBack callBack) {
		// Every path that completes a selection calls dismissManually; error and warning paths
		// leave this dialog up.
		final NonDismissingAlertDialog alert = NonDismissingAlertDialog.createDialog(activity);
		alert.setTitle(R.string.select_backup_folder);
		LayoutInflater factory = LayoutInflater.from(activity);
		final View view = factory.inflate(R.layout.backup_folder_dialog, null);
		alert.setView(view);
		alert.setIcon(R.drawable.ic_home);
		boolean matchFound = false;

		final boolean valuePassed = !TextUtils.isEmpty(preSelectedFolder);
		String folderPathOriginal;

		if (!valuePassed){
			folderPathOriginal = "";
		}
		else{
			folderPathOriginal = preSelectedFolder + (preSelectedFolder.endsWith("/")? "" : "/");	
		}

		final EditText input = (EditText) view.findViewById(R.id.backup_folder_dialog_folder_edittext);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Editing is allowed only when the custom option is active.
		input.setEnabled(false);

		final RadioButton defaultRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_default_location_radiobutton);
		final RadioButton externalRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_radiobutton);
		final RadioButton externalAppFolderRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_external_location_app_folder_radiobutton);
		RadioButton customRadioButton = (RadioButton) view.findViewById(R.id.backup_folder_dialog_custom_location_radiobutton);

		final boolean hasKitKat = SdkHelper.hasKitKat();

		String folderPath = getDefaultBackupFolder();
		defaultRadioButton.setTag(folderPath);

		// On KitKat, entry 0 is the card root and entry 1 the app folder on it. Checking the
		// app-folder option here is only a default; the match step below may select a different
		// option.
		if (hasKitKat){
			File[] externalFolders = ExternalStorageHelperKitKat.getExternalStorageCardPaths(activity);
			if (externalFolders == null){
				if (!valuePassed){
					folderPathOriginal = folderPath;
				}
				externalRadioButton.setVisibility(View.GONE);
				externalAppFolderRadioButton.setVisibility(View.GONE);
			}
			else {
				folderPath = externalFolders[0].getAbsolutePath() + "/" + mDefaultBackupFolderName + "/";
				externalRadioButton.setTag(folderPath);
				externalAppFolderRadioButton.setTag(externalFolders[1].getAbsolutePath() + "/");
				externalAppFolderRadioButton.setChecked(true);
				if (!valuePassed){
					// If the card refuses the test file and the fallback cannot write, the app
					// folder becomes the starting path instead.
					if (getFolderWriteResult(activity, folderPath) == FolderWriteResultSuccessful){
						folderPathOriginal = folderPath;
					}
					else{
						folderPathOriginal = externalAppFolderRadioButton.getTag().toString();
					}
				}
			}
		}
		else{
			// Before KitKat there is no app-folder option; the card option is shown only when a
			// card path is found.
			String externalSdCard = ExternalStorageHelper.getExternalStorageCardPath();
			externalAppFolderRadioButton.setVisibility(View.GONE);
			folderPath = externalSdCard + "/" + mDefaultBackupFolderName + "/";
			if (TextUtils.isEmpty(externalSdCard)){
				externalRadioButton.setVisibility(View.GONE);
				defaultRadioButton.setChecked(true);
				if (!valuePassed){
					folderPathOriginal = getDefaultBackupFolder();
				}
			}
			else{
				externalRadioButton.setTag(folderPath);
				externalRadioButton.setChecked(true);
				if (!valuePassed){
					folderPathOriginal = folderPath;
				}
			}
		}

		final String folderPathValue = folderPathOriginal;

		input.setText(folderPathOriginal);

		// Exact string comparison, which is why the starting path was given a trailing "/".
		// Visibility is checked first because hidden options never got a tag, and calling toString
		// on a missing tag would fail. With no match the custom option is checked and the field
		// becomes editable.
		if (folderPathOriginal.equals(defaultRadioButton.getTag().toString())){
			defaultRadioButton.setChecked(true);
			matchFound = true;
		}
		else {
			if (externalRadioButton.getVisibility() == View.VISIBLE && folderPathOriginal.equals(externalRadioButton.getTag().toString())){
				externalRadioButton.setChecked(true);
				matchFound = true;
			}

			if (externalAppFolderRadioButton.getVisibility() == View.VISIBLE && folderPathOriginal.equals(externalAppFolderRadioButton.getTag().toString())){
				externalAppFolderRadioButton.setChecked(true);
				matchFound = true;
			}
		}

		if (!matchFound){
			customRadioButton.setChecked(true);
			input.setEnabled(true);
		}

		externalRadioButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						input.setText(externalRadioButton.getTag().toString());
						input.setEnabled(false);
					}
				});

		externalAppFolderRadioButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						input.setText(externalAppFolderRadioButton.getTag().toString());
						input.setEnabled(false);
					}
				});

		defaultRadioButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						input.setText(getDefaultBackupFolder());
						input.setEnabled(false);
					}
				});

		// Restores the starting path, not text typed earlier.
		customRadioButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						input.setText(folderPathValue);
						input.setEnabled(true);
					}
				});

		// Adds a trailing "/", creates the folder if needed and probes it. An unwritable folder
		// asks for confirmation and then proceeds without a copy offer. A writable app folder on
		// the card shows a warning and then offers to copy existing backups. Any other folder is
		// accepted directly.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int whichButton) {
				String newFolderName = input.getText().toString();
				if (!newFolderName.endsWith("/")){
					newFolderName += "/";
				}
				final String selectedFolderName = newFolderName;
				// Read before processFolderSelect overwrites the preference, so the copy and move
				// steps still know the old folder.
				final String currentFolder = getBackupFolder(activity);
				final File f = new File(selectedFolderName);
				if (f.exists() || f.mkdirs()){
					int writeTest = getFolderWriteResult(activity, newFolderName);
					if (writeTest != FolderWriteResultSuccessful){
						AlertDialogHelper.DisplayMessage(activity,
								activity.getString(R.string.no_write_access_to_folder_new),
								R.string.button_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										processFolderSelect(activity, 
												currentFolder, 
												selectedFolderName, 
												false, 
												alert, 
												callBack);
									}
								},
								R.string.button_no,
								null);
					}
					else if (externalAppFolderRadioButton.getVisibility() == View.VISIBLE && externalAppFolderRadioButton.isChecked()){
						AlertDialogHelper.DisplayMessage(activity,
								activity.getString(R.string.external_storage_location_app_folder_warning),
								R.string.button_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										processFolderSelect(activity, 
												currentFolder, 
												selectedFolderName, 
												true, 
												alert, 
												callBack);
									}
								},
								R.string.button_no,
								null);
					}
					else {
						processFolderSelect(activity, 
								currentFolder, 
								selectedFolderName, 
								false, 
								alert, 
								callBack);
					}
				}
				else {
					AlertDialogHelper.DisplayMessage(activity, activity.getString(R.string.could_not_create_folder));
				}
			}
		});
		

		
		// Browse appears only when an intent is supplied. It sends the current text as the
		// starting folder and closes this dialog; processActivityResult reopens it with the
		// result.
		if (selectFolderIntent != null){
			alert.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getText(R.string.button_browse), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int whichButton) {
					activity.startActivityForResult(selectFolderIntent
								.putExtra("FileOperation", SelectFileActivity.SelectFolderOperation)
								.putExtra(SelectFileActivity.InitialFolderExtraName, input.getText().toString()), 
							FolderRequestCode);
					alert.dismissManually();
				}
			});
		}
	alert.show();
	}
}
