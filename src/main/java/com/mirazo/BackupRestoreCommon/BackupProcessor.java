/*
 * Turns the rows of a content provider into an XML backup file, checks the file by parsing it
 * again, and can rewrite a backup without the records of chosen numbers. A full backup writes
 * straight to the target. Archive mode instead copies the old file's records into a temporary
 * file, appends rows newer than stored ID and date markers, and swaps the temporary file in
 * through a ".old" rename. Subclasses supply the URI, filters, element and attribute names,
 * preference keys, parser, serializer and per-row export. getXmlSerializer leaves the root tag
 * open, so each writer must add the count attribute before any child and close the root itself.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.mirazo.Common.CustomException;
import com.mirazo.Common.ICSWrapper;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.SdkHelper;
import com.mirazo.Common.WakeLocker;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the shared backup, archive and removal flow; each subclass describes one kind of record
 * through the abstract getters and exportRecord.
 */
public abstract class BackupProcessor {
    /**
     * Number-to-name cache filled by getContactName. saveXml and saveXmlIncremental replace it
     * with an empty map at the start and clear it in their finally blocks, so each number is
     * looked up at most once per backup.
     */
    private HashMap<String, String> mContacts;

    /**
     * Fixed temporary name inside the backup folder. removeConversation and saveXmlIncremental
     * both write to this path, then rename the result over the real backup once verification has
     * passed.
     */
    private static final String TemporaryFileName = "_temp_backup_to_be_deleted.xml";
    /**
     * Processing-instruction text built once per instance from getXslFileName; the href is a bare
     * file name, so it resolves against the backup file's own folder, where CopyXslFile places the
     * stylesheet.
     */
    private final String mXslTag = "xml-stylesheet type=\"text/xsl\" href=\"" + getXslFileName() + "\"";

    /**
     * XmlPull feature name for indented output, switched on for every serializer made by
     * getXmlSerializer.
     */
    private static final String SerializerFeature = "http://xmlpull.org/v1/doc/features.html#indent-output";
    protected static final String ContactNameAttributeName = "contact_name";
    protected static final String ReadableDateAttributeName = "readable_date";

    /**
     * Runs either the archive or the full backup, then stores the current time under
     * "last_backup_date". The timestamp is written only when the chosen method returns; a
     * CustomException from either one skips it and goes to the caller.
     */
    public OperationResult createBackup(Context context, BackupFile backupFile, Boolean useWakeLock,
			Boolean useArchiveMode,
			ProgressDialog dialog, Handler progressHandler)
			throws CustomException {
        OperationResult result;

        // Archive mode keeps earlier records and adds only new rows, while the full path rewrites
        // the file from the provider's current contents.
        if (useArchiveMode) {
            result = saveXmlIncremental(context, backupFile, useWakeLock, dialog, progressHandler);
        } else {
            result = saveXml(context, backupFile, useWakeLock, dialog, progressHandler);
        }

        PreferenceHelper.setLongPreference(context, "last_backup_date", new Date().getTime());

        return result;
    }

	/**
	 * Same as the full overload, with archive mode taken from the "Use Archive Mode" preference at
	 * call time.
	 */
	public OperationResult createBackup(Context context,
			BackupFile backupFile, Boolean useWakeLock,
			ProgressDialog dialog, Handler progressHandler)
			throws CustomException {
        return createBackup(context, backupFile, useWakeLock, PreferenceHelper.getBooleanPreference(context, "Use Archive Mode"), dialog, progressHandler);
    }

    /**
     * Deletes every row under getContentUri, since the selection is null, and then notifies
     * observers of that URI. Any failure is logged and rethrown as a CustomException carrying the
     * original message.
     */
    public void deleteAllRecords(Context context) throws CustomException {
        try {
            ContentResolver resolver = context.getContentResolver();

            resolver.delete(getContentUri(), null, null);
            resolver.notifyChange(getContentUri(), null);
        } catch (Exception ex) {
            LogHelper.logError("Could Not Delete all records", ex);
            throw new CustomException(String.format(context.getString(R.string.error_during_delete_all), ex.getMessage()));
        }
    }

    /**
     * Reads the stored date marker; saveXmlIncremental treats both markers being above zero as
     * proof that an archive file should already exist.
     */
    public long getLastBackedupRecordDate(Context context) {
        return PreferenceHelper.getLongPreference(context, getLastBackedupRecordDatePreferenceKey());
    }

    public long getLastBackedupRecordId(Context context) {
        return PreferenceHelper.getLongPreference(context, getLastBackedupRecordIdPreferenceKey());
    }

    /**
     * Keys under which the highest backed-up _id and date are stored; both are read and written
     * only through the methods above and setLastBackupDetails.
     */
    protected abstract String getLastBackedupRecordIdPreferenceKey();

    protected abstract String getLastBackedupRecordDatePreferenceKey();

    /**
     * Copies conversationBackupFile into the temporary file, leaving out each record or secondary
     * record whose number attribute is in messagesToDelete, then verifies the copy and swaps it in
     * place of the original. Kept records are written as empty elements carrying all their
     * attributes, the root gets a recomputed count, and other start tags reaching this loop are
     * not copied. The result reports messagesDeleted as both the total and the successful count.
     */
    public OperationResult removeConversation(Context context, BackupFile conversationBackupFile, ContactNumbers messagesToDelete, final int recordsToBeDeleted, ProgressDialog dialog, Handler progressHandler) throws CustomException {
		OperationResult result = new OperationResult();

        int messagesDeleted = 0;
        int messagesSkipped = 0;

        // The serializer already holds this root tag open from getXmlSerializer; it is closed only
        // after the parse loop ends.
        final String rootElementName = getRootElementName();

        Writer writer = null;
        FileInputStream inputStream = null;
        try {
            String backupFilePath = conversationBackupFile.getFullPath();
            // The folder path is used as a plain prefix, so it must already end with a path
            // separator for the temporary file to land inside the folder.
            String tempFilePath = BackupFileHelper.Instance().getBackupFolder(context) + TemporaryFileName;

            LogHelper.logDebug("Trying to remove a conversation from: " + backupFilePath);

            // The wake lock is taken unconditionally here and released in the finally block
            // whatever the outcome.
            WakeLocker.acquireLock(context);

            File folder = new File(BackupFileHelper.Instance().getBackupFolder(context));

            // The folder must exist before createBackupWriter opens the temporary file inside it.
            if (!folder.exists()) {
                LogHelper.logDebug("Folder doesn't exist, trying to create: " + folder);
                //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();
            }

            writer = createBackupWriter(context, tempFilePath);

            // By now the declaration, creation comment, optional stylesheet instruction and open
            // root are written, so the loop only adds the root's count and the records.
            XmlSerializer serializer = getXmlSerializer(context, writer);

            inputStream = new FileInputStream(backupFilePath);

            XmlPullParser parser = createXmlPullParser();

            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(inputStream, null);

            int eventType = parser.getEventType();

            final String recordElementName = getRecordElementName();

            final String numberAttributeName = getNumberAttributeName();

            final String secondaryRecordElementName = getSecondaryRecordElementName();

            // END_TAG and TEXT events are ignored because each kept record is closed right after
            // its attributes, so content inside a primary record is not carried over by this loop.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equalsIgnoreCase(recordElementName)) {
                            String phoneNumber = getAttributeValue(parser, numberAttributeName);

                            // Kept records are counted in messagesSkipped, which is the figure
                            // later handed to verifyXml for its progress bar.
                            if (!messagesToDelete.containsNumber(phoneNumber)) {
                                messagesSkipped++;

                                // The record is re-emitted with an empty namespace, the parser's
                                // attribute names and values in source order, and closed at once.
                                serializer.startTag("", recordElementName);
                                int attributeCount = parser.getAttributeCount();

                                for (int index = 0; index < attributeCount; index++) {
                                    serializer.attribute("", parser.getAttributeName(index), getAttributeValue(parser, index));
                                }

                                serializer.endTag("", recordElementName);
                            } else {
                                messagesDeleted++;
                            }

                            // Progress moves for every record seen, kept or removed, so it matches
                            // a maximum taken from the root's count.
                            if (dialog != null)
                                dialog.incrementProgressBy(1);

                            break;
                        }

                        // This branch is live only when a subclass names a secondary element; the
                        // hook writes its inner content between the start and end tags written
                        // here.
                        if (secondaryRecordElementName != null && name.equalsIgnoreCase(secondaryRecordElementName)) {
                            String phoneNumber = getAttributeValue(parser, numberAttributeName);

                            if (!messagesToDelete.containsNumber(phoneNumber)) {
                                messagesSkipped++;

                                serializer.startTag("", secondaryRecordElementName);

                                processSecondaryElementDuringRemoveConversation(parser, serializer);

                                serializer.endTag("", secondaryRecordElementName);
                            } else {
                                messagesDeleted++;
                            }

                            if (dialog != null)
                                dialog.incrementProgressBy(1);

                            break;
                        }

                        // No tag is started for the input's root because the serializer already
                        // has one open; only the count attribute is added, and that must happen
                        // before the first record is written.
                        if (name.equalsIgnoreCase(rootElementName)) {
                            LogHelper.logDebug("Trying to load record count in file...");
                            String countString = parser.getAttributeValue("", "count");
                            // -1 marks that no usable count was found, so a missing or unparsable
                            // attribute leaves the output root without a count.
                            int recordCount = -1;

                            if (!TextUtils.isEmpty(countString)) {
                                LogHelper.logDebug("Found count string: " + countString);
                                try {
                                    recordCount = Integer.parseInt(countString);
                                } catch (NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse count to an integer: " + countString);
                                }
                            } else {
                                LogHelper.logDebug("Count not found.");
                                // With no count in the file the bar falls back to a fixed maximum
                                // of 10000.
                                if (dialog != null)
                                    dialog.setMax(10000);
                            }

                            if (recordCount >= 0) {
                                // The new count subtracts the caller's recordsToBeDeleted, not
                                // messagesDeleted. For example, count="500" with 20 gives
                                // count="480".
                                int newCount = recordCount - recordsToBeDeleted;
                                serializer.attribute("", "count", Integer.toString(newCount));

                                if (dialog != null)
                                    dialog.setMax(recordCount);
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }

            // Closes the root opened by getXmlSerializer; the input's own root end tag was ignored
            // by the loop.
            serializer.endTag("", rootElementName);
            serializer.endDocument();
            serializer.flush();

            // Closed here so the temporary file is complete on disk before verifyXml reparses it;
            // the finally block closes both again, which closeStream tolerates.
            writer.close();
            inputStream.close();

            // Verification runs unless the "Disable Verification" preference is set, and a failed
            // parse throws before the original file is touched.
            if (!PreferenceHelper.getBooleanPreference(context, "Disable Verification") && !verifyXml(context, tempFilePath, messagesSkipped, dialog, progressHandler))
                throw new CustomException(context.getString(R.string.verification_failed));

            LogHelper.logDebug("Preparing to copy the new backup on old...");
            // Swap order: an existing ".old" is deleted, the original is renamed to ".old", the
            // temporary file takes the original name, and only then is ".old" removed, so one copy
            // of the data stays on disk between steps.
            File originalFile = new File(backupFilePath);
            File fileToBeDeleted = new File(backupFilePath + ".old");
            if (originalFile.exists()) {
                if (fileToBeDeleted.exists())
                {
                    BackupFileHelper.Instance().deleteFile(context, fileToBeDeleted);
                }
                BackupFileHelper.Instance().renameFile(context, originalFile, fileToBeDeleted);
            }
            File newBackupFile = new File(tempFilePath);
            if (newBackupFile.exists()) {
                BackupFileHelper.Instance().renameFile(context, newBackupFile, originalFile);
                BackupFileHelper.Instance().deleteFile(context, fileToBeDeleted);
            }

            LogHelper.logDebug("File copied.");

            // The scan uses the final path, because after the rename nothing is left at the
            // temporary path.
            ScanFileForEmulatedStorage(context, conversationBackupFile.getFullPath());
        } catch (FileNotFoundException ex) {
            LogHelper.logError("Could not remove conversation", ex);

            String exceptionMessage = ex.getMessage();
            if (!TextUtils.isEmpty(exceptionMessage) && (exceptionMessage.contains("EACCES") || exceptionMessage.toLowerCase(Locale.US).contains("permission denied"))) {
                if (SdkHelper.hasKitKat())
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
                else
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
            }

            throw new CustomException(String.format(context.getString(R.string.file_not_found), ex.getMessage()));
        } catch (IOException ex) {
            LogHelper.logError("Could Not Remove Conversation", ex);
            LogHelper.logInfo("Count: " + messagesDeleted);
            throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
        } catch (SecurityException ex) {
            LogHelper.logError("Could Not Remove Conversation", ex);
            throw new CustomException(context.getString(R.string.external_sdcard_not_supported_new));
        } catch (Exception ex) {
            LogHelper.logError("Could Not Remove Conversation", ex);
            LogHelper.logInfo("Count: " + messagesDeleted);
            throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
        } finally {
            closeStream(writer);
            closeStream(inputStream);
            WakeLocker.releaseLock();
        }

		// Reached only when no exception escaped; failed is always 0, and the total is
		// messagesDeleted rather than the number of records read.
		result.setFailed(0);
		result.setSuccessful(messagesDeleted);
		result.setTotal(messagesDeleted);

        return result;
    }

    /**
     * Result of processSecondaryCursor that also carries the highest secondary ID and date seen,
     * which saveXmlIncremental uses to move its markers forward.
     */
    protected class BackupOperationResult extends OperationResult {
        public long LastId;

        public long LastDate;
    }

    /**
     * Hook for subclasses with secondary records to store their own markers; saveXmlIncremental
     * calls it only after a successful swap whose secondary total is above zero. The default does
     * nothing.
     */
    protected void setLastBackupSecondaryDetails(Context context, long lastId, long lastDate){
    }

    /**
     * saveXmlIncremental calls this only after the new file has replaced the old one, so a run
     * that throws earlier leaves both markers as they were and the same rows are selected again
     * next time.
     */
    public void setLastBackupDetails(Context context, long lastId, long lastDate) {
        PreferenceHelper.setLongPreference(context, getLastBackedupRecordIdPreferenceKey(), lastId);
        PreferenceHelper.setLongPreference(context, getLastBackedupRecordDatePreferenceKey(), lastDate);
    }

    /**
     * Returns true once the file parses all the way to END_DOCUMENT. messagesCounted is only
     * logged on failure and is not compared with totalRecords, which just sets the progress
     * maximum. Any open, read or parse error returns false instead of throwing.
     */
    public boolean verifyXml(Context context, String backupFile, int totalRecords, ProgressDialog dialog, Handler progressHandler) {
        Common.resetProgressHandler(dialog, progressHandler, R.string.verifying_backup, totalRecords);
        if (dialog != null)
            dialog.setProgress(0);

        int messagesCounted = 0;

        XmlPullParser parser = createXmlPullParser();
		FileInputStream inputStream = null;

        File folder = new File(BackupFileHelper.Instance().getBackupFolder(context));
		// Readability is checked on the backup folder, not on backupFile; a missing file is caught
		// below by the FileNotFoundException branch.
		if (folder.canRead()) {
			try {
				inputStream = new FileInputStream(backupFile);
				parser.setInput(inputStream, null);
                int eventType = parser.getEventType();

                final String recordElementName = getRecordElementName();
                final String secondaryRecordElementName = getSecondaryRecordElementName();

                while (eventType != XmlPullParser.END_DOCUMENT) {
					String name;
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
                        // Primary and secondary records are counted alike; every other element is
                        // passed over.
                        if (name.equalsIgnoreCase(recordElementName) || (secondaryRecordElementName != null && name.equalsIgnoreCase(secondaryRecordElementName))) {
							messagesCounted++;

							// Each attribute value is fetched and discarded; only whether the
							// parse completes decides the result.
							for (int innerIndex = 0; innerIndex < parser.getAttributeCount(); innerIndex++) {
								parser.getAttributeValue(innerIndex);
							}
                            if (dialog != null)
                                dialog.incrementProgressBy(1);
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					case XmlPullParser.TEXT:
						break;
					}
					eventType = parser.next();
				}
                return true;
			} catch (FileNotFoundException e) {
				LogHelper.logError("File Verification Failed", e);
				LogHelper.logInfo("Could not find file - " + backupFile);
				return false;
			} catch (XmlPullParserException e) {
				LogHelper.logError("File Verification Failed, Error Parsing Xml", e);
				LogHelper.logInfo("Count: " + messagesCounted);
				return false;
			} catch (IOException e) {
				LogHelper.logError("File Verification Failed", e);
				LogHelper.logInfo("Count: " + messagesCounted);
				return false;
			} catch (Exception e) {
				LogHelper.logError("File Verification Failed", e);
				LogHelper.logInfo("Count: " + messagesCounted);
				return false;
			} finally {
                // The stream is closed on every return path, and a close failure is only logged.
                if (inputStream != null)
                {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        LogHelper.logDebug("IOException " + ex.getMessage());
                    }
                }
			}
		} else {
            // Logs the app version next to the path before failing, so the log shows which build
            // could not read the folder.
            LogHelper.logInfo("App version: " + context.getString(R.string.app_version_name));
            LogHelper.logDebug("Could not read file: " + backupFile);
			return false;
		}
	}

    /**
     * When the preference named by preferenceKey is on, hands the finished backup to an add-on
     * content provider through ContentResolver.update, passing the file path, send type, debug
     * flag and client name. The returned int is the add-on's status: zero is success. Any other
     * value triggers a query for the add-on's log text, after which -1 and 1 become user-facing
     * errors and other values are only logged.
     */
    protected void callAddOn(Context context, Uri contentProvider, BackupFile backupFile, ProgressDialog dialog, Handler progressHandler, String preferenceKey, String sendParam, String clientAppName, String addOnFriendlyName, Boolean sendXslFileParam, String xslFileName) throws CustomException {
        if (PreferenceHelper.getBooleanPreference(context, preferenceKey)) {
            LogHelper.logDebug("Preparing to upload to " + addOnFriendlyName + "...");
            try {
                if (progressHandler != null)
                    progressHandler.sendMessage(Common.createMessageWithString(context, R.string.connector_sending_backup, addOnFriendlyName));

                // The dialog turns indeterminate while the add-on works, since no per-record
                // progress comes back.
                if (dialog != null)
                    dialog.setIndeterminate(true);

				ContentResolver resolver = context.getContentResolver();

				ContentValues values = new ContentValues();
				values.put("FileName", backupFile.getFullPath());
				values.put("SendType", sendParam);
				values.put("DebugEnabled", LogHelper.getLoggingEnabled());
				values.put("ClientAppName", clientAppName);

				// The extra file is the stylesheet in the backup folder, sent only when the caller
				// asks for it.
				if (sendXslFileParam)
					values.put("ExtraFileName", BackupFileHelper.Instance().getBackupFolder(context) + xslFileName);

                int result = resolver.update(contentProvider, values, null, null);

				if (result != 0) {
                    LogHelper.logDebug(addOnFriendlyName + " call did not succeed, trying to get logs...");
                    // clientAppName is passed as the selection string, and the first column of the
                    // first row is logged as the add-on's error text; the cursor is closed even
                    // when reading it fails.
                    Cursor resultCursor = resolver.query(contentProvider, null, clientAppName, null, null);

					if (resultCursor != null) {
						try {
							resultCursor.moveToFirst();
							LogHelper.logError(resultCursor.getString(0));
						} catch (Exception error) {
							LogHelper.logError("Could not get error from " + addOnFriendlyName, error);
						} finally {
							resultCursor.close();
						}
					}
				}

				// For example, -1 throws the settings-incomplete error and 1 the network error,
				// while a status of 2 is only logged and the method returns normally.
				switch (result) {
				case -1:
                    LogHelper.logError("Settings incomplete for " + addOnFriendlyName);
					throw new CustomException(String.format(context.getString(R.string.connector_settings_incomplete), addOnFriendlyName));
				case 1:
                    LogHelper.logError("Network error occured trying to upload to " + addOnFriendlyName);
                    throw new CustomException(context.getString(R.string.network_error));
				}

			} catch (IllegalArgumentException ex) {
                // An IllegalArgumentException from the resolver, which it raises when no provider
                // answers the URI, is reported as the add-on not being found.
                LogHelper.logError("AddOn call failed for " + addOnFriendlyName, ex);
				throw new CustomException(String.format(context.getString(R.string.connector_not_found), addOnFriendlyName));
			} catch (CustomException ce) {
				// Rethrown unchanged so the -1 and 1 errors above are not rewrapped by the generic
				// catch below.
				throw ce;
			} catch (Exception ex) {
                LogHelper.logError("AddOn call failed for " + sendParam, ex);
                throw new CustomException(String.format(context.getString(R.string.connector_sending_backup_failed), addOnFriendlyName, ex.getMessage()));
			}

            LogHelper.logDebug("File upload finished.");
        }
    }

	/**
	 * When the XSL preference is on, copies the asset named by getXslFileName into the backup
	 * folder unless a file of that name is already there, so an existing stylesheet is never
	 * overwritten. Failures are logged and swallowed, so a missing stylesheet never fails a
	 * backup.
	 */
	protected void CopyXslFile(Context context) {
        if (PreferenceHelper.getBooleanPreference(context, getAddXslPreferenceKey())) {
            String xslFileName = getXslFileName();
            String outputFileName = BackupFileHelper.Instance().getBackupFolder(context) + xslFileName;

            File outputFile = new File(outputFileName);

            if (outputFile.exists()) {
                LogHelper.logDebug("Xsl file already exists at: " + outputFileName + ", not copying.");
			} else {
                LogHelper.logDebug("Trying to copy " + xslFileName + " from assets to: " + outputFileName);

				AssetManager assetManager = context.getAssets();

                InputStream fileInputStream = null;
                OutputStream fileOutputStream = null;
				try {
                    fileInputStream = assetManager.open(xslFileName);
                    File newFile = new File(outputFileName);
                    // Files that BackupFileHelper reports as not directly writable go through
                    // MediaFileHelper's stream; all others use a plain FileOutputStream.
                    Boolean isExternalFile = BackupFileHelper.Instance().isFileNotDirectlyWritable(context, newFile);
                    if (isExternalFile){
                        fileOutputStream = MediaFileHelper.Instance().createOutputStream(context, newFile);
                    } else {
                        fileOutputStream = new FileOutputStream(outputFileName);
                    }
					// Copies in 1024-byte chunks until read returns -1; only len bytes of each
					// chunk are written, so a short final chunk is not padded.
					byte[] buf = new byte[1024];

					int len;
					while ((len = fileInputStream.read(buf)) != -1) {
						fileOutputStream.write(buf, 0, len);
					}

					// Closed before the scan so the copy is complete on disk; the finally block
					// closes both streams again, which closeStream tolerates.
					fileInputStream.close();
					fileOutputStream.flush();
					fileOutputStream.close();
                    LogHelper.logDebug("Finished Copying " + xslFileName + " from assets to: " + outputFileName);
                    ScanFileForEmulatedStorage(context, outputFileName);
                } catch (Exception e) {
                    LogHelper.logError("Could not copy " + xslFileName + " from assets to: " + outputFileName, e);
				} finally {
                    closeStream(fileInputStream);
                    closeStream(fileOutputStream);
                }
			}
		}
	}

	/**
	 * Runs only after verification has passed or been skipped: stylesheet copy first, then a scan
	 * of the backup file, then the subclass tasks, whose CustomException reaches the caller.
	 */
	private void performLocalPostBackupTasks(Context context,
			BackupFile backupFile, ProgressDialog dialog, Handler progressHandler)
			throws CustomException {
		CopyXslFile(context);
        ScanFileForEmulatedStorage(context,backupFile.getFullPath());

		performPostBackupTasks(context, backupFile, dialog, progressHandler);
	}

    /**
     * Scanning is handed to ICSWrapper only on API level 11 or later; on older versions nothing
     * happens.
     */
    protected void ScanFileForEmulatedStorage(Context context, String fileName) {
        if (SdkHelper.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB){
            ICSWrapper.ScanFileForEmulatedStorage(context, fileName);
        }
    }

    /**
     * Subclass hook run after each successful full or archive backup; a CustomException it throws
     * is rethrown to the caller of createBackup.
     */
    protected abstract void performPostBackupTasks(Context context, BackupFile backupFile, ProgressDialog dialog, Handler progressHandler)
			throws CustomException;

	/**
	 * Prepares the serializer in a fixed order: indentation feature, output writer, UTF-8
	 * standalone declaration, a creation comment, the optional stylesheet instruction and an open
	 * root start tag. The root is left open with no attributes so the caller can add count before
	 * the first child, since XmlSerializer accepts attributes only directly after startTag.
	 */
	private KXmlSerializer getXmlSerializer(Context context, Writer myWriter)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
        KXmlSerializer serializer = createXmlSerializer(context);
        serializer.setFeature(SerializerFeature, true);
        serializer.setOutput(myWriter);
        serializer.startDocument("UTF-8", true);

        // The creation time is formatted as day/month/year with 24-hour time in the device's
        // default time zone, with a fixed US locale so digits do not vary by language.
        String comment = "File Created By " + context.getString(R.string.app_name) + " v" + context.getString(R.string.app_version_name) + " on " +
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());

        serializer.comment(comment);

        if (PreferenceHelper.getBooleanPreference(context, getAddXslPreferenceKey()))
            serializer.processingInstruction(mXslTag);

        serializer.startTag("", getRootElementName());

        return serializer;
    }

	/**
	 * Both lookups return an empty string instead of null, so callers can pass the result straight
	 * to the serializer or to containsNumber without a null check.
	 */
	protected String getAttributeValue(XmlPullParser parser, int attributeIndex) {
		String value = parser.getAttributeValue(attributeIndex);
		if (value == null)
			value = "";
		return value;
	}

	private String getAttributeValue(XmlPullParser parser, String attributeName) {
		String value = parser.getAttributeValue("", attributeName);
		if (value == null)
			value = "";
		return value;
	}

	/**
	 * Picks the writer for a path: a MediaFileHelper stream wrapped in an OutputStreamWriter when
	 * BackupFileHelper says the file cannot be written directly, otherwise a FileWriter. The
	 * caller owns the writer and must close it.
	 */
	private Writer createBackupWriter(Context context, String backupFilePath)
			throws IOException {
		File backupFile = new File(backupFilePath);
		Writer myWriter;
		if (BackupFileHelper.Instance().isFileNotDirectlyWritable(context, backupFile)) {
			OutputStream os = MediaFileHelper.Instance().createOutputStream(context, backupFile);
			myWriter = new OutputStreamWriter(os);
		} else {
			myWriter = new FileWriter(backupFilePath);
		}
		return myWriter;
	}

    /**
     * Closes a stream that an error may have left open. Closing it again after a plain close does
     * nothing, and a failure to close is only logged.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                LogHelper.logDebug("IOException " + ex.getMessage());
            }
        }
    }

    /**
     * A new parser is asked for on every read pass: removal, verification and copying the existing
     * archive.
     */
    protected abstract XmlPullParser createXmlPullParser();

    protected abstract KXmlSerializer createXmlSerializer(Context context);

    /**
     * Writes every matching row straight to the target path, primary rows first and then any
     * secondary rows, with count set to the sum of both cursors' sizes before the first record.
     * The file is closed, verified and then passed to the post-backup tasks. Total counts every
     * row visited, and failed counts rows that exportRecord rejected.
     */
    private OperationResult saveXml(Context context, BackupFile backupFile,
                                    Boolean useWakeLock, ProgressDialog dialog, Handler progressHandler) throws CustomException {
        String rootElementName = getRootElementName();

        ContactsHelper.setupContactNameSettings();

        OperationResult result = new OperationResult();

		int messagesFailed = 0;
        int messagesBackedUp = 0;
        int messagesCounted = 0;

        String backupFilePath = backupFile.getFullPath();

        LogHelper.logDebug("Creating new Backup File:" + backupFilePath);

        Cursor cursor = null;
        Cursor secondaryCursor = null;

		Writer myWriter = null;
		Boolean addReadableDate = PreferenceHelper.getBooleanPreference(context, getAddReadableDatePreferenceKey());
        Boolean addNames = PreferenceHelper.getBooleanPreference(context, getAddContactNamePreferenceKey());
        // The time-zone flag and the current zone are read once and handed to every exportRecord
        // call, so the whole file uses one zone even if the device's zone changes mid-run.
        boolean adjustTimeZone = getAdjustTimeZoneSetting(context);
        TimeZone currentTimeZone = TimeZone.getDefault();

        DateFormat df = null;
        int contactNameColumnIndex = -1;

        mContacts = new HashMap<String, String>();

        HashMap<String, Integer> columnList = null;
        try {
            // The lock is taken only when asked, and the finally block releases it under the same
            // condition.
            if (useWakeLock)
                WakeLocker.acquireLock(context);

            // Blocks for up to about 200 seconds while external storage is not mounted, then
            // carries on either way.
            waitForStorageToBeReady(dialog, progressHandler);

            Common.resetProgressHandler(dialog, progressHandler, R.string.backing, 1);

            File folder = new File(BackupFileHelper.Instance().getBackupFolder(context));

			if (!folder.exists()) {
                //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();
            }

			// A folder that cannot be written sends control to processFileAccessError, which
			// always throws.
			if (folder.canWrite()) {
                // columnList comes from Common.loadColumnList with the mandatory names, its keys
                // become the projection, and rows are read in ascending date order.
                columnList = Common.loadColumnList(context, getContentUri(), getMandatoryColumnNames());
                cursor = context.getContentResolver().query(getContentUri(), Common.createProjection(columnList), getConversationFilter(context, columnList), null, "date ASC");

                // The full backup passes -1 as the secondary cursor's filter date.
                secondaryCursor = createSecondaryCursor(context, -1);

                // Only both cursors being null counts as no records. A null primary cursor is
                // replaced by an empty MatrixCursor with the same projection, so getCount, column
                // lookups and moveToNext work unchanged below.
                if (cursor == null && secondaryCursor == null) {
                    LogHelper.logDebug("Could not find any records.");
                    throw new CustomException(context.getString(R.string.could_not_find_records));
                }
                if (cursor == null)
                    cursor = new MatrixCursor(Common.createProjection(columnList));

                myWriter = createBackupWriter(context, backupFilePath);

                KXmlSerializer serializer = getXmlSerializer(context, myWriter);

                // For example, 120 primary rows and 30 secondary rows give count="150" and a
                // progress maximum of 150.
                int totalCount = cursor.getCount();

                if (secondaryCursor != null)
                    totalCount+= secondaryCursor.getCount();

                serializer.attribute("", "count", Integer.toString(totalCount));
                if (dialog != null)
                    dialog.setMax(totalCount);

				// Readable dates are switched off when the projection has no date column;
				// otherwise the format comes from Common.getDateFormatToUse.
				if (addReadableDate) {
                    if (cursor.getColumnIndex("date") < 0) {
                        addReadableDate = false;
                    } else {
                        df = Common.getDateFormatToUse(context);
                    }
                }

                Set<String> mandatoryColumnSet = new HashSet<>(Arrays.asList(getMandatoryColumnNames()));

                // The column is looked up by the same name as the number attribute; if the
                // projection lacks it, contact names are switched off for the whole run.
                if (addNames) {
                    contactNameColumnIndex = cursor.getColumnIndex(getNumberAttributeName());
                    if (contactNameColumnIndex < 0)
                        addNames = false;
                }

                while (cursor.moveToNext()) {
                    messagesCounted++;

                    // exportRecord returns true for a failed row; the failure is counted and the
                    // loop moves on to the next row.
                    if (exportRecord(context, serializer, cursor, mandatoryColumnSet, addReadableDate, df, addNames, contactNameColumnIndex, adjustTimeZone, currentTimeZone))
                        messagesFailed++;
                    else
                        messagesBackedUp++;

                    if (dialog != null)
                        dialog.incrementProgressBy(1);
                }

                if (secondaryCursor != null) {
                    // Secondary rows follow the primary rows; oldCount is 0 because no earlier
                    // file is merged here, and their three counts are added to the totals.
                    OperationResult secondaryResult = processSecondaryCursor(context, secondaryCursor, serializer, dialog, addReadableDate, df, addNames, adjustTimeZone, currentTimeZone, 0);
                    messagesFailed += secondaryResult.getFailed();
                    messagesBackedUp += secondaryResult.getSuccessful();
                    messagesCounted += secondaryResult.getTotal();
                }

                // The document is finished and the writer closed before verifyXml opens the same
                // file.
                serializer.endTag("", rootElementName);
                serializer.endDocument();
                serializer.flush();

                myWriter.close();

                // Each cursor is set to null after closing so the finally block does not close it
                // a second time.
                cursor.close();
                cursor = null;

                if (secondaryCursor != null)
                {
                    secondaryCursor.close();
                    secondaryCursor = null;
                }

                if (!PreferenceHelper.getBooleanPreference(context, "Disable Verification") && !verifyXml(context, backupFilePath, messagesCounted, dialog, progressHandler))
                    throw new CustomException(context.getString(R.string.verification_failed));

                // Post-backup tasks run only after verification has passed or been turned off.
                performLocalPostBackupTasks(context, backupFile, dialog, progressHandler);
            } else {
                LogHelper.logDebug("No Write Access to file: " + backupFilePath);
                processFileAccessError(context, backupFilePath);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is mapped the same way as in removeConversation: EACCES or
            // "permission denied" text becomes an ExternalSDCardException.
            LogHelper.logError("Error Creating Backup File", ex);

            String exceptionMessage = ex.getMessage();
            if (!TextUtils.isEmpty(exceptionMessage) && (exceptionMessage.contains("EACCES") || exceptionMessage.toLowerCase(Locale.US).contains("permission denied"))) {
                if (SdkHelper.hasKitKat())
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
                else
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
            }

            throw new CustomException(String.format(context.getString(R.string.file_not_found), ex.getMessage()));
        } catch (IOException ex) {
            // A full card is recognised by ENOSPC, EDQUOT or "no space" in the message and
            // reported with the storage-full text instead of the raw message.
            LogHelper.logError("Error Creating Backup File", ex);
            String exceptionMessage = ex.getMessage();
            if (!TextUtils.isEmpty(exceptionMessage) && (exceptionMessage.contains("ENOSPC") || exceptionMessage.contains("EDQUOT") || exceptionMessage.toLowerCase(Locale.US).contains("no space"))) {
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), context.getString(R.string.storage_card_full)));
            } else {
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
            }
        } catch (CustomException ex) {
            // A CustomException, such as a verification failure, is rethrown unchanged after the
            // row count is logged.
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + messagesCounted);
            throw ex;
        } catch (SecurityException ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            if (SdkHelper.hasKitKat())
                throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
            else
                throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
        } catch (IllegalArgumentException ex) {
            // For an "Invalid column" message each column name in columnList is logged, so the
            // projection can be matched against the provider's real columns.
            LogHelper.logError("Error Creating Backup File", ex);
            String exceptionMessage = ex.getMessage();

            if (!TextUtils.isEmpty(exceptionMessage) && exceptionMessage.contains("Invalid column")) {
                LogHelper.logInfo("ColumnList follows:");
                if (columnList != null) {
                    try {
                        for (String key : columnList.keySet()) {
                            LogHelper.logInfo(key);
                        }
                    } catch (Exception printException) {
                        LogHelper.logError("Could not log columnList", printException);
                    }
                }
            }
            throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
        } catch (Exception ex) {
            LogHelper.logError("Error Creating Backup File", ex);
            LogHelper.logInfo("Count: " + messagesCounted);
            throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
        } finally {
            // Cursors, writer, wake lock and contact cache are released on every path, success or
            // failure.
            if (cursor != null)
                cursor.close();
            if (secondaryCursor != null)
                secondaryCursor.close();
            closeStream(myWriter);

            if (useWakeLock)
                WakeLocker.releaseLock();

            mContacts.clear();
        }
        result.setFailed(messagesFailed);
		result.setSuccessful(messagesBackedUp);
		result.setTotal(messagesCounted);

        LogHelper.logDebug("Backup Completed for: " + messagesCounted + " records");

        return result;
    }

    /**
     * Never returns normally. On KitKat or later, if the path, absolute or canonical, starts with
     * the first external card path from ExternalStorageHelperKitKat, it throws
     * ExternalSDCardException; every other case throws BackupRestoreException naming the file.
     */
    private void processFileAccessError(Context context, String fileToBeWritten) throws Exception {
        if (SdkHelper.hasKitKat()) {
            File[] storages = ExternalStorageHelperKitKat.getExternalStorageCardPaths(context);

            if (storages != null && storages.length > 0) {
                File outputFile = new File(fileToBeWritten);
                ExternalStorageHelperKitKat.logExternalStorageProperties(outputFile);

                String sdPath = storages[0].getAbsolutePath();

                if (outputFile.getAbsolutePath().startsWith(sdPath) || BackupFileHelper.getCanonicalPath(outputFile).startsWith(sdPath)) {
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
                }
            }
        }
        throw new BackupRestoreException(String.format(context.getString(R.string.could_not_write_backup_file), fileToBeWritten), false);
    }

    /**
     * Archive mode: selects rows newer than the stored ID and date markers, and if any exist
     * writes the old file's records followed by the new rows to the temporary file, verifies it,
     * swaps it in and moves the markers forward. With no new rows nothing is written and only the
     * date marker is stored. The returned counts cover new rows only; copied old records are not
     * included.
     */
    private OperationResult saveXmlIncremental(Context context, BackupFile backupFile, Boolean useWakeLock,
                                               ProgressDialog dialog, Handler progressHandler) throws CustomException {
        int messagesBackedUp = 0;
        int messagesFailed = 0;
        int messagesCounted;

        long lastId;
        long lastDate;

        Cursor cursor = null;
        Cursor secondaryCursor = null;
        Writer myWriter = null;
        DateFormat df = null;
        Date contactNameDate = null;
        int contactNameColumnIndex = -1;

        mContacts = new HashMap<String, String>();

        OperationResult result = new OperationResult();
        BackupOperationResult secondaryResult = null;

        try {
            messagesCounted = 0;

            String backupFilePath;

            String backupFileSource;

            String tempFilePath;

            try
            {
                if (useWakeLock)
                    WakeLocker.acquireLock(context);

                waitForStorageToBeReady(dialog, progressHandler);

                Common.resetProgressHandler(dialog, progressHandler, R.string.backing, 1);

                ContactsHelper.setupContactNameSettings();

                tempFilePath = BackupFileHelper.Instance().getBackupFolder(context) + TemporaryFileName;

                backupFilePath = backupFile.getFullPath();
                backupFileSource = backupFilePath;

                LogHelper.logDebug("Creating Archive Mode Backup:" + backupFilePath);

                Boolean addReadableDate = PreferenceHelper.getBooleanPreference(context, getAddReadableDatePreferenceKey());
                Boolean addNames = PreferenceHelper.getBooleanPreference(context, getAddContactNamePreferenceKey());

                lastId = getLastBackedupRecordId(context);
                lastDate = getLastBackedupRecordDate(context);

                boolean oldFileExists = BackupFileHelper.Instance().backupExists(backupFile);

                LogHelper.logDebug("Old Backup File exists: " + oldFileExists);

                // A missing file with both markers set throws with a message naming the file;
                // otherwise the markers are reset to -1 so every row qualifies.
                if (!oldFileExists) {
                    if (lastId > 0 && lastDate > 0) {
                        throw new CustomException(String.format(context.getString(R.string.archive_mode_file_not_found_scheduler), backupFile.getFileName()));
                    } else {
                        lastId = -1;
                        lastDate = -1;
                    }
                }


                File folder = new File(BackupFileHelper.Instance().getBackupFolder(context));

                if (!folder.exists()) {
                    // mkdir creates only the last path segment, unlike the mkdirs used by saveXml
                    // and removeConversation.
                    folder.mkdir();
                }
                if (folder.canWrite()) {
                    // For example, lastId 120 and lastDate 5000 give "( _id > 120 OR date > 5000
                    // )", while a lastDate of 0 gives "( _id > 120 )"; a non-empty subclass filter
                    // is then appended with AND.
                    String filterString = "( _id > " + lastId;

                    if (lastDate != 0)
                        filterString += " OR date > " + lastDate;

                    filterString += " )";

                    //Conversations
                    HashMap<String, Integer> columnList = Common.loadColumnList(context, getContentUri(), getMandatoryColumnNames());
                    LogHelper.logDebug("Loaded " + columnList.size() + " columns.");

                    String specificColumnFilter = getConversationFilter(context, columnList);

                    if (specificColumnFilter != null && specificColumnFilter.length() > 0)
                        filterString += " AND " + specificColumnFilter;

                    cursor = context.getContentResolver().query(getContentUri(), Common.createProjection(columnList), filterString, null, "date ASC");

                    //Secondary
                    secondaryCursor = createSecondaryCursor(context, lastDate);

                    // The secondary hook is given the date marker as its filter date. As in
                    // saveXml, a null primary cursor becomes an empty MatrixCursor.
                    if (cursor == null && secondaryCursor == null) {
                        LogHelper.logDebug("Could not find any records.");
                        throw new CustomException(context.getString(R.string.could_not_find_records));
                    }
                    if (cursor == null)
                        cursor = new MatrixCursor(Common.createProjection(columnList));

                    // The temporary file is created only when at least one cursor has rows.
                    if (cursor.getCount() > 0 || (secondaryCursor != null && secondaryCursor.getCount() > 0)) {
                        int oldCount = 0;

                        if (addReadableDate) {
                            df = Common.getDateFormatToUse(context);
                            contactNameDate = new Date();
                        }

                        Set<String> mandatoryColumnSet = new HashSet<>(Arrays.asList(getMandatoryColumnNames()));

                        // Output goes to the temporary file, so the existing archive stays
                        // untouched until the swap.
                        myWriter = createBackupWriter(context, tempFilePath);

                        KXmlSerializer serializer = getXmlSerializer(context, myWriter);

                        final String rootElementName = getRootElementName();

                        final String recordElementName = getRecordElementName();

                        final String numberAttributeName = getNumberAttributeName();

                        int backupRecordCount = cursor.getCount();

                        if (secondaryCursor != null)
                            backupRecordCount += secondaryCursor.getCount();

                        // With an old file, its records are copied first and its count becomes old
                        // plus new: count="300" with 25 new rows gives count="325". Without one,
                        // the count is just the new rows.
                        if (oldFileExists) {
                            oldCount = this.processExistingBackupFile(context, backupFilePath, progressHandler, serializer, dialog, addReadableDate, addNames, rootElementName, recordElementName, getSecondaryRecordElementName(), getChildRootElementName(), getChildRecordElementName(), numberAttributeName, df, contactNameDate, backupRecordCount);
                        } else {
                            serializer.attribute("", "count", Integer.toString(backupRecordCount));
                        }

                        // The bar is reset after the old records are copied, so it now tracks only
                        // the new rows.
                        Common.resetProgressHandler(dialog, progressHandler, R.string.backing, backupRecordCount);

                        int idColumnIndex = cursor.getColumnIndex("_id");
                        int dateColumnIndex = cursor.getColumnIndex("date");

                        if (addReadableDate) {
                            if (dateColumnIndex < 0)
                                addReadableDate = false;
                        }

                        if (addNames) {
                            contactNameColumnIndex = cursor.getColumnIndex(numberAttributeName);
                            if (contactNameColumnIndex < 0)
                                addNames = false;
                        }

                        boolean adjustTimeZone = getAdjustTimeZoneSetting(context);
                        TimeZone currentTimeZone = TimeZone.getDefault();

                        // Both markers keep the largest _id and date seen: with lastId 120 and new
                        // rows 121 to 125, lastId ends at 125.
                        while (cursor.moveToNext()) {
                            long messageId = cursor.getLong(idColumnIndex);

                            if (lastId < messageId)
                                lastId = messageId;

                            long messageDate = cursor.getLong(dateColumnIndex);

                            if (lastDate < messageDate)
                                lastDate = messageDate;

                            messagesCounted++;
                            if (exportRecord(context, serializer, cursor, mandatoryColumnSet, addReadableDate, df, addNames, contactNameColumnIndex, adjustTimeZone, currentTimeZone))
                                messagesFailed++;
                            else
                                messagesBackedUp++;

                            if (dialog != null)
                                dialog.incrementProgressBy(1);
                        }

                        if (secondaryCursor != null) {
                            // The secondary rows are written after the primary rows, and their
                            // LastDate raises the shared date marker if it is later.
                            secondaryResult = processSecondaryCursor(context, secondaryCursor, serializer, dialog, addReadableDate, df, addNames, adjustTimeZone, currentTimeZone, oldCount);
                            messagesFailed += secondaryResult.getFailed();
                            messagesBackedUp += secondaryResult.getSuccessful();
                            messagesCounted += secondaryResult.getTotal();

                            if (lastDate < secondaryResult.LastDate)
                                lastDate = secondaryResult.LastDate;
                        }

                        serializer.endTag("", rootElementName);
                        serializer.endDocument();
                        serializer.flush();

                        myWriter.close();

                        cursor.close();
                        cursor = null;

                        if (secondaryCursor != null)
                        {
                            secondaryCursor.close();
                            secondaryCursor = null;
                        }

                        // The expected figure given to verifyXml covers old and new records, which
                        // only sets the progress maximum.
                        if (!PreferenceHelper.getBooleanPreference(context, "Disable Verification") && !verifyXml(context, tempFilePath, messagesCounted + oldCount, dialog, progressHandler)) {
                            throw new CustomException(context.getString(R.string.verification_failed));
                        }

                        // Same delete, rename, rename, delete order as removeConversation, so one
                        // copy always stays on disk.
                        LogHelper.logDebug("Preparing to copy the new backup on old...");
                        File originalFile = new File(backupFileSource);
                        File fileToBeDeleted = new File(backupFileSource + ".old");
                        if (originalFile.exists()) {
                            if (fileToBeDeleted.exists()) {
                                BackupFileHelper.Instance().deleteFile(context, fileToBeDeleted);
                            }
                            BackupFileHelper.Instance().renameFile(context, originalFile, fileToBeDeleted);
                        }
                        File newBackupFile = new File(tempFilePath);
                        if (newBackupFile.exists()) {
                            BackupFileHelper.Instance().renameFile(context, newBackupFile, originalFile);
                            BackupFileHelper.Instance().deleteFile(context, fileToBeDeleted);
                        }

                        LogHelper.logDebug("File copied.");

                        // Markers are saved only after the swap succeeds. The secondary markers
                        // get the secondary LastId together with the combined date marker.
                        setLastBackupDetails(context, lastId, lastDate);

                        if (secondaryResult != null && secondaryResult.getTotal() > 0)
                            setLastBackupSecondaryDetails(context, secondaryResult.LastId, lastDate);

                        performLocalPostBackupTasks(context, backupFile, dialog, progressHandler);
                    } else {
                        // No new rows: only the date marker is stored, using the current time in
                        // milliseconds when it was 0, while -1 is stored as it is; the ID marker
                        // is left alone and all counts stay 0.
                        if (lastDate == 0) {
                            lastDate = System.currentTimeMillis();
                        }
                        PreferenceHelper.setLongPreference(context, getLastBackedupRecordDatePreferenceKey(), lastDate);

                        result.setMessage(context.getString(R.string.no_new_records_to_backup));
                    }
                } else {
                    LogHelper.logDebug("No Write Access to file: " + tempFilePath);
                    processFileAccessError(context, tempFilePath);
                }
            } catch (FileNotFoundException ex) {
                // Exception mapping matches saveXml, with the same EACCES and no-space text
                // checks.
                LogHelper.logError("Error Creating Backup File", ex);

                String exceptionMessage = ex.getMessage();
                if (!TextUtils.isEmpty(exceptionMessage) && (exceptionMessage.contains("EACCES") || exceptionMessage.toLowerCase(Locale.US).contains("permission denied"))) {
                    if (SdkHelper.hasKitKat())
                        throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
                    else
                        throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
                }

                throw new CustomException(String.format(context.getString(R.string.file_not_found), ex.getMessage()));
            } catch (IOException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                String exceptionMessage = ex.getMessage();
                if (!TextUtils.isEmpty(exceptionMessage) && (exceptionMessage.contains("ENOSPC") || exceptionMessage.contains("EDQUOT") || exceptionMessage.toLowerCase(Locale.US).contains("no space"))) {
                    throw new CustomException(String.format(context.getString(R.string.error_during_backup), context.getString(R.string.storage_card_full)));
                } else {
                    throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
                }
            } catch (IllegalArgumentException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                String exceptionMessage = ex.getMessage();
                // A "does not match start" message, raised while reading the existing file, is
                // reported as a corrupt or encrypted file.
                if (!TextUtils.isEmpty(exceptionMessage) && exceptionMessage.contains("does not match start")) {
                    throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
                } else {
                    throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
                }
            } catch (CustomException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                LogHelper.logInfo("Count: " + messagesCounted);
                throw ex;
            } catch (SecurityException ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                if (SdkHelper.hasKitKat())
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_kitkat));
                else
                    throw new ExternalSDCardException(context.getString(R.string.external_sdcard_not_supported_new));
            } catch (Exception ex) {
                LogHelper.logError("Error Creating Backup File", ex);
                LogHelper.logInfo("Count: " + messagesCounted);
                throw new CustomException(String.format(context.getString(R.string.error_during_backup), ex.getMessage()));
            }
        } finally {
            // The outer finally releases cursors, writer, wake lock and cache even when the inner
            // catches have thrown.
            if (cursor != null)
                cursor.close();
            if (secondaryCursor != null)
                secondaryCursor.close();
            closeStream(myWriter);

            if (useWakeLock)
                WakeLocker.releaseLock();

            mContacts.clear();
        }
        // Counts cover only rows read from the provider in this run, not records copied from the
        // old file.
        result.setFailed(messagesFailed);
		result.setSuccessful(messagesBackedUp);
		result.setTotal(messagesCounted);

        LogHelper.logDebug("Backup Completed for: " + messagesCounted + " records");

        return result;
    }

    /**
     * Default returns a fresh result without reading the cursor or writing anything; an override
     * must write its elements inside the open root and report its counts and markers in the
     * result.
     */
    protected BackupOperationResult processSecondaryCursor(Context context, Cursor secondaryCursor, KXmlSerializer serializer, ProgressDialog dialog, final Boolean addReadableDate, final DateFormat dateFormat, final Boolean addNames, boolean adjustTimeZone, TimeZone currentTimeZone, int oldCount) throws CustomException, IllegalArgumentException, IllegalStateException, IOException{
        return new BackupOperationResult();
    }

    /**
     * Default writes nothing, so kept secondary records become empty elements.
     */
    protected void processSecondaryElementDuringRemoveConversation(XmlPullParser parser, XmlSerializer serializer)  throws IllegalArgumentException,
            IllegalStateException, IOException, XmlPullParserException {

    }

    /**
     * Default null means only primary rows are backed up; the full backup passes -1 and archive
     * mode passes its date marker.
     */
    protected Cursor createSecondaryCursor(Context context, long filterDate) throws CustomException {
        return null;
    }

    /**
     * Copies the old archive's content into the already-open serializer without reopening or
     * closing the root, so the new rows that follow land inside the same root. Returns the number
     * of records and secondary records copied; child records are copied but not counted.
     */
    private int processExistingBackupFile(Context context,
                                          String backupFilePath, Handler progressHandler, KXmlSerializer serializer,
                                          ProgressDialog dialog, boolean addReadableDate, boolean addNames, String rootElementName, String recordElementName, String secondaryRecordElementName,
                                          String childRootElementName, String childRecordElementName,
                                          String numberAttributeName, DateFormat df, Date contactNameDate, int newRecords) throws XmlPullParserException, IllegalArgumentException, IllegalStateException, IOException {
        LogHelper.logDebug("Starting to process existing backup file...");

        //set dialog to new mode.
        if (progressHandler != null)
            progressHandler.sendEmptyMessage(R.string.processing_existing_backup);

        int oldCount = 0;
        Boolean countAdded = false;

        // The stream is opened before the try, so a failure to open leaves nothing to close and
        // the exception goes straight to saveXmlIncremental.
        InputStream oldBackupFileStream = new FileInputStream(backupFilePath);
        try {
            XmlPullParser parser = createXmlPullParser();

            parser.setInput(oldBackupFileStream, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is read before the switch; only the tag branches use it.
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // Start tag and attributes are copied here, while the matching end tag
                        // comes later through the END_TAG branch.
                        if (name.equalsIgnoreCase(recordElementName) || (secondaryRecordElementName != null && name.equalsIgnoreCase(secondaryRecordElementName))) {
                            serializer.startTag("", name);

                            int attributeCount = parser.getAttributeCount();

                            for (int index = 0; index < attributeCount; index++) {
                                serializer.attribute("", parser.getAttributeName(index), getAttributeValue(parser, index));
                            }
                            oldCount++;

                            if (dialog != null)
                                dialog.incrementProgressBy(1);
                            break;
                        }

                        // The "data" attribute of a child record goes through attributeBase64;
                        // every other attribute is copied as plain text.
                        if (childRecordElementName != null && name.equalsIgnoreCase(childRecordElementName)) {
                            serializer.startTag("", childRecordElementName);

                            int attributeCount = parser.getAttributeCount();

                            for (int index = 0; index < attributeCount; index++) {
                                String attributeName = parser.getAttributeName(index);
                                if (attributeName.equals("data")) {
                                    serializer.attributeBase64("data", getAttributeValue(parser, index));
                                } else {
                                    serializer.attribute("", attributeName, getAttributeValue(parser, index));
                                }
                            }
                            break;
                        }

                        // Count becomes the file's count plus newRecords. A missing or unparsable
                        // count counts as 0, so the output count is then newRecords alone.
                        if (name.equalsIgnoreCase(rootElementName)) {
                            LogHelper.logDebug("Trying to load record count in file...");
                            String countString = parser.getAttributeValue("", "count");
                            int recordCount = 0;
                            if (countString != null && countString != "") {
                                LogHelper.logDebug("Found count string: " + countString);
                                try {
                                    recordCount = Integer.parseInt(countString);
                                } catch (NumberFormatException e) {
                                    LogHelper.logDebug("Could not parse count to an integer: " + countString);
                                }
                            } else {
                                LogHelper.logDebug("Count not found.");
                                if (dialog != null)
                                    dialog.setMax(10000);
                            }
                            int newCount = recordCount + newRecords;

                            serializer.attribute("", "count", Integer.toString(newCount));

                            if (dialog != null)
                                dialog.setMax(recordCount);
                            countAdded = true;
                        } else {
                            // Any other element, such as a child root, is copied with its
                            // attributes so the nesting survives.
                            serializer.startTag("", name);
                            int attributeCount = parser.getAttributeCount();

                            for (int index = 0; index < attributeCount; index++) {
                                serializer.attribute("", parser.getAttributeName(index), getAttributeValue(parser, index));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The root end tag is skipped so the root stays open for new rows; every
                        // other end tag is mirrored.
                        if (name.equalsIgnoreCase(rootElementName)) {
                            LogHelper.logDebug("Found End Tag for " + rootElementName + " finishing processing of existing file.");
                        } else {
                            serializer.endTag("", name);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }
        } finally {
            closeStream(oldBackupFileStream);
        }
        // When no record was copied and no root was matched, the count is written here with
        // newRecords alone.
        if (oldCount == 0) {
            LogHelper.logDebug("Could not find any messages in existing file!");
            if (!countAdded) {
                serializer.attribute("", "count", Integer.toString(newRecords));
            }
        }
        return oldCount;
    }

    /**
     * Polls Environment.getExternalStorageState up to 100 times, 2000 ms apart, so at most about
     * 200 seconds. On the first wait the progress is reset to 100 steps. After the last try it
     * stops waiting and continues, while an InterruptedException from sleep goes to the caller.
     */
    private void waitForStorageToBeReady(ProgressDialog dialog, Handler progressHandler) throws InterruptedException {
        boolean hasSetProgressHandler = false;
        String externalStorageState;
        int maxTimesToWait = 100;
        int waitCounter = 0;
        int milliSecondsToSleep = 2000;
        while (true) {
            LogHelper.logDebug("Trying to getExternalStorageState");
            externalStorageState = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                LogHelper.logDebug("External storage is ready");
                break;
            } else if (waitCounter < maxTimesToWait) {
                LogHelper.logDebug("External storage state: " + externalStorageState + ". Waiting...");

                if (!hasSetProgressHandler) {
                    hasSetProgressHandler = true;
                    Common.resetProgressHandler(dialog, progressHandler, R.string.waiting_for_external_storage, maxTimesToWait);
                }
                waitCounter++;

                if (dialog != null)
                    dialog.incrementProgressBy(1);

                Thread.sleep(milliSecondsToSleep);
            } else {
                LogHelper.logDebug("Waited " + waitCounter + " times. Now continuing..");
                break;
            }
        }
    }

    /**
     * Writes one row as an element; returns true when the row failed, which callers count as
     * failed, and false when it was written.
     */
    protected abstract boolean exportRecord(Context context,
                                            XmlSerializer serializer, Cursor cursor,
                                            Set<String> mandatoryColumnSet, final boolean addReadableDate, DateFormat df, boolean addNames, int contactNameColumnIndex, boolean adjustTimeZone, TimeZone currentTimeZone)
            throws IllegalArgumentException, IllegalStateException, IOException;

    /**
     * Returns the literal text "null" both when the column is absent and when its value is null,
     * so callers always get a string to write.
     */
    protected String getColumnValue(Cursor cursor, String columnName) {
        String columnValue;
        int columnIndex = cursor.getColumnIndex(columnName);

        if (columnIndex < 0) {
            columnValue = "null";
        } else {
            columnValue = cursor.getString(columnIndex);

            if (columnValue == null) {
                columnValue = "null";
            }
        }
        return columnValue;
    }

    /**
     * Must run while a backup is in progress, since mContacts is created at the start of each
     * backup. Repeated numbers are served from the cache.
     */
    protected String getContactName(Context context, String number) {
        if (!mContacts.containsKey(number)) {
            mContacts.put(number, ContactsHelper.getContactForNumber(context, number, false).getName());
        }
        return mContacts.get(number);
    }

    /**
     * Used as the attribute matched when removing records, and as the column name from which
     * contact names are resolved.
     */
    protected abstract String getNumberAttributeName();

    protected abstract String[] getColumnNames();

    /**
     * Default null disables the child-record branch when an old archive is copied.
     */
    protected String getChildRecordElementName() {
        return null;
    }

    protected String getChildRootElementName() {
        return null;
    }

    protected abstract String getRecordElementName();

    /**
     * Default null disables secondary matching in removal, verification and archive copying.
     */
    protected String getSecondaryRecordElementName() {
        return null;
    }

    /**
     * Opened by getXmlSerializer and matched case-insensitively in files being read.
     */
    protected abstract String getRootElementName();

    protected String[] getSecondaryChildColumns() {
        return null;
    }

    protected String[] getSecondaryColumns() {
        return null;
    }

    /**
     * The same name is used for the stylesheet href, the asset to copy and the output file in the
     * backup folder.
     */
    protected abstract String getXslFileName();

    protected abstract String getAddContactNamePreferenceKey();

    protected abstract String getAddReadableDatePreferenceKey();

    protected abstract Boolean getAdjustTimeZoneSetting(Context context);

    /**
     * Used as the whole selection in a full backup and joined with AND to the marker filter in
     * archive mode when it is non-empty.
     */
    protected abstract String getConversationFilter(Context context,
                                                    HashMap<String, Integer> localColumnList) throws CustomException;

    protected abstract Uri getContentUri();

    /**
     * Passed to Common.loadColumnList to build the projection and handed to exportRecord as a set.
     */
    protected abstract String[] getMandatoryColumnNames();

    /**
     * Controls both the stylesheet instruction in getXmlSerializer and the asset copy in
     * CopyXslFile.
     */
    protected abstract String getAddXslPreferenceKey();

}
