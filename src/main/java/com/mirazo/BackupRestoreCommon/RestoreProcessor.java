/*
 * Restores records from an XML backup file into a content provider by streaming through the file
 * with a pull parser. loadXml drives the pass, and subclasses supply the content URI, element and
 * attribute names, column lists, duplicate lookup and insert through abstract hooks. Subclasses
 * may also override optional hooks for a pre-pass over the file and for a second record element.
 * mCancelRestore is shared between cancelRestore and the parse loop, and mPersons caches contact
 * ids per address for the length of one loadXml call. When no number filter is given, the file,
 * the filters and the progress are written to preferences as the restore runs.
 */
package com.mirazo.BackupRestoreCommon;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.PreferenceHelper;
import com.mirazo.Common.WakeLocker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class RestoreProcessor {
	/**
	 * Set by cancelRestore and checked before each parser event; loadXml resets it to false at the
	 * start, so a cancel issued before a restore begins has no effect.
	 */
	protected Boolean mCancelRestore;
	/**
	 * Created afresh in each loadXml call, so getPersonId relies on a restore having started.
	 */
	private HashMap<String, Long> mPersons;

	/**
	 * Also treats the literal text "null" in any letter case as missing, so such attributes are
	 * dropped by setContentValues and fail recordIsNewerThanDate.
	 */
	public static Boolean isNullOrEmpty(final String input) {
		return TextUtils.isEmpty(input) || input.equalsIgnoreCase("null");
	}

	public void cancelRestore() {
		mCancelRestore = true;
	}

	public boolean isValidBackupFile(final Context context, final BackupFile backupFile) {
		return BackupFileHelper.Instance().isValidBackupFile(context, backupFile);
	}

	/**
	 * A null contactNumbers means a full restore with progress tracking; otherwise only records
	 * whose number attribute matches are restored and messageCount sizes the progress bar. The
	 * first recordsToSkip record elements are passed over, and the result holds successful, failed
	 * and total counts.
	 */
	public OperationResult loadXml(final Context context, final BackupFile backupFile,
			final boolean checkDuplicates, final ProgressDialog progressDialog, final Handler handler,
			final ContactNumbers contactNumbers, final int messageCount, final long minimumDate,
			final int recordsToSkip) throws CustomException {
		final OperationResult result;
		FileInputStream inputStream = null;
		final XmlPullParser parser;
		String fullFileName = "";
		int successfulCount = 0, failedCount = 0, totalCount = 0, countInFile = 0, actualCount = 0;
		final String[] mandatoryColumnNames;
		final String[] allColumnNames;
		final String recordElementName;
		final String rootElementName;
		final String numberAttributeName;

		HashMap<String, Integer> columnList;
		int eventType;
		ContentResolver contentResolver;
		Boolean processSecondaryElement;
		final boolean trackRestore;
		final String secondaryElementName;

		result = new OperationResult();

		if (contactNumbers == null) {
			trackRestore = true;
		} else {
			trackRestore = false;
		}

		mCancelRestore = false;
		parser = createXmlPullParser();

		ContactsHelper.setupContactNameSettings();

		contentResolver = context.getContentResolver();
		processSecondaryElement = getProcessSecondaryElement(context);
		secondaryElementName = getSecondaryElementName();

		// Only the folder's readability is checked here, and the exception is thrown before the
		// wake lock is taken, so no release is needed.
		if (!new File(backupFile.getFolder()).canRead()) {
			fullFileName = backupFile.getFullPath();
			LogHelper.logDebug("Could not read file: " + fullFileName);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), fullFileName));
		}

		try {
			// Released in the finally block on every path out of the try, including when closing
			// the stream fails.
			WakeLocker.acquireLock(context);

			fullFileName = backupFile.getFullPath();

			LogHelper.logDebug("Starting Restore from: " + fullFileName);

			inputStream = new FileInputStream(fullFileName);
			parser.setInput(inputStream, null);
			eventType = parser.getEventType();

			// Only columns present in this map are copied from attributes by setContentValues.
			columnList = Common.loadColumnList(context, getContentUri(), getMandatoryColumnNames());
			mPersons = new HashMap<String, Long>();

			performActionsBeforeRestore(context, columnList);

			recordElementName = getRecordElementName();
			rootElementName = getRootElementName();
			numberAttributeName = getNumberAttributeName();

			allColumnNames = getColumnNames();
			mandatoryColumnNames = getMandatoryColumnNames();

			if (trackRestore) {
				PreferenceHelper.setStringPreference(context, "last_restore_filename", fullFileName);
				PreferenceHelper.setLongPreference(context, "last_restore_minimum_date", minimumDate);
				PreferenceHelper.setBooleanPreference(context, "last_restore_check_duplicates", checkDuplicates);
				PreferenceHelper.setBooleanPreference(context, "restore_started", true);
			}

			if (trackRestore) {
				// The default hook returns false; a subclass that reads through the parser here
				// must return true so the stream is reopened and parsing restarts from the top.
				Boolean fileProcessed = processParserBeforeRestore(context, parser, progressDialog, handler, minimumDate);

				// The parser was consumed, so reopen the file and start over
				if (fileProcessed) {
					inputStream.close();
					inputStream = new FileInputStream(fullFileName);
					parser.setInput(inputStream, null);
					eventType = parser.getEventType();

					Common.resetProgressHandler(progressDialog, handler, R.string.restoring, 0);
					progressDialog.setProgress(0);
				}
			}

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (mCancelRestore) {
					result.setCancelled(true);
					break;
				}

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();

					if (name.equalsIgnoreCase(recordElementName)) {
						// Counts every matching element, including those later dropped by the
						// number or date filter, so recordsToSkip and the saved record count refer
						// to positions in the file. With recordsToSkip 3, elements 1 to 3 only
						// advance the progress bar.
						actualCount++;

						// Skip records
						if (actualCount <= recordsToSkip) {
							progressDialog.incrementProgressBy(1);
							// The continue bypasses the parser.next at the bottom of the loop, so
							// the parser must be advanced here.
							eventType = parser.next();
							continue;
						}
						if ((contactNumbers == null) || contactNumbers.containsNumber(parser.getAttributeValue("", numberAttributeName))) {
							// A minimumDate of zero or less turns the date filter off.
							if (minimumDate <= 0 || recordIsNewerThanDate(minimumDate, parser)) {
								totalCount++;

								Boolean insertSuccessful = true;

								ContentValues contentValueToSave = new ContentValues();

								// Returns false when any mandatory column ended up without a
								// value; such records count as failed and are not inserted.
								Boolean status = setContentValues(contentValueToSave, parser, columnList, allColumnNames, mandatoryColumnNames);

								// Skip records missing any essential field
								if (status == false) {
									LogHelper.logError("Missing essential data in record no: " + totalCount);
									failedCount++;
								} else {
									// Adjust data if required
									adjustRecordBeforeInsert(context, contentValueToSave);

									// A non-negative id from getRecordId means the record already
									// exists; the duplicate is skipped but insertSuccessful stays
									// true, so it is counted as successful.
									if (checkDuplicates) {
										long recordId = getRecordId(context, contentValueToSave);

										if (recordId < 0) {
											insertSuccessful = insertRecord(context, contentResolver, contentValueToSave, true);
										} else {
											LogHelper.logDebug("Ignoring duplicate record no: " + totalCount);
										}
									} else {
										insertSuccessful = insertRecord(context, contentResolver, contentValueToSave, false);
									}

									if (insertSuccessful) {
										successfulCount++;
									} else {
										failedCount++;
									}
								}

								if (trackRestore) {
									// Stores actualCount, which includes skipped and filtered
									// elements, after each processed record.
									PreferenceHelper.setIntPreference(context, "last_restore_record_count", actualCount);
								}

								// Filtered-out records do not move the progress bar, so with a
								// number or date filter the bar can finish short of its maximum.
								progressDialog.incrementProgressBy(1);
							}
						}
					} else if (processSecondaryElement && name.equalsIgnoreCase(secondaryElementName)) {
						actualCount++;

						// Skip records
						if (actualCount <= recordsToSkip) {
							progressDialog.incrementProgressBy(1);
							eventType = parser.next();
							continue;
						}
						if ((contactNumbers == null) || contactNumbers.containsNumber(parser.getAttributeValue("", numberAttributeName))) {
							if (minimumDate <= 0 || recordIsNewerThanDate(minimumDate, parser)) {
								totalCount++;

								// The hook receives the parser positioned on the secondary start
								// tag; its default returns false, which counts every such element
								// as failed.
								if (processSecondaryElement(context, contentResolver, parser, checkDuplicates, progressDialog, handler, contactNumbers, minimumDate)) {
									successfulCount++;
								} else {
									failedCount++;
								}

								if (trackRestore) {
									PreferenceHelper.setIntPreference(context, "last_restore_record_count", actualCount);
								}

								progressDialog.incrementProgressBy(1);
							}
						}
					} else if (name.equalsIgnoreCase(rootElementName)) {
						// The root element's count attribute sets the bar maximum only for a full
						// restore; a missing or non-numeric count switches the dialog to an
						// unknown-total mode.
						if (contactNumbers != null) {
							LogHelper.logDebug("Restoring specified conversation, not loading count from file.");
							progressDialog.setMax(messageCount);
						} else {
							LogHelper.logDebug("Trying to load record count in file...");

							String count = parser.getAttributeValue("", "count");

							if (!TextUtils.isEmpty(count)) {
								LogHelper.logDebug("Found count string: " + count);

								try {
									countInFile = Integer.parseInt(count);
									progressDialog.setMax(countInFile);
								} catch (NumberFormatException e) {
									Common.resetProgressHandler(progressDialog, handler, R.string.restoring_unknown_number_of_records, getUnknownRecordsCount());
								}
							} else {
								LogHelper.logDebug("Count not found.");

								Common.resetProgressHandler(progressDialog, handler, R.string.restoring_unknown_number_of_records, getUnknownRecordsCount());
							}
						}
					}

					break;
				}

				eventType = parser.next();
			}

			if (trackRestore) {
				// Cleared only when the loop ends without an exception, so a failed restore leaves
				// restore_started true.
				PreferenceHelper.setBooleanPreference(context, "restore_started", false);
				PreferenceHelper.setIntPreference(context, "last_restore_record_count", -1);
			}

			// After-restore actions and the change notification are skipped on cancel, though the
			// counts gathered so far are still returned.
			if (!result.getCancelled()) {
				performActionsAfterRestore(contentResolver, context, progressDialog, handler, result);
				contentResolver.notifyChange(getContentUri(), null);
			}
		} catch (FileNotFoundException e) {
			// Each failure type is logged and turned into a CustomException with a user-facing
			// message; the parse-error cases report the file as corrupt or encrypted.
			LogHelper.logError("Restore failed", e);
			LogHelper.logInfo("Could not find file - " + fullFileName);
			throw new CustomException(String.format(context.getString(R.string.file_not_found), fullFileName));
		} catch (StringIndexOutOfBoundsException e) {
			LogHelper.logError("Restore failed", e);
			LogHelper.logInfo("Count: " + totalCount + "/" + countInFile);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (XmlPullParserException e) {
			LogHelper.logError("Restore failed", e);
			LogHelper.logInfo("Count: " + totalCount + "/" + countInFile);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (IOException e) {
			LogHelper.logError("Restore failed", e);
			LogHelper.logInfo("Count: " + totalCount + "/" + countInFile);
			throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
		} catch (BackupRestoreException e) {
			LogHelper.logError("Restore failed", e);
			LogHelper.logInfo("Count: " + totalCount + "/" + countInFile);
			// Rethrown unchanged so its own message reaches the caller.
			throw e;
		} catch (SQLiteException e) {
			LogHelper.logError("Restore failed", e);
			LogHelper.logInfo("Count: " + totalCount + "/" + countInFile);

			// Database errors have the wipe-needed text placed before the SQLite message.
			String message = context.getString(R.string.wipe_needed) + " " + e.getMessage();

			throw new CustomException(String.format(context.getString(R.string.error_during_restore), message));
		} catch (Exception e) {
			LogHelper.logError("Restore failed", e);
			LogHelper.logInfo("Count: " + totalCount + "/" + countInFile);

			throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
		}
		finally
		{
			// A failure to close the stream throws a new CustomException that replaces any
			// exception already in flight; the inner finally still releases the wake lock.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException ", e);
					throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
				} finally {
					WakeLocker.releaseLock();
				}
			} else {
				WakeLocker.releaseLock();
			}
		}

		// Reached on normal completion and on cancel, never after an exception.
		result.setFailed(failedCount);
		result.setSuccessful(successfulCount);
		result.setTotal(totalCount);

		LogHelper.logDebug("Restore Finished for: " + totalCount + " records");

		return result;
	}

	protected abstract void adjustRecordBeforeInsert(final Context context, final ContentValues contentValue);

	protected abstract XmlPullParser createXmlPullParser();

	/**
	 * Looks up each address once and caches the contact's name, or the number itself, in the
	 * caller-supplied map; later calls for the same address return the cached text.
	 */
	protected String getContactName(final Context context, final HashMap<String, String> contactDictionary, final String contactAddress) {
		if (!contactDictionary.containsKey(contactAddress)) {
			BackupContact backupContact;
			backupContact = ContactsHelper.getContactForNumber(context, contactAddress, false);
			contactDictionary.put(contactAddress, backupContact.getNameOrNumber());
		}

		return contactDictionary.get(contactAddress);
	}

	protected abstract Boolean getAdjustTimeZoneSetting(final Context context);

	protected abstract String[] getColumnNames();

	protected abstract Uri getContentUri();

	protected abstract String[] getMandatoryColumnNames();

	protected Long getPersonId(final Context context, final String address) {
		// Looks up each address at most once per restore, caching -1 when no contact matches; the
		// contact id string must parse as a long.
		if (!mPersons.containsKey(address)) {
			final BackupContact backupContact = ContactsHelper.getContactForNumber(context, address, true);

			// Addresses without a matching contact are cached as -1
			if (backupContact == null) {
				mPersons.put(address, -1L);
			} else {
				mPersons.put(address, Long.parseLong(backupContact.getId()));
			}
		}

		return mPersons.get(address);
	}

	/**
	 * Off by default, so secondary elements are ignored unless a subclass enables them and names
	 * the element.
	 */
	protected Boolean getProcessSecondaryElement(final Context context) {
		return false;
	}

	protected String getSecondaryElementName() {
		return null;
	}

	protected abstract String getNumberAttributeName();

	protected abstract String getRecordElementName();

	protected abstract long getRecordId(final Context context, final ContentValues contentValue);

	protected abstract String getRootElementName();

	/**
	 * Default returns 0 for every address.
	 */
	protected Long getThreadIdForAddress(final Context context, final String address) throws CustomException {
		return 0L;
	}

	protected abstract int getUnknownRecordsCount();

	protected abstract boolean insertRecord(final Context context, final ContentResolver contentResolver, final ContentValues contentValue, final boolean checkDuplicates) throws CustomException;

	protected abstract void performActionsAfterRestore(final ContentResolver contentResolver, final Context context,
			final ProgressDialog progressDialog, final Handler handler, final OperationResult result);

	protected abstract void performActionsBeforeRestore(final Context context, final HashMap<String, Integer> columnList);

	protected boolean processParserBeforeRestore(final Context context, final XmlPullParser parser, final ProgressDialog progressDialog, final Handler handler, final long minimumDate) throws CustomException {
		return false;
	}

	protected boolean processSecondaryElement(final Context context, final ContentResolver contentResolver, final XmlPullParser parser, final boolean checkDuplicates, final ProgressDialog progressDialog, final Handler handler,
			final ContactNumbers contactNumbers, final long minimumDate) throws CustomException, XmlPullParserException, IOException {
		return false;
	}

	/**
	 * The comparison is inclusive. With minimumDate 1000, a date of "1000" or "1500" passes while
	 * "999" fails. A missing, "null" or non-numeric date returns false, so the record is excluded
	 * whenever the date filter is on.
	 */
	protected boolean recordIsNewerThanDate(final long minimumDate, final XmlPullParser parser) {
		boolean isNewer = false;

		final String dateString = parser.getAttributeValue("", "date");

		if (!isNullOrEmpty(dateString)) {
			try {
				if (minimumDate <= Long.parseLong(dateString)) {
					isNewer = true;
				}
			} catch (final NumberFormatException e) {
				LogHelper.logDebug("Invalid date: " + dateString);
			}
		}

		return isNewer;
	}

	/**
	 * Copies each listed column that the provider's column map contains and whose attribute is
	 * present and not null-like, storing values as strings; other columns are left out of
	 * contentValue.
	 */
	protected Boolean setContentValues(final ContentValues contentValue, final XmlPullParser parser,
			final HashMap<String, Integer> columnList, final String[] allColumnNames,
			final String[] mandatoryColumnNames) {
		String columnValue;

		for (int i = 0; i < allColumnNames.length; i++) {
			if (columnList.containsKey(allColumnNames[i])) {

				columnValue = parser.getAttributeValue("", allColumnNames[i]);

				if (!isNullOrEmpty(columnValue)) {
					contentValue.put(allColumnNames[i], columnValue);
				}
			}
		}

		// Checked after copying, so a mandatory column also missing from columnList always fails.
		// With mandatory columns address and date and no date attribute, the record is rejected.
		for (int i = 0; i < mandatoryColumnNames.length; i++) {
			if (!contentValue.containsKey(mandatoryColumnNames[i])) {
				return false;
			}
		}

		return true;
	}
}
