/*
 * Imports a list of Contact objects into the device contacts provider on a background thread while
 * a modal dialog shows progress. The constructor stores the resolver in a static field that
 * storeContact and removeContactsByName also use, so a task must be constructed before either
 * static method is called. importContacts merges equal contacts within the import, writes only
 * those not already on the phone through storeContact, and builds two parallel lists for the ones
 * that already exist. finishImport then hands both lists to the listener's mergeContacts. Each
 * distinct contact publishes one progress step, counted against the import size set in
 * onPreExecute.
 */
package com.example.contactmanager;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvavex.velkro.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * AsyncTask with no parameter, progress or result values; results leave through the
 * importedContacts and updatedContacts fields, which finishImport reads on the UI thread.
 */
public class ContactImportTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Receives the two existing-contact lists in finishImport.
	 */
	ContactTask listener;
	Context context;
	/**
	 * Incoming contacts as given to the constructor; their count sets the progress maximum, and
	 * in-import merging mutates some of these objects through fillFrom.
	 */
	ArrayList<Contact> contacts;
	/**
	 * Imports that matched a contact already on the phone, as they stood after in-import merging;
	 * stays null if importContacts throws before Step 3 assigns it.
	 */
	ArrayList<Contact> importedContacts;
	/**
	 * One clone per entry of importedContacts, in the same order, each overwritten from its
	 * matching phone contact.
	 */
	ArrayList<Contact> updatedContacts;
	boolean filterGmail;
	boolean filterVelkro;
	boolean filterReal;
	boolean filterFacebook;
	boolean isUpdate;
	private TextView percentText;
	private TextView statusText;
	private ProgressBar progressBar;
	/**
	 * Denominator for the percentage shown; set to the raw import count in onPreExecute.
	 */
	int maxProgress;
	private Dialog progressDialog;
	/**
	 * Static so storeContact and removeContactsByName can run without an instance; each newly
	 * constructed task replaces it.
	 */
	static ContentResolver contentResolver;
	
	public ContactImportTask(Context context, ContentResolver resolver,
			ArrayList<Contact> importedContacts, ContactTask listener) {
		this.context = context;
		this.contacts = importedContacts;
		this.listener = listener;
		ContactImportTask.contentResolver = resolver;
	}
	
	/**
	 * Returns the instance stored in the set that equals x, not x itself, so callers can mutate or
	 * read the canonical copy. The contains check rejects misses in constant time, and a hit is
	 * then found by a linear scan. Returns null for a null set, a null x or no match.
	 */
	private <T> T findEqual(HashSet<T> set, T x) {
		if (set == null || x == null || !set.contains(x)) {
			return null;
		}
		for (T element : set) {
			if (element.equals(x)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Writes one contact's fields as Data rows under a single raw contact and applies them in one
	 * batch. With sync false a new raw contact with empty account type and name is inserted first
	 * and its row id is used; with sync true the contact's own id string is parsed as the raw
	 * contact id. The raw contact insert happens outside the batch, so it is already committed
	 * before any Data row is applied.
	 */
	public static void storeContact(Contact contact, boolean sync) {
		Log.d("Import", "STORING CONTACT: " + contact.getDisplayName());
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			Uri rawContactUri = null;
			int rawContactId = 0;
			ContentValues values = new ContentValues();
			values.put(RawContacts.ACCOUNT_TYPE, "");
			values.put(RawContacts.ACCOUNT_NAME, "");
			if (sync) {
				// Assumes the contact id is a decimal integer string; anything else throws
				// NumberFormatException out of this method.
				rawContactId = Integer.parseInt(contact.getContactId());
			}
			else {
				rawContactUri = contentResolver.insert(RawContacts.CONTENT_URI, values);
				// parseId reads the trailing numeric path segment of the returned URI, for example
				// a URI ending in /raw_contacts/42 gives 42, then narrowed to int.
				rawContactId = (int) ContentUris.parseId(rawContactUri);
			}

			// Names
			if (contact.getDisplayName() != null) {
				// Each name part becomes its own StructuredName row; a contact with display, first
				// and last names yields three separate rows rather than one combined row.
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								contact.getDisplayName()).build());
			}
			if (contact.getFirstName() != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.StructuredName.GIVEN_NAME,
								contact.getFirstName()).build());
			}
			if (contact.getMiddleName() != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(
								CommonDataKinds.StructuredName.MIDDLE_NAME,
								contact.getMiddleName()).build());
			}
			if (contact.getLastName() != null) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.StructuredName.FAMILY_NAME,
								contact.getLastName()).build());
			}

			// Phone numbers
			for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
				// Type code "0" is the provider's custom type value and is the only case that also
				// stores a LABEL; any other code is passed through as the phone TYPE without a
				// label.
				if (!contact.getPhoneNumbers().get(i).getTypeCode()
						.equals("0")) {
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
									contact.getPhoneNumbers().get(i).getNumber())
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
									contact.getPhoneNumbers().get(i).getTypeCode())
							.build());
				}
				else {
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
									contact.getPhoneNumbers().get(i).getNumber())
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
									contact.getPhoneNumbers().get(i).getTypeCode())
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
									contact.getPhoneNumbers().get(i).getLabel())
							.build());
				}
			}
			
			// Instant messaging
			for (int i = 0; i < contact.getInstantMessengers().size(); i++) {
				Log.d("Import", "STORING CONTACT: " + contact.getInstantMessengers().get(i).getType() + " " + contact.getInstantMessengers().get(i).getCode() + " " + contact.getInstantMessengers().get(i).getAddress());
				// Protocol code "-1" is the provider's custom protocol value; only then are
				// Im.TYPE set to TYPE_CUSTOM and CUSTOM_PROTOCOL filled from getType.
				if (!contact.getInstantMessengers().get(i).getCode()
						.equals("-1")) {
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Im.DATA,
									contact.getInstantMessengers().get(i)
											.getAddress())
							.withValue(
									ContactsContract.CommonDataKinds.Im.PROTOCOL,
									contact.getInstantMessengers().get(i)
											.getCode()).build());
				} else {
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Im.DATA,
									contact.getInstantMessengers().get(i)
											.getAddress())
							.withValue(
									ContactsContract.CommonDataKinds.Im.PROTOCOL,
									contact.getInstantMessengers().get(i)
											.getCode())
							.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
									ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
							.withValue(
									ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
									contact.getInstantMessengers().get(i)
											.getType()).build());
				}
			}

			// Email addresses
			for (int i = 0; i < contact.getEmails().size(); i++) {
				// Emails with an empty value are skipped; for the rest, type code "0" adds a LABEL
				// taken from getType.
				if (!contact.getEmails().get(i).getValue()
						.equals("")) {
					Log.d("Import", "[E-mail] " + contact.getEmails().get(i).getValue());
					if (!contact.getEmails().get(i).getTypeCode()
							.equals("0")) {
						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValue(ContactsContract.Data.RAW_CONTACT_ID,
										rawContactId)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
										contact.getEmails().get(i).getValue())
								.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
										contact.getEmails().get(i).getTypeCode())
								.build());
					} else {
						ops.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValue(ContactsContract.Data.RAW_CONTACT_ID,
										rawContactId)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
										contact.getEmails().get(i).getValue())
								.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
										contact.getEmails().get(i).getTypeCode())
								.withValue(ContactsContract.CommonDataKinds.Email.LABEL,
										contact.getEmails().get(i).getType())
								.build());
					}
				}
			}
			
			// Websites
			for (int i = 0; i < contact.getWebsites().size(); i++) {
				// Each website string becomes a URL row with no type column set.
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Website.URL,
								contact.getWebsites().get(i)).build());
			}
			
			// Group membership
			if (contact.getGroup() != null && !contact.getGroup().equals("")) {
				// The group value is written as GROUP_SOURCE_ID, so it must be a source id string;
				// null or empty skips membership entirely.
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
								contact.getGroup()).build());
			}

			// Events
			for (int i = 0; i < contact.getEvents().size(); i++) {
				Log.d("Import", contact.getEvents().get(i).getDate() + " " + contact.getEvents().get(i).getLabel() + " " + contact.getEvents().get(i).getType());
				// Event type "0" is the custom type and the only branch that stores a label; the
				// date is copied into START_DATE as given.
				if (!contact.getEvents().get(i).getType()
						.equals("0")) {
					Log.d("Import", "In generic if statement.");
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
									contact.getEvents().get(i).getDate())
							.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
									contact.getEvents().get(i).getType()).build());
				}
				else {
					Log.d("Import", "In custom if statement.");
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
									contact.getEvents().get(i).getDate())
							.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
									contact.getEvents().get(i).getType())
							.withValue(ContactsContract.CommonDataKinds.Event.LABEL,
									contact.getEvents().get(i).getLabel()).build());
				}
			}

			// Notes
			if (contact.getNotes() != null && !contact.getNotes().equals("")) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
								contact.getNotes()).build());
			}

			// Job Title
			String jobTitle = "";
			String company = "";
			if (contact.getJobTitle() != null) {
				jobTitle = contact.getJobTitle();
			}
			if (contact.getCompany() != null) {
				company = contact.getCompany();
			}
			// One Organization row is written when either title or company is non-empty; the
			// missing one is stored as an empty string rather than omitted.
			if (!jobTitle.equals("") || !company.equals("")) {
				ops.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValue(ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
								jobTitle)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        		company)
                        .build());
			}

			// Addresses
			for (int i = 0; i < contact.getAddresses().size(); i++) {
				// Address type code "0" is the custom type and adds LABEL from getAddressType;
				// every other column is copied the same way in both branches.
				if (!contact.getAddresses().get(i).getTypeCode()
						.equals("0")) {
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
									contact.getAddresses().get(i).getTypeCode())
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.STREET,
									contact.getAddresses().get(i).getStreet())
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
									contact.getAddresses().get(i).getCity())
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
									contact.getAddresses().get(i).getZip())
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
									contact.getAddresses().get(i).getState())
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
									contact.getAddresses().get(i).getCountry())
							.build());
				}
				else {
					ops.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValue(ContactsContract.Data.RAW_CONTACT_ID,
									rawContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
									contact.getAddresses().get(i).getTypeCode())
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
									contact.getAddresses().get(i).getAddressType())
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.STREET,
									contact.getAddresses().get(i).getStreet())
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
									contact.getAddresses().get(i).getCity())
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
									contact.getAddresses().get(i).getZip())
							.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
									contact.getAddresses().get(i).getState())
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
									contact.getAddresses().get(i).getCountry())
							.build());
				}
			}

			try {
				// All Data rows go in a single applyBatch call; RemoteException and
				// OperationApplicationException are printed and swallowed, so callers get no
				// signal that the contact was only partly stored.
				contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			} 
		
	}
	
	/**
	 * Deletes every contact whose display name equals name ignoring case, scanning all contacts
	 * and deleting each match through its lookup URI. Rows with a null display name are skipped.
	 * Uses the static resolver, so a task must have been constructed first.
	 */
	public static void removeContactsByName(String name) {
		Cursor cursor = contentResolver
				.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
						null);
		Log.d("Import", "REMOVE CONTACT: " + name);

		while (cursor.moveToNext()) {
			String displayName = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			if (displayName != null) {
				if (displayName.equalsIgnoreCase(name)) {
					String lookupKey = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					// The lookup key from the same cursor row is appended to CONTENT_LOOKUP_URI,
					// so each match is deleted by its own key and the scan carries on to the end
					// of the cursor.
					Uri uri = Uri
							.withAppendedPath(
									ContactsContract.Contacts.CONTENT_LOOKUP_URI,
									lookupKey);
					contentResolver.delete(uri, null, null);
				}
			}
		}
		cursor.close();
	}
	
	/**
	 * Background step. Step 1 collapses imports equal under Contact.equals into the first one
	 * seen, folding later ones in with fillFrom. Step 2 splits the result into new contacts, which
	 * are stored, and ones already on the phone, which are only counted. Steps 3 and 4 build
	 * importedContacts from those matches and updatedContacts from clones overwritten by the
	 * phone's data. Any exception is logged and leaves later fields unset.
	 */
	protected Void importContacts(Void... params) {
		Log.d("Import", "IMPORTING CONTACTS...");
		try {
			// Step 0: Load existing contacts
			ContactExporter exporter = new ContactExporter(contentResolver, context);
			ArrayList<Contact> existingContacts = exporter.loadContacts();
			
			// A set of phone contacts gives constant-time equality checks against imports, using
			// Contact's equals and hashCode.
			HashSet<Contact> existing = new HashSet<Contact>(existingContacts);
			
			// Step 1: Deduplicate imported contacts
			HashSet<Contact> unique = new HashSet<Contact>();
			for (Contact contact : contacts) {
				// Example: three imported contacts equal to each other leave one entry in unique,
				// the first seen, with the other two folded into it through fillFrom and no
				// progress step for them.
				if (unique.contains(contact)) {
					Log.d("Import", String.format("[MERGE] Multiple '%s' contacts found, merging.", contact.getDisplayName()));
					Contact original = findEqual(unique, contact);
					original.fillFrom(contact);
				}
				else {
					unique.add(contact);
				}
			}
			
			// Step 2: Cross-reference against existing contacts
			HashSet<Contact> duplicates = new HashSet<Contact>(unique);			
			// duplicates began as a copy of unique; once unique drops the phone contacts and
			// duplicates drops what is left in unique, duplicates holds exactly the imports
			// already on the phone. Example: unique {A,B,C} with A on the phone gives unique {B,C}
			// and duplicates {A}.
			unique.removeAll(existing);
			
			duplicates.removeAll(unique);
			// Matches are not written but still advance the bar by one step each, so stored plus
			// matched steps equal the distinct contact count.
			for (int i = 0; i < duplicates.size(); i++) {
				publishProgress();
			}

			for (Contact contact : unique) {
				// Each new contact gets a fresh raw contact (sync false) and one progress step
				// after its batch is applied.
				storeContact(contact, false);
				publishProgress();
			}
			
			// The HashSet's iteration order fixes the order here, and Step 3 keeps it, so index i
			// in both lists refers to the same contact.
			importedContacts = new ArrayList<Contact>(duplicates);
			
			// Step 3: Copy the imported contacts that already exist on the phone
			updatedContacts = new ArrayList<Contact>();
			for (Contact duplicate : importedContacts) {
				// Step 4 writes only to these clones, one per match, in the same order as
				// importedContacts; the cast expects Contact.clone to return a Contact.
				updatedContacts.add((Contact) duplicate.clone());
			}
			
			// Step 4: Merge imported contact data with existing contact data
			for (Contact contact : updatedContacts) {
				// findEqual returns the phone's own instance, so overwriteFrom receives the
				// existing data; it finds a match for every clone because each match came from the
				// existing set.
				Contact current = findEqual(existing, contact);
				contact.overwriteFrom(current);
			}
			
		} 
		catch (Exception e) {
			// Failure is only logged; onPostExecute still runs and passes whatever fields were
			// set, possibly null, to the listener.
			Log.w("Import", "Import failed!");
			Log.w("Import", e);
		}

		return null;
	}

	/**
	 * Runs on the UI thread after the background step; dismisses the dialog before handing the
	 * matches and their merged clones to the listener.
	 */
	protected void finishImport(Void unused) {
		progressDialog.dismiss();
		listener.mergeContacts(importedContacts, updatedContacts);
	}

	/**
	 * Advances one step per publishProgress call and shows the rounded share of maxProgress.
	 * Example: 7 of 20 steps gives round(35.0) = 35%. Merged in-import duplicates publish nothing,
	 * so the bar can stop short of 100% when the import contains equal contacts.
	 */
	protected void updateProgress(Void...progress) {
		progressBar.incrementProgressBy(1);
		int status = (int) Math.round(((double)progressBar.getProgress()/maxProgress)*100);
		percentText.setText(status + "%");
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		return importContacts(params);
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		finishImport(unused);
		
	}
	
	/**
	 * Runs on the UI thread before the background step, building a dialog that neither back press
	 * nor an outside touch can close, so it stays until finishImport dismisses it.
	 */
	@Override
	protected void onPreExecute() {
		Log.d("Import", "PREPARING TO IMPORT CONTACTS...");
		this.maxProgress = 0;
		
		progressDialog = new Dialog(context);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.progress_bar);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		TextView title = (TextView) progressDialog.findViewById(R.id.tvProgressTitle);
		title.setText("Importing Contacts");
		percentText = (TextView) progressDialog.findViewById(R.id.tvCompletionPercentage);
		statusText = (TextView) progressDialog.findViewById(R.id.tvStatusMessage);
		statusText.setText("Saving contacts, please wait...");
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
		// The maximum is the raw input count, taken before in-import duplicates are merged.
		this.maxProgress =  contacts.size();
		progressBar.setMax(this.maxProgress);
		progressDialog.show();	
	}

	@Override
	protected void onProgressUpdate(Void...progress) {
		updateProgress(progress);	
	}
	
}
