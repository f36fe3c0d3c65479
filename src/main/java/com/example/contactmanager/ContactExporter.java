/*
 * Reads every row of the Android contacts data table, groups the rows into Contact objects by
 * lookup key, sorts them, and writes them out in each selected export format, optionally opening a
 * share chooser for the result. As an AsyncTask, the work runs in three steps. onPreExecute runs
 * the query on the main thread and builds a progress dialog sized to the row count plus one step
 * per selected format. doInBackground hands the open cursor to loadContacts, which iterates and
 * closes it, adds one step per contact and calls the format writers in turn. onPostExecute builds
 * the export file path, dismisses the dialog and shares the file when the static share flag is
 * set.
 */
package com.example.contactmanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavex.velkro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class ContactExporter extends AsyncTask<Void, Void, ArrayList<Contact>> {

	/**
	 * Source of the contacts query, used by onPreExecute or by loadContacts when no cursor is open
	 * yet.
	 */
	private final ContentResolver resolver;
	private final Context context;
	private final String baseName;
	/**
	 * Four export flags: index 0 runs ExcelParser (file name ends ".xml"), 1 TxtParser (".txt"), 2
	 * VconParser (".vcn") and 3 WindowsContactParser (bare base name); loadContacts and
	 * onPreExecute both index all four, so the array needs at least four entries.
	 */
	private final boolean[] formats;

	private ArrayList<Contact> contacts;
	/**
	 * Opened by onPreExecute or loadContacts, read and closed by loadContacts, then closed again
	 * in finishExport; the getters below read whatever row it currently points at.
	 */
	private Cursor cursor;
	/**
	 * Set around whichever query call ran, so the timing printout in loadContacts covers the query
	 * even when onPreExecute issued it.
	 */
	private long queryStartTime, queryEndTime;

	public File exportFile;
	/**
	 * Starts as "" and is overwritten once per selected format in onPreExecute, so the last
	 * selected format decides it; e.g. formats {true, true, false, false} leave baseName + ".txt".
	 */
	private String fileName;

	// For Progress Dialog
	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView percentageText;
	/**
	 * Number of progress steps: data rows plus one per selected format (from onPreExecute), plus
	 * one per distinct contact once loadContacts has grouped them.
	 */
	private int progressTotal;

	/**
	 * Static, so the share choice applies to every exporter instance until something resets it;
	 * finishExport reads it after the dialog closes.
	 */
	static boolean isShareAfterExport = false;
	/**
	 * Holds the sharer built by the most recent finishExport that shared, replacing any earlier
	 * one.
	 */
	static BackupSharer exportShareHelper = null;
	

	// Constructor 1 - Loads contacts without exporting to any format
	public ContactExporter(ContentResolver resolver, Context context) {
		this.resolver = resolver;
		this.context = context;
		// All flags false, so loadContacts writes no file and only returns the sorted list;
		// baseName stays null because no writer runs.
		this.formats = new boolean[]{false, false, false, false};
		this.baseName = null;
	}

	// Constructor 2 - Exports contacts to the selected formats
	public ContactExporter(ContentResolver resolver, Context context, String baseName, boolean[] formats) {
		this.resolver = resolver;
		this.context = context;
		this.baseName = baseName;
		// The array is kept by reference, so later changes by the caller show up in onPreExecute
		// and loadContacts.
		this.formats = formats;
	}

	/**
	 * Returns null for SQL NULL columns so callers can tell an absent value from text; the column
	 * index must come from the projection used for the current cursor.
	 */
	private String readString(int columnIndex) {
		return this.cursor.isNull(columnIndex) ? null : this.cursor.getString(columnIndex);
	}

	private int readInt(int columnIndex) {
		return this.cursor.getInt(columnIndex);
	}

	/**
	 * Groups all rows by LOOKUP_KEY, attaches the per-kind lists to each contact, sorts, then runs
	 * each selected writer; it works both from doInBackground and when called directly after the
	 * first constructor.
	 */
	public ArrayList<Contact> loadContacts() {
		// onPreExecute has already opened the cursor when the task runs through execute, so this
		// query only happens on a direct call.
		if (this.cursor == null) {
			System.out.println("PREPARING TO LOAD CONTACTS...");
			this.progressTotal = 0;
			this.fileName = "";
			// Every kind-specific column read later (given name, phone type, postal country and so
			// on) is an alias of one of DATA1 to DATA10, so this projection lets getColumnIndex
			// find them all.
			String[] projection = {
					ContactsContract.Data.RAW_CONTACT_ID,
					ContactsContract.Data.LOOKUP_KEY,
					ContactsContract.Data.MIMETYPE,
					ContactsContract.Data.DISPLAY_NAME,
					ContactsContract.Data.DATA1,
					ContactsContract.Data.DATA2,
					ContactsContract.Data.DATA3,
					ContactsContract.Data.DATA4,
					ContactsContract.Data.DATA5,
					ContactsContract.Data.DATA6,
					ContactsContract.Data.DATA7,
					ContactsContract.Data.DATA8,
					ContactsContract.Data.DATA9,
					ContactsContract.Data.DATA10
			};

			this.queryStartTime = System.currentTimeMillis();
			// Sorting by _ID descending means the first row seen for a contact is its
			// highest-numbered data row, whose DISPLAY_NAME and raw id seed the Contact.
			this.cursor = this.resolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null, ContactsContract.Data._ID + " DESC");
			this.queryEndTime = System.currentTimeMillis();
		}

		System.out.println("LOADING CONTACTS...");

		String lookupKey;
		String mimeType;
		String firstName;
		String middleName;
		String lastName;
		String company;
		String jobTitle;
		String website;
		String note;
		String rawContactId;


		String groupId;
		// All seven maps share the lookup key, and each key is filled in all of them at once, so
		// the later get calls never return null for a key seen in contactMap.
		HashMap<String, Contact> contactMap = new HashMap<String, Contact>();
		HashMap<String, ArrayList<PhoneNumber>> phoneMap = new HashMap<String, ArrayList<PhoneNumber>>();
		HashMap<String, ArrayList<LabeledEntry>> emailMap = new HashMap<String, ArrayList<LabeledEntry>>();
		HashMap<String, ArrayList<InstantMessage>> imMap = new HashMap<String, ArrayList<InstantMessage>>();
		HashMap<String, ArrayList<ContactEvent>> eventMap = new HashMap<String, ArrayList<ContactEvent>>();
		HashMap<String, ArrayList<String>> websiteMap = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<ContactAddress>> addressMap = new HashMap<String, ArrayList<ContactAddress>>();

		long startTime = System.currentTimeMillis();
		// Each row holds one data item (a name, a phone, an email, and so on), so one contact
		// spans many rows and the mime type picks which branch reads it.
		while (this.cursor.moveToNext()) {
			lookupKey = this.readString(this.cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
			mimeType = this.readString(this.cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
			firstName = this.readString(this.cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			rawContactId = this.readString(this.cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

			if (!contactMap.containsKey(lookupKey)) {
				// The display name is only a first guess; a StructuredName row for the same key
				// later replaces it through setName.
				Contact c = new Contact(firstName, rawContactId);

				contactMap.put(lookupKey, c);
				phoneMap.put(lookupKey, new ArrayList<PhoneNumber>());
				emailMap.put(lookupKey, new ArrayList<LabeledEntry>());
				imMap.put(lookupKey, new ArrayList<InstantMessage>());
				eventMap.put(lookupKey, new ArrayList<ContactEvent>());
				websiteMap.put(lookupKey, new ArrayList<String>());
				addressMap.put(lookupKey, new ArrayList<ContactAddress>());				
			}

			Contact contact = contactMap.get(lookupKey);
			// Each row has a single mime type, so at most one of these independent checks matches.
			if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
				firstName = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				lastName = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				middleName = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
				contact.setName(firstName, middleName, lastName);
			}
			if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				phoneMap.get(lookupKey).add(this.getPhoneNumber());
			}
			if (mimeType.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
				// The group membership id is the group's row id, in DATA1.
				groupId = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
				contact.setGroup(groupId);
			}
			if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				emailMap.get(lookupKey).add(this.getEmail());
			}
			if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
				imMap.get(lookupKey).add(this.getInstantMessenger());
			}

			if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
				website = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA));
				websiteMap.get(lookupKey).add(website);
			} 
			if (mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
				eventMap.get(lookupKey).add(this.getContactEvent());
			} 
			if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
				company = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
				jobTitle = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
				contact.setCompanyAndJobTitle(company, jobTitle);
			} 
			if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
				note = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
				contact.setNotes(note);
			} 

			if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
				addressMap.get(lookupKey).add(this.getContactAddress());
			} 

			// The progress bar exists only after onPreExecute, so a direct call with the first
			// constructor publishes nothing.
			if(this.progressBar != null) this.publishProgress();
		}

		// Closing here means the cursor is used up; a second loadContacts on the same instance
		// would not re-query, because the field is no longer null.
		this.cursor.close();

		// Contacts are only counted after grouping, so the maximum grows here; e.g. 200 rows, 2
		// formats and 50 contacts give 202 and then 252 steps, matching 200 + 50 + 2
		// publishProgress calls.
		if (this.progressBar != null) {
			this.progressTotal += contactMap.size();
			this.progressBar.setMax(this.progressTotal);
		}

		contacts = new ArrayList<Contact>();
		Set<String> contactSet = contactMap.keySet();

		for (String key : contactSet) {
			Contact c = contactMap.get(key);
			// Every contact gets all six lists, empty when it had no rows of that kind, never
			// null.
			c.setPhoneNumbers(phoneMap.get(key));
			c.setEmails(emailMap.get(key));
			c.setInstantMessengers(imMap.get(key));
			c.setEvents(eventMap.get(key));
			c.setWebsites(websiteMap.get(key));
			c.setAddresses(addressMap.get(key));
			contacts.add(c);
			System.out.println("LOADED: " + c.getDisplayName());
			if (this.progressBar != null) this.publishProgress();
		}

		long endTime = System.currentTimeMillis();

		double queryDuration = this.queryEndTime - this.queryStartTime;
		double loopDuration = endTime-startTime;
		double totalDuration = queryDuration + loopDuration;
		// With no contacts this is a double division by zero, which yields NaN or Infinity in the
		// printout rather than an exception.
		double avgTime = totalDuration / contacts.size();
		System.out.println("Time to Load All Contacts: " + totalDuration/1000d + " seconds.");
		System.out.println("Average Time per Contact: " + avgTime/1000d + " seconds.");
		System.out.println("Query Time: " + queryDuration + " milliseconds (" + queryDuration/totalDuration * 100d + "%)");
		System.out.println("Loop Time: " + loopDuration + " milliseconds (" + loopDuration/totalDuration * 100d + "%)");

		long saveStartTime = System.currentTimeMillis();
		// Sorting before any writer runs means every export format receives contacts in the same
		// Contact.compareTo order.
		Collections.sort(contacts);

		if (this.formats[0]) {
			Thread dataSavingThread = new Thread(new ExcelParser(contacts, baseName, context));
			// Calling run instead of start executes the writer on the current thread, so each file
			// is finished before its progress step and before the next format begins.
			dataSavingThread.run(); 
			this.publishProgress();
		}

		if (this.formats[1]) {
			Thread dataSavingThread = new Thread(new TxtParser(contacts, baseName, context));
			dataSavingThread.run();
			this.publishProgress();
		}

		if (this.formats[2]) {
			Thread dataSavingThread = new Thread(new VconParser(contacts, baseName, context));
			dataSavingThread.run();
			this.publishProgress();
		}

		if (this.formats[3]) {
			Thread dataSavingThread = new Thread(new WindowsContactParser(contacts, baseName, context));
			dataSavingThread.run();
			this.publishProgress();
		}

		long saveEndTime = System.currentTimeMillis();

		double saveDuration = saveEndTime - saveStartTime;
		System.out.println("Time to Save to File: " + saveDuration/1000d + " seconds.");
		System.out.println("Total Time: " + (saveDuration + totalDuration)/1000d + " seconds.");
		return contacts;
	}

	/**
	 * When onPreExecute cancelled the task because there were no rows, loading is skipped and the
	 * still-null contacts field is returned.
	 */
	protected ArrayList<Contact> loadContactsInBackground(Void... params) {
		if (!this.isCancelled()) {
			this.loadContacts();
		}
		return contacts;
	}

	/**
	 * Runs on the main thread after loading, since AsyncTask sends a cancelled task's result to
	 * onCancelled rather than onPostExecute.
	 */
	protected void finishExport(ArrayList<Contact> exportedContacts) {
		Intent shareIntent = null;
		this.cursor.close();
		// Same directory and fileName as the writers are expected to use; for format index 3 the
		// name has no extension.
		String EXPORT_PATH = Environment.getExternalStorageDirectory() + "/Velkro/Contact Backup/";
		this.exportFile = new File(EXPORT_PATH + this.fileName);
		this.progressDialog.dismiss();
		// Sharing rebuilds the file path and lets ExportFile.kindOf classify it; kind 0 leaves the
		// export file null when passed to the sharer.
		if (ContactExporter.isShareAfterExport) {
			File parentFile = new File(EXPORT_PATH + this.fileName);

			ExportFile exportFile = null;
			int kind = ExportFile.kindOf(parentFile);
			if (kind != 0) exportFile = new ExportFile(parentFile, kind);

			ContactExporter.exportShareHelper = new BackupSharer(BackupType.CONTACT, exportFile);
			try {
				shareIntent = ContactExporter.exportShareHelper.createShareIntent();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A failed or null intent silently skips the chooser, while the completion toast below
			// still shows.
			if (shareIntent != null) context.startActivity(Intent.createChooser(shareIntent, "Send File"));
		}
		Toast.makeText(context, "Exporting Contacts Completed!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs once per publishProgress; the percentage is truncated, e.g. 251 of 252 steps shows 99%
	 * and only the final step shows 100%.
	 */
	protected void updateProgress(Void... values) {
		this.progressBar.incrementProgressBy(1);
		double percentage = ((double) this.progressBar.getProgress() / this.progressTotal) * 100d;
		int roundedPercentage = (int) percentage;
		String completePercentage = roundedPercentage + "%";
		this.percentageText.setText(completePercentage);
	}

	/**
	 * Runs off the main thread and only delegates, so all the loading and file writing happen in
	 * the background.
	 */
	@Override
	protected ArrayList<Contact> doInBackground(Void... params) {
		return this.loadContactsInBackground(params);
	}

	@Override
	protected void onPostExecute(ArrayList<Contact> exportedContacts) {
		this.finishExport(exportedContacts);
	}

	/**
	 * Runs on the main thread before doInBackground, so the cursor, fileName and dialog are all
	 * set when loadContacts starts.
	 */
	@Override
	protected void onPreExecute() {
		System.out.println("PREPARING TO LOAD CONTACTS...");
		this.progressTotal = 0;
		this.fileName = "";
		int rowCount = 0;
		String[] projection = {ContactsContract.Data.RAW_CONTACT_ID,
								ContactsContract.Data.LOOKUP_KEY,
								ContactsContract.Data.MIMETYPE,
								ContactsContract.Data.DISPLAY_NAME,
								ContactsContract.Data.DATA1,
								ContactsContract.Data.DATA2,
								ContactsContract.Data.DATA3,
								ContactsContract.Data.DATA4,
								ContactsContract.Data.DATA5,
								ContactsContract.Data.DATA6,
								ContactsContract.Data.DATA7,
								ContactsContract.Data.DATA8,
								ContactsContract.Data.DATA9,
								ContactsContract.Data.DATA10
							};
		this.queryStartTime = System.currentTimeMillis();
		this.cursor = this.resolver.query(ContactsContract.Data.CONTENT_URI, projection, null, null, ContactsContract.Data._ID + " DESC");
		this.queryEndTime = System.currentTimeMillis();
		rowCount = this.cursor.getCount();

		// With no rows there is nothing to export: the cursor is closed and the task cancelled
		// before any dialog is created, so finishExport never runs to dismiss one.
		if (rowCount == 0) {
			this.cursor.close();
			this.cancel(true);
		} else {
			// One step per data row, because loadContacts publishes once for every row it
			// iterates.
			this.progressTotal += rowCount; 
			if (this.formats[0]) {
				this.progressTotal++;
				this.fileName = baseName + ".xml";
			}
			if (this.formats[1]) {
				this.progressTotal ++;
				this.fileName = baseName + ".txt";
			}
			if (this.formats[2]) {
				this.progressTotal++;
				this.fileName = baseName + ".vcn";
			}
			if (this.formats[3]) {
				this.progressTotal++;
				this.fileName = baseName;
			}

			this.progressDialog = new Dialog(this.context);
			this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.progressDialog.setContentView(R.layout.progress_bar);

			// The dialog cannot be dismissed by the user; finishExport is the only place that
			// closes it.
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.setCancelable(false);

			TextView progressTitle = (TextView) this.progressDialog.findViewById(R.id.tvProgressTitle);
			progressTitle.setText("Exporting Contacts");

			this.percentageText = (TextView) this.progressDialog.findViewById(R.id.tvCompletionPercentage);
			this.statusText = (TextView) this.progressDialog.findViewById(R.id.tvStatusMessage);
			this.progressBar = (ProgressBar) this.progressDialog.findViewById(R.id.progressBar);
			this.statusText.setText("Please wait...");

			// This maximum is provisional; loadContacts raises it once it knows how many distinct
			// contacts the rows form.
			this.progressBar.setMax(this.progressTotal);
			this.progressDialog.show();
		}

	}
	@Override
	protected void onProgressUpdate(Void... values) {
		this.updateProgress(values);
	}

	/**
	 * Reads the phone row under the cursor; the code is kept as a string beside a readable type
	 * name, and unknown or custom types fall back to the row's own label.
	 */
	private PhoneNumber getPhoneNumber() {
		String phoneNumber = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		int phoneNumberTypeIndex = this.readInt(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

		String phoneNumberTypeLabel = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
		String phoneNumberType = "";

		if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
			phoneNumberType = "HOME";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
			phoneNumberType = "MOBILE";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
			phoneNumberType = "WORK";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
			phoneNumberType = "WORK FAX";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) {
			phoneNumberType = "HOME FAX";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
			phoneNumberType = "PAGER";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
			phoneNumberType = "OTHER";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK) {
			phoneNumberType = "CALL BACK";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
			phoneNumberType = "CAR";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN) {
			phoneNumberType = "COMPANY MAIN";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_ISDN) {
			phoneNumberType = "ISDN";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
			phoneNumberType = "MAIN";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
			phoneNumberType = "OTHER FAX";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_RADIO) {
			phoneNumberType = "RADIO";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_TELEX) {
			phoneNumberType = "TELEX";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD) {
			phoneNumberType = "TTY TDD";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE){
			phoneNumberType = "WORK MOBILE";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER) {
			phoneNumberType = "WORK PAGER";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT) {
			phoneNumberType = "ASSISTANT";
		} else if (phoneNumberTypeIndex == ContactsContract.CommonDataKinds.Phone.TYPE_MMS){
			phoneNumberType = "MMS";
		} else {
			// Covers TYPE_CUSTOM and any type not listed above, so the name may be null when the
			// row has no label.
			phoneNumberType = phoneNumberTypeLabel;
		}

		// Argument order is number, type code as text, type name; e.g. a mobile row gives ("…",
		// "2", "MOBILE").
		return new PhoneNumber(phoneNumber, Integer.toString(phoneNumberTypeIndex), phoneNumberType);
	}

	/**
	 * Same pattern as getPhoneNumber for the email row: four known types get fixed names and any
	 * other uses the custom label.
	 */
	private LabeledEntry getEmail() {
		String email;
		String emailType;

		int emailTypeIndex;
		String emailLabel;

		email = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		emailTypeIndex = this.readInt(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
		emailLabel = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
		emailType = "";

		if (emailTypeIndex == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
			emailType = "HOME";
		} else if (emailTypeIndex == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
			emailType = "WORK";
		} else if (emailTypeIndex == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
			emailType = "OTHER";
		} else if (emailTypeIndex == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
			emailType = "MOBILE";
		} else {
			emailType = emailLabel;
		}
		return new LabeledEntry(email, Integer.toString(emailTypeIndex), emailType);
	}

	/**
	 * Reads the protocol column as text and compares it with the strings "0" to "8"; any other
	 * code, such as the custom-protocol value, takes its name from the CUSTOM_PROTOCOL column.
	 */
	private InstantMessage getInstantMessenger() {
		String imAddress;
		String protocolCode;
		String protocolName;
		String customProtocol;

		imAddress = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
		protocolCode = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
		customProtocol = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
		protocolName = "";

		if(protocolCode.equals("0")) {
			protocolName = "AIM";
		} else if(protocolCode.equals("1")) {
			protocolName = "MSN";
		} else if(protocolCode.equals("2")) {
			protocolName = "YAHOO";
		} else if(protocolCode.equals("3")) {
			protocolName = "SKYPE";
		} else if(protocolCode.equals("4")) {
			protocolName = "QQ";
		} else if(protocolCode.equals("5")) {
			protocolName = "GOOGLE TALK";
		} else if(protocolCode.equals("6")) {
			protocolName = "ICQ";
		} else if(protocolCode.equals("7")) {
			protocolName = "JABBER";
		} else if(protocolCode.equals("8")) {
			protocolName = "NET MEETING";
		} else {
			protocolName = customProtocol;
		}

		return new InstantMessage(imAddress, protocolCode, protocolName);
	}

	/**
	 * Builds an event from the row's start date and type, using the custom label for types other
	 * than anniversary, birthday and other.
	 */
	private ContactEvent getContactEvent() {
		String eventDate;
		String eventTypeIndex;
		String eventType;
		String eventLabel;
		int eventTypeCode;

		eventDate = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
		eventTypeCode = this.readInt(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
		eventTypeIndex = Integer.toString(eventTypeCode);
		eventLabel = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
		eventType = "";

		if(eventTypeCode == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
			eventType = "ANNIVERSARY";
		} else if (eventTypeCode == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
			eventType = "BIRTHDAY";
		} else if(eventTypeCode == ContactsContract.CommonDataKinds.Event.TYPE_OTHER) {
			eventType = "OTHER";
		} else {
			eventType = eventLabel;
		}

		// Unlike the other builders, the type name comes first, then the type code, then the date.
		return new ContactEvent(eventType, eventTypeIndex, eventDate);
	}

	/**
	 * Starts from the row's LABEL and overrides it with a fixed name for home, work and other
	 * addresses, so only custom-type addresses keep their own label.
	 */
	private ContactAddress getContactAddress() {
		String street;
		String city;
		String state;
		String country;
		String zipCode;

		street = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
		city = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
		state = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
		zipCode = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
		country = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));

		int addressType = this.readInt(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
		String label = this.readString(this.cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));

		if (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
			label = "HOME";
		} else if (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
			label = "WORK";
		} else if (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER) {
			label = "OTHER";
		}

		// Argument order puts the postcode before the region: label, street, city, postcode,
		// region, country.
		return new ContactAddress(label, street, city, zipCode, state, country);
	}

}
