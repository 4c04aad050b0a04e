/*
 * Restores call-log records from an XML backup into the device call log, and reads the same backup
 * format to build per-contact call summaries, per-contact call lists and text search results. The
 * inherited restore flow calls the overridden hooks to learn the root and record element names,
 * the column set, the content URI and how to find or insert a record. insertRecord and
 * performActionsBeforeRestore share the static mAddHtcRawContactId flag. getContactList,
 * getCallList and searchCalls each parse the file once with a pull parser. Each of them holds a
 * wake lock while it reads.
 */
package com.mirazo.CallLogBackupRestoreBase;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mirazo.BackupRestoreCommon.BackupFile;
import com.mirazo.BackupRestoreCommon.BackupFileHelper;
import com.mirazo.BackupRestoreCommon.ContactsHelper;
import com.mirazo.BackupRestoreCommon.OperationResult;
import com.mirazo.BackupRestoreCommon.RestoreProcessor;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.LogHelper;
import com.mirazo.Common.WakeLocker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CallLogsRestoreProcessor extends RestoreProcessor {
	/**
	 * Static flag read by insertRecord on every insert; performActionsBeforeRestore clears it, and
	 * insertRecord clears it when the provider rejects the raw_contact_id column.
	 */
	private static boolean mAddHtcRawContactId = false;

	/**
	 * Single shared instance, created eagerly when the class loads; Instance() always returns this
	 * object.
	 */
	private static CallLogsRestoreProcessor mInstance = new CallLogsRestoreProcessor();

	public static CallLogsRestoreProcessor Instance()
	{
		return mInstance;
	}
	 @Override
	 protected void performActionsAfterRestore(ContentResolver contentResolver, Context context, ProgressDialog progressDialog,
			Handler progressHandler, OperationResult result){
	 }
	 
	 @Override
	 protected void performActionsBeforeRestore(Context context, HashMap<String, Integer> columnPosition){
		 // Clears the flag at the start of each restore so the HTC column state from an earlier
		 // run does not carry over.
		 mAddHtcRawContactId = false;
	 }

	@Override
	protected String[] getMandatoryColumnNames() {
		return Common.ColumnNames;
	}

	@Override
	protected Uri getContentUri() {
		return Common.ContentUri ;
	}

	@Override
	protected String getRecordElementName() {
		return "call";
	}

	@Override
	protected String[] getColumnNames() {
		return Common.ColumnNames;
	}

	@Override
	protected String getNumberAttributeName() {
		return "number";
	}
	
	@Override
	protected String getRootElementName() {
		return "calls";
	}
	
	@Override
	protected int getUnknownRecordsCount()
	{
		return 5000;
	}
	
	@Override
	protected XmlPullParser createXmlPullParser() {
		return Xml.newPullParser();
	}

	@Override
	protected long getRecordId(Context context, ContentValues values)
	{
		// Looks up an existing call-log row by the exact number, date and type values of the
		// backup record; these three values act as the duplicate key.
		String phoneNumber = values.getAsString("number");  
		String timeStamp = values.getAsString("date");
		String callType = values.getAsString("type");
		Cursor recordIdCursor = null;
		try {
			recordIdCursor = context.getContentResolver().query(Common.ContentUri,
					                new String[] { "_id" }, "number = ? AND date = ? AND type = ?", new String[] { phoneNumber, timeStamp, callType }, null);
	 
			// Uses only the first matching row's _id; any further matches are ignored, and no
			// match yields -1.
			if ((recordIdCursor != null) && (recordIdCursor.getCount() > 0)) {
				recordIdCursor.moveToNext();
				return  recordIdCursor.getLong(0);
			}
			else {
				//no id found in the Calllog database so return -1
				return -1; 
			}
		} finally {
			// Runs on both return paths, so the cursor is closed whether or not a row was found.
			if (recordIdCursor != null) {
				recordIdCursor.close();
			}
		}
	}
	
	@Override
	protected Boolean getAdjustTimeZoneSetting(Context context)
	{
		return false;
	}

	@Override
	protected Boolean setContentValues(ContentValues contentValue,
			XmlPullParser parser, HashMap<String, Integer> columnPosition,
			String[] columnList, String[] mandatoryColumnList) {

		// Delegates to the base parser; there is no call-log-specific handling, so the result is
		// the base result.
		Boolean contentCreated = super.setContentValues(contentValue, parser, columnPosition, columnList, mandatoryColumnList);

		if ( !contentCreated ) {
			return false;
		}

		return true;
	}
	
	@Override
	protected void adjustRecordBeforeInsert(Context context, ContentValues contentValueToSave)
	{
	}

	/**
	 * Inserts one call record, optionally adding raw_contact_id first; returns false only when the
	 * provider rejects the record for voicemail, true on success, and rethrows any other
	 * IllegalArgumentException.
	 */
	@Override
	protected boolean insertRecord(Context context, ContentResolver contentResolver, ContentValues contentValueToSave,boolean allowReinsert) {
		// add the raw_contact_id on HTC devices
		if (mAddHtcRawContactId)
		{
			// Only a non-negative person id is stored; a negative id leaves the record without
			// raw_contact_id.
			Long personId = getPersonId(context, contentValueToSave.getAsString("number"));
			if (personId >= 0)
			{
				contentValueToSave.put( "raw_contact_id", personId);
			}
		}
		
		try {
			contentResolver.insert(Common.ContentUri, contentValueToSave);
		}
		catch(IllegalArgumentException e){
			LogHelper.logError("Error inserting row", e);
			
			// The provider's message text is the only signal used to tell a column error or a
			// voicemail rejection apart from other failures; an empty or null message is rethrown.
			String errorMessage = e.getMessage();
		
			// make sure expected error occurred
			if ( TextUtils.isEmpty(errorMessage))
			{
				// no, so rethrow error
				throw e;
			}
			else
			{
				if (errorMessage.contains("raw_contact_id"))
				{
					LogHelper.logDebug("Removing raw_contact_id to avoid errors");
					
					// Clearing the flag before the retry stops the retry from adding the column
					// again, so the recursion ends after one extra attempt. The cleared flag also
					// applies to the rest of this restore.
					mAddHtcRawContactId = false;
					
					contentValueToSave.remove("raw_contact_id");
					
					// retry with updated values
					return insertRecord(context, contentResolver, contentValueToSave, allowReinsert);
				}
				else if (errorMessage.contains("voicemail"))
				{
					// Voicemail rows are skipped rather than failing the whole restore; the false
					// return tells the caller nothing was inserted.
					LogHelper.logDebug("Ignoring record as voicemails are not allowed.");
					return false;
				}
				else
				{
					// no, so rethrow error
					throw e;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Groups call entries by contact id into CallContactNumbers objects, one per id, each holding
	 * that contact's numbers, counts and last-call details. Returns null, not an empty list, for a
	 * null or empty input. For example, ids A, B, A sort to A, A, B and give two entries, with A
	 * holding two numbers.
	 */
	private static List<CallContactNumbers> mergeContacts(List<CallContact> list)
	{
		List<CallContactNumbers> finalList = null;
		
		if ((list != null) && (list.size() != 0))
		{
			// The loop only merges neighbours, so the sort must put equal ids next to each other.
			// Note that the sort reorders the caller's list in place.
			Collections.sort(list, new ContactIdComparer());
			
			finalList = new ArrayList<CallContactNumbers>();
			CallContact contact = list.get(0);
			CallContactNumbers contactNumbers = new CallContactNumbers(contact.getName(), contact.getNumber(), contact.getCount(), contact.getLastCallDetail());
			
			finalList.add(contactNumbers);
			String lastId = contact.getId();
	
			for(int index = 1; index < list.size(); index++)
			{
				contact = list.get(index);
				
				// The id comparison ignores case, and each group takes its name from its first
				// entry after sorting.
				if ( lastId.equalsIgnoreCase( contact.getId()))
				{
					contactNumbers.addNumber(contact.getNumber(), contact.getCount(),  contact.getLastCallDetail());
				}
				else
				{
					contactNumbers = new CallContactNumbers(contact.getName(), contact.getNumber(), contact.getCount(), contact.getLastCallDetail());
					
					lastId = contact.getId();
					
					finalList.add(contactNumbers);
				}
			}
		}
		
		return finalList;
	}
	
	/**
	 * Builds the merged contact list for one backup file. It reads every call element that has a
	 * date, accumulates one CallContact per number through updateContactList, and merges them by
	 * contact id at the end. Any parse or I/O failure is turned into a CustomException carrying a
	 * localized message.
	 */
	public List<CallContactNumbers> getContactList(Context context, BackupFile backupFile)
			throws CustomException {
		ContactsHelper.setupContactNameSettings();

		// Initiate the parser
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream inputStream = null;

		int callsRead = 0; // stores the calls found in the file
		// get path of file to be restored
		String fileName = backupFile.getFullPath();
		List<CallContact> calls = new ArrayList<CallContact>();
		
		// Only the containing folder's readability is checked here; a missing file itself surfaces
		// later as FileNotFoundException.
		File f = new File(backupFile.getFolder());
		if (!f.canRead()) {
			LogHelper.logDebug("Could not read file: " + fileName);
			throw new CustomException(String.format(
					context.getString(R.string.could_not_read_file), fileName));
		}

		try {
			WakeLocker.acquireLock(context);

			inputStream = new FileInputStream(fileName);

			// auto-detect the encoding from the stream
			parser.setInput(inputStream, null);
			// Passing null as the encoding to setInput lets the parser detect it from the stream.
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					name = parser.getName();

					if (name.equalsIgnoreCase("call")) {
						callsRead++;

						// skip calls without a date
						String dateValue = parser.getAttributeValue("", "date");

						// Calls with a missing or empty date are counted in callsRead but
						// contribute nothing.
						if (!isNullOrEmpty(dateValue)) {
							String phoneNumber = parser.getAttributeValue("", "number");
							// A missing or non-numeric type or date makes parseLong or parseInt
							// throw, which the catch-all below reports as a restore error.
							updateContactList(context, calls, phoneNumber, Long.parseLong(dateValue), Integer.parseInt(parser.getAttributeValue("", "type")));
						}
					}
					break;
				}

				// move to next event
				eventType = parser.next();
			}

			// The merged list is built from new CallContactNumbers objects, so clearing calls in
			// the finally block does not empty the returned list.
			return mergeContacts(calls);
		} catch (FileNotFoundException e) {
			LogHelper.logError("getContactList failed", e);
			throw new CustomException(String.format(
					context.getString(R.string.file_not_found), fileName));
		} catch (XmlPullParserException e) {
			LogHelper.logError("getContactList failed", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(
					context.getString(R.string.error_parsing_xml), e.getMessage()));
		} catch (IOException e) {
			LogHelper.logError("getContactList failed", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(
					context.getString(R.string.error_during_restore),
					e.getMessage()));
		} catch (Exception e) {
			// Covers runtime failures such as NumberFormatException from bad attribute values.
			// callsRead is logged to show how far parsing got.
			LogHelper.logError("getContactList failed", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(
					context.getString(R.string.error_during_restore),
					e.getMessage()));
		} finally {
			// The wake lock is released in the nested finally, so it is freed even when closing
			// the stream throws.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException ", e);
					throw new CustomException(String.format(context
							.getString(R.string.error_during_restore), e
							.getMessage()));
				} finally {
					WakeLocker.releaseLock();
				}
			} else {
				WakeLocker.releaseLock();
			}
			
			calls.clear();
		}
	}

	/**
	 * Keeps calls sorted and holds one entry per phone number. It adds a new contact with its
	 * first call, or adds the call to the existing entry.
	 */
	private static void updateContactList(Context context, List<CallContact> calls, String phoneNumber, long dateTime, int callType) {
		// binarySearch is only correct because calls is kept in natural sort order; a negative
		// index means no entry matched the probe built from phoneNumber.
		int index = Collections.binarySearch(calls, new CallContact(phoneNumber));
		
		if (index < 0) {
			// contact not found so create a new one and add to the list
			CallContact contact = new CallContact(ContactsHelper.getContactForNumber(context, phoneNumber, false));
			CallDetail callDetail = new CallDetail();
			
			callDetail.setCallType(callType);
			callDetail.setDate(dateTime);

			contact.setLastCallDetail(callDetail);
			calls.add(contact);
			
			// Re-sorting after each addition keeps the list ordered for the next binarySearch.
			// Without it, later lookups could miss and create duplicate entries for one number.
			Collections.sort(calls);
		}
		else {
			//existing phone number so update the object
			CallContact contact = calls.get(index);
			
			// Existing entries are updated in place, so the sort order is assumed not to change
			// through addCall.
			contact.addCall(dateTime, callType);
		}
	}
	
	/**
	 * Returns every dated call in the file whose number belongs to the given merged contact. It
	 * reads date, duration, type and number from each matching element, keeping the order in which
	 * the calls appear in the file.
	 */
	public ArrayList<CallDetail> getCallList(ContextWrapper context, BackupFile backupFile, CallContactNumbers callContactNumbers) throws CustomException {
		ArrayList<CallDetail> calls = new ArrayList<CallDetail>();
		ContactsHelper.setupContactNameSettings();

		// Initiate the parser
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream inputStream = null;
		
		int callsRead = 0; // stores the matching calls found in the file
		// get path of file to be restored
		String fileName = backupFile.getFullPath();
		// As in getContactList, only the folder is checked for readability before parsing.
		File f = new File(backupFile.getFolder());
		
		if (!f.canRead()) {
			LogHelper.logDebug("Could not read file: " + fileName);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), fileName));
		}
		
		try {
			WakeLocker.acquireLock(context);

			inputStream = new FileInputStream(fileName);

			// auto-detect the encoding from the stream
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					name = parser.getName();

					if (name.equalsIgnoreCase("call")) {
						// skip calls without a date
						String dateValue = parser.getAttributeValue("", "date");

						if (!isNullOrEmpty(dateValue)) {
							String phoneNumber = parser.getAttributeValue("", "number");

							// Only calls whose number belongs to the selected merged contact are
							// collected. Here callsRead counts matches, not elements.
							if (callContactNumbers.containsNumber(phoneNumber)) {
								callsRead++;

								CallDetail detail = new CallDetail();

								detail.setDate(Long.parseLong(dateValue));
								// Unlike getContactList, the duration attribute is required here;
								// a missing duration throws and ends the whole read with an error.
								detail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
								detail.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
								detail.setNumber(phoneNumber);
								calls.add(detail);
							}
						}
					}
					break;
				}

				// move to next event
				eventType = parser.next();
			}
		} catch (FileNotFoundException e) {
			LogHelper.logError("getCallList failed", e);
			throw new CustomException(String.format(context.getString(R.string.file_not_found), fileName));
		} catch (XmlPullParserException e) {
			LogHelper.logError("getCallList failed", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(context.getString(R.string.error_parsing_xml), e.getMessage()));
		} catch (IOException e) {
			LogHelper.logError("getCallList failed", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
		} catch (Exception e) {
			LogHelper.logError("getCallList failed", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
		} finally {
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
		
		return calls;
	}
	
	/**
	 * Searches all selected backup files in order for calls whose number or contact name contains
	 * searchText, ignoring case. It tags each hit with its source file. With no selected files it
	 * returns an empty list before taking the wake lock.
	 */
	public ArrayList<CallDetail> searchCalls(Context context, String searchText, int maxSearchResults) throws CustomException {
		ArrayList<CallDetail> calls = new ArrayList<CallDetail>();
		List<BackupFile> selectedFiles = BackupFileHelper.Instance().getSelectedFiles();
		
		if ( selectedFiles == null || selectedFiles.size() == 0) {
			return calls;
		}
		
		// One map is created per search and passed to every getContactName call across all files.
		HashMap<String,String> contactNameDictionary = new HashMap<String,String>();

		ContactsHelper.setupContactNameSettings();

		// Initiate the parser
		XmlPullParser parser = null;
		FileInputStream inputStream = null;
		String phoneNumber;
		String fileName = null; // file currently being used for the search
		int callsRead = 0; // stores the matching calls found so far
		int fileIndex;
		// Both the search text and the compared values are lowercased with Locale.US, so matching
		// does not depend on the device locale.
		searchText = searchText.toLowerCase(Locale.US);
		BackupFile selectedFile;

		// check if we can read the first file
		File f = new File(selectedFiles.get(0).getFolder());
		// Only the first file's folder is checked up front; an unreadable later file fails inside
		// the loop and is reported with its own name.
		if (!f.canRead()) {
			LogHelper.logInfo("Could not read file: " + selectedFiles.get(0).getFullPath());
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), selectedFiles.get(0).getFullPath()));
		}

		try {
			WakeLocker.acquireLock(context);
			
			fileLoop:
			for (fileIndex = 0; fileIndex < selectedFiles.size(); fileIndex++) {
				selectedFile = selectedFiles.get(fileIndex);
				// fileName will be null only if this is called for the first time.
				fileName = selectedFile.getFullPath();

				// If we're not called for the first time then fileName will not be
				// null. We already opened the file, therefore let's close the file
				// before opening the new one.
				if (inputStream != null) {
					// Closes the previous file's stream before opening the next, so at most one
					// stream is open at a time; the finally block closes the last one.
					inputStream.close();
					inputStream = null;
				}

				inputStream = new FileInputStream(fileName);

				// A new parser is created for each file rather than reusing the previous one.
				parser = Xml.newPullParser();
				// auto-detect the encoding from the stream
				parser.setInput(inputStream, null);
				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name;

					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						name = parser.getName();

						if (name.equalsIgnoreCase("call")) {
							// skip calls without a date
							String dateValue = parser.getAttributeValue("", "date");

							if (!isNullOrEmpty(dateValue)) {
								phoneNumber = parser.getAttributeValue("", "number");
								String contactName = getContactName(context, contactNameDictionary, phoneNumber);
								boolean found = false;

								// The number is tested first, and the contact name only when the
								// number does not match; either match adds one result.
								if (phoneNumber.toLowerCase(Locale.US).contains(searchText)) {
									found = true;
								} else if (contactName.toLowerCase(Locale.US).contains(searchText)) {
									found = true;
								}

								if (found) {
									callsRead++;

									CallDetail detail = new CallDetail();

									detail.setDate(Long.parseLong(dateValue));
									detail.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
									detail.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
									detail.setNumber(phoneNumber);
									detail.setName(contactName);
									detail.setBackupFile(selectedFile);
									calls.add(detail);

									// The check comes after the add, so up to maxSearchResults + 1
									// calls are returned. With a limit of 100, the 101st match is
									// added and then stops all files.
									if (callsRead > maxSearchResults) {
										// Max search results has been reached so let's
										// terminate processing
										break fileLoop;
									}
								}
							}
						}
						break;
					}

					// move to next event
					eventType = parser.next();
				}
			}
		} catch (FileNotFoundException e) {
			LogHelper.logError("Could not read messages", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(context.getString(R.string.file_not_found), fileName));
		} catch (StringIndexOutOfBoundsException e) {
			// Both this and XmlPullParserException are reported as a corrupt or encrypted file,
			// not as a read error.
			LogHelper.logError("Could not read messages", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (XmlPullParserException e) {
			LogHelper.logError("Could not read messages", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (IOException e) {
			LogHelper.logError("Could not read messages", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), fileName));
		} catch (Exception e) {
			LogHelper.logError("Could not read messages", e);
			LogHelper.logInfo("Count: " + callsRead);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), fileName));
		} finally {
			// Also runs after break fileLoop, so an early stop still closes the current stream and
			// releases the wake lock.
			if (inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					LogHelper.logDebug("IOException " + e.getMessage());
					throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
				} finally {
					WakeLocker.releaseLock();
				}
			} else {
				WakeLocker.releaseLock();
			}
		}

		// Results are in file order, then document order within each file.
		return calls;
	}
}
