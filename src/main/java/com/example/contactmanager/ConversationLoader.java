/*
 * Runs as a background task that gathers SMS and MMS rows from the platform providers, groups them
 * into threads by thread id, and hands the list to MessageBackup for a text export, backup files,
 * or both. onPreExecute first counts received and sent rows and cancels the task when there are
 * none; otherwise it opens a non-cancelable progress dialog. Each collected row calls
 * publishProgress, and onProgressUpdate moves the bar against totalCount, which the SMS and MMS
 * collectors increase as they go. onPostExecute closes the dialog and, when the static
 * shareAfterExport flag is set, asks BackupSharer for a share intent for the exported file.
 * Options must come from the three-argument constructor, because onPreExecute and exportMessages
 * read them.
 */
package com.example.contactmanager;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavex.velkro.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads SMS and MMS conversations and exports them while showing a progress
 * dialog.
 */
public class ConversationLoader extends AsyncTask<Void, Void, Void> {
	public static final String TAG = ConversationLoader.class.getSimpleName();
	private Context context;
	private String baseName;
	/**
	 * Chosen in onPreExecute from the options; onPostExecute resolves it under the SMS backup
	 * folder to find the file to share.
	 */
	private String fileName = "";
	private ContentResolver resolver;
	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView percentText;
	/**
	 * Static, so it is shared by every instance; only onPostExecute reads it.
	 */
	static boolean shareAfterExport = false;

	static BackupSharer exportShareHelper;

	/**
	 * Index 0 means text export and index 1 means backup files. It stays null with the
	 * one-argument constructor.
	 */
	private boolean[] options;

	private boolean showProgress = false;
	/**
	 * Sum of the SMS and MMS row counts; it is used as the progress bar maximum.
	 */
	private int totalCount = 0;

	/**
	 * 
	 * @param context
	 *            Context
	 */
	public ConversationLoader(Context context) {

		this.context = context;
		resolver = context.getContentResolver();
	}

	/**
	 * 
	 * @param context
	 *            Context
	 * @param options
	 *            boolean[] - [0]: export as text, [1]: write backup files
	 * @param baseName
	 *            String - Base file name of the export
	 */
	public ConversationLoader(Context context, boolean[] options,
			String baseName) {
		this.context = context;
		resolver = context.getContentResolver();
		this.options = options;
		this.baseName = baseName;
	}

	/**
	 * Reads MMS data from the ContentProvider into memory. Returns an
	 * MmsContent object.
	 * 
	 * <pre>
	 * \text{Process} 
	 * 
	 * 1) Using the message ID, read all the corresponding MMS parts.
	 * 	a) Read part ID
	 * 	b) Read part ContentType
	 * 	c) If the part is not plain text, save the part data
	 * 	d) If the part is text, save message text and keep the part
	 * 2) Return MmsContent object
	 * </pre>
	 * 
	 * @param mid
	 *            String - ID of MMS records to write
	 * @return MmsContent
	 */
	private MmsContent loadMms(String mid) {
		// Selects all part rows that belong to the one message id.
		String selectionPart = "mid=" + mid;
		String uriStr = "content://mms/part";
		Cursor cPart = resolver.query(Uri.parse(uriStr), null, selectionPart,
				null, null);
		String subject = "";
		MmsContent mmsContent = new MmsContent();

		if (cPart.moveToFirst()) {
			do {
				String partId = cPart.getString(cPart.getColumnIndex("_id"));
				String type = cPart.getString(cPart.getColumnIndex("ct"));
				// A text part whose _data column is set is stored in a file and read through its
				// part URI; otherwise the body comes from the inline text column.
				if ("text/plain".equals(type)) {
					String data = cPart.getString(cPart.getColumnIndex("_data"));
					String body;
					if (data != null) {
						body = readMmsText(partId);
					} else {
						body = cPart.getString(cPart.getColumnIndex("text"));
					}
					// With several text parts, the subject ends up as the body of the last one.
					subject = body;
					// Kept as a part too, so that an import writes the text back as a text part.
					mmsContent.addPart(type, cPart.getString(cPart.getColumnIndex("name")), body.getBytes());
				} else {
					String contentId = cPart.getString(cPart
							.getColumnIndex("name"));
					// The whole attachment is read into memory.
					byte[] imageData = readMmsPartBytes(partId);
					mmsContent.addPart(type, contentId, imageData);
					Log.v(TAG, "MMS data found: " + contentId + " (" + type
							+ ")");
				}
			} while (cPart.moveToNext());
		}
		mmsContent.setSubject(subject);
		closeQuietly(cPart);
		return mmsContent;
	}

	/**
	 * Accepts null; a failed close is only logged.
	 */
	public static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				Log.w(TAG, "Close failed");
			}
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				Log.w(TAG, "Close failed");
			}
		}
	}

	/**
	 * Retrieves received and sent SMS records from the ContentProvider and
	 * groups them by thread
	 * 
	 * @param messageMap
	 *            Map - Threads by thread id to add SMS messages to
	 */

	private void collectSms(Map<String, MessageThread> messageMap) {
		String[] projection = new String[] { "thread_id", "body", "date",
				"read", "type", "address" };

		String sms_content = "content://sms";
		Uri uri = Uri.parse(sms_content);

		// Type 1 is received and type 2 is sent; every other type is left out.
		String smsMatch = "type = 1 OR type = 2";

		Cursor cursor = resolver.query(uri, projection, smsMatch, null, null);

		if (cursor == null) {
			Log.w(TAG, "SMS query failed: null cursor");
		} else if (cursor.moveToFirst()) {
			// The total grows by the row count before the loop, so the bar maximum covers these
			// rows before they are ticked.
			totalCount = totalCount + cursor.getCount();
			do {
				try {
					String tid = cursor.getString(cursor
							.getColumnIndex("thread_id"));
					String body = cursor.getString(cursor
							.getColumnIndex("body"));
					String date = cursor
							.getString(cursor.getColumnIndex("date"));
					String read = cursor
							.getString(cursor.getColumnIndex("read"));// read or
																		// unread
					boolean received = (cursor.getInt(cursor
							.getColumnIndex("type"))) != Telephony.Sms.MESSAGE_TYPE_SENT;
					String number = cursor.getString(cursor
							.getColumnIndex("address"));

					// The first row seen for a thread fixes the thread's address and contact name,
					// so the contact lookup runs once per thread.
					if (!messageMap.containsKey(tid)) {
						String name = lookupContactName(number);
						messageMap.put(tid, new MessageThread(number, name));
					}
					messageMap.get(tid).addMessage(
							new SmsMessage(body, date, received, read));
					publishProgress();
				} catch (Exception e) {
					Log.w(TAG, "SMS query failed:", e);
				}
			} while (cursor.moveToNext());
		} else {
			Log.w(TAG, "SMS query returned no rows");
		}
		closeQuietly(cursor);

	}

	private void collectMms(Map<String, MessageThread> messageMap) {
		String[] projection = new String[] { "thread_id", "_id", "date",
				"read", "msg_box" };

		String mms_content = "content://mms";
		Uri uri = Uri.parse(mms_content);

		String mmsMatch = "msg_box = 1 OR msg_box = 2";

		Cursor cursor = resolver.query(uri, projection, mmsMatch, null, null);

		if (cursor == null) {
			Log.w(TAG, "MMS query failed: null cursor");
		} else if (cursor.moveToFirst()) {
			totalCount = totalCount + cursor.getCount();
			do {
				try {
					String tid = cursor.getString(cursor
							.getColumnIndex("thread_id"));
					String messageId = cursor.getString(cursor
							.getColumnIndex("_id"));
					// The MMS provider keeps dates in seconds, SMS in milliseconds.
					String date = Long.toString(cursor.getLong(cursor
							.getColumnIndex("date")) * 1000);
					String read = cursor
							.getString(cursor.getColumnIndex("read"));// read or
																		// unread
					boolean received = (cursor.getInt(cursor
							.getColumnIndex("msg_box"))) != Telephony.Mms.MESSAGE_BOX_SENT;
					// Every MMS row costs extra provider queries for its parts and its address.
					MmsContent mmsContent = loadMms(messageId);
					String number = lookupMmsAddress(messageId);

					if (!messageMap.containsKey(tid)) {
						String name = lookupContactName(number);
						messageMap.put(tid, new MessageThread(number, name));
					}
					messageMap.get(tid).addMessage(
							new MmsMessage(mmsContent, date, received, read));
					publishProgress();
				} catch (Exception e) {
					Log.w(TAG, "MMS query failed:", e);
				}
			} while (cursor.moveToNext());
		} else {
			Log.w(TAG, "MMS query returned no rows");
		}
		closeQuietly(cursor);

	}

	/**
	 * Get MMS attachment content as bytes
	 * 
	 * @param _id
	 *            String - MMS part id
	 * @return byte[]
	 */

	private byte[] readMmsPartBytes(String _id) {
		Uri uri = Uri.parse("content://mms/part/" + _id);
		InputStream input = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		BufferedOutputStream bufferedOut = null;
		try {
			input = resolver.openInputStream(uri);
			bufferedOut = new BufferedOutputStream(output);
			if (input != null) {
				Log.v(TAG, "Querying MMS data");
				BufferedInputStream bufferedIn = new BufferedInputStream(input);
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream; data is copied 1024 bytes at a time.
				while ((len = bufferedIn.read(buf, 0, buf.length)) >= 0) {
					bufferedOut.write(buf, 0, len);
				}
				bufferedOut.flush();
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to query MMS data:", e);
		} finally {
			closeQuietly(bufferedOut);
			closeQuietly(input);
		}
		// Closing bufferedOut in the finally block flushes it into output, so bytes read before a
		// failure are kept. The array is empty when no stream opens.
		return output.toByteArray();
	}

	/**
	 * Get MMS attachment content as String
	 * 
	 * @param _id
	 *            String - MMS part id
	 * @return String
	 */

	private String readMmsText(String _id) {
		Uri uri = Uri.parse("content://mms/part/" + _id);
		InputStream input = null;
		StringBuilder text = new StringBuilder();
		try {
			input = resolver.openInputStream(uri);
			if (input != null) {
				InputStreamReader isr = new InputStreamReader(input, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				// readLine strips line breaks and none are added back, so multi-line text comes
				// back joined.
				String line = br.readLine();
				while (line != null) {
					text.append(line);
					line = br.readLine();
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Failed to query MMS text:", e);
		} finally {
			closeQuietly(input);
		}
		return text.toString();
	}

	/**
	 * Get MMS addresses given MMS message id
	 * 
	 * @param mid
	 *            String - MMS message id
	 * @return String
	 */

	private String lookupMmsAddress(String mid) {
		String selection = "msg_id=" + mid;
		// The message id is used both in the address URI and in the msg_id selection.
		String uriStr = MessageFormat.format("content://mms/{0}/addr", mid);
		String address = null;
		Cursor c = resolver.query(Uri.parse(uriStr), null, selection, null,
				null);
		if (c.moveToFirst()) {
			do {
				String temp = c.getString(c.getColumnIndex("address"));
				// Numeric addresses are preferred; a non-numeric one is only
				// kept when no address has been found yet
				if (temp != null) {
					try {
						// Dashes are removed before the numeric test: "12-34" becomes "1234",
						// which parses, so it is kept. A later numeric address replaces an earlier
						// one, and a non-numeric one is kept only while nothing has been found.
						Long.parseLong(temp.replace("-", "")); // check for
																// exception
																// only
						address = temp;
					} catch (NumberFormatException nfe) {
						if (address == null) {
							address = temp;
						}
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		return address;
	}

	/**
	 * Looks up contact name given address
	 * 
	 * @param number
	 *            String - Phone number or address of the message
	 * @return String
	 */
	private String lookupContactName(String number) {
		// Stays empty when no contact matches the number; otherwise the first match's display name
		// is used.
		String name = "";
		Uri uri = Uri
				.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));
		Cursor cursor = resolver.query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		if (cursor.moveToNext()) {
			name = cursor
					.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		cursor.close();

		return name;
	}

	public ArrayList<MessageThread> collectMessages() {
		Map<String, MessageThread> messageMap = new HashMap<String, MessageThread>();
		// SMS rows go first, so a thread that has both kinds takes its address and name from an
		// SMS row. HashMap order leaves the order of the threads unspecified.
		collectSms(messageMap);
		collectMms(messageMap);

		ArrayList<MessageThread> threads = new ArrayList<MessageThread>(
				messageMap.values());

		return threads;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The dialog is created in onPreExecute. A task cancelled there gets no onPostExecute, so
		// the dialog is always set when this line runs.
		progressDialog.dismiss();
		if (shareAfterExport) {
			Intent exportDataByEmailIntent = null;
			String fileDirectory = Environment.getExternalStorageDirectory()
					+ "/Velkro/SMS Backup/";
			File exportFile = new File(fileDirectory + fileName);
			ExportFile fileToSend = null;
			// A .vmg name becomes kind 3 and a directory becomes kind 1, which ImportAdapter shows
			// as the encrypted and text icons.
			if (exportFile.toString().endsWith(".vmg")) {
				fileToSend = new ExportFile(exportFile, 3);
			} else if (exportFile.isDirectory()) {
				fileToSend = new ExportFile(exportFile, 1);
			}
			exportShareHelper = new BackupSharer(BackupType.SMS, fileToSend);
			try {
				exportDataByEmailIntent = exportShareHelper.createShareIntent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The chooser opens only when an intent was built.
			if (exportDataByEmailIntent != null)
				context.startActivity(Intent.createChooser(exportDataByEmailIntent,
						"Send File"));
		}
		Toast.makeText(context, "Exporting SMS Completed!", Toast.LENGTH_SHORT)
				.show();

	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		int percentCompleted;
		if (showProgress) {

			// The first update switches the bar from indeterminate to counted.
			if (progressBar.isIndeterminate()) {
				progressBar.setIndeterminate(false);
			}

			progressBar.incrementProgressBy(1);
			// The maximum is set again on every tick because totalCount grows while collection
			// runs. For example, progress 3 of 12 shows 25%.
			progressBar.setMax(totalCount);
			percentCompleted = (int) ((double) progressBar.getProgress()
					/ totalCount * 100);
			percentText.setText(percentCompleted + "%");

		}

	}

	protected Void exportMessages(Void... params) {
		// Keeps the export from running once the task is cancelled.
		if (!isCancelled()) {
			Log.d(TAG, "LOADING SENT MESSAGES...");
			long timeStarted = System.currentTimeMillis();

			MessageBackup textList = new MessageBackup(collectMessages(),
					baseName, this.context);
			// Both options may be set; each step adds one progress tick.
			if (options[0]) {
				textList.exportToText(context);
				publishProgress();
			}
			if (options[1]) {
				textList.writeBackupFiles();
				publishProgress();
			}
			double totalTimeElapsedSeconds = (System.currentTimeMillis() - timeStarted) / 1000.0;
			Log.d(TAG, "Time to Load and Save Messages: "
					+ totalTimeElapsedSeconds + " seconds.");
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return exportMessages(params);
	}

	/** Counts the received (1) and sent (2) rows by the given type column. */
	private int countRows(String uri, String typeColumn) {
		// Counts rows whose type column is 1 or 2, passed as bound arguments.
		Cursor cursor = resolver.query(Uri.parse(uri), new String[] { "_id" },
				typeColumn + " IN (?, ?)", new String[] { "1", "2" }, null);
		int count = cursor == null ? 0 : cursor.getCount();
		closeQuietly(cursor);
		return count;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// With no SMS and no MMS there is nothing to export; the caller shows the no-SMS message.
		if (countRows("content://sms", "type") + countRows("content://mms", "msg_box") == 0) {
			cancel(true);
			return;
		}
		// The text option wins the name: with both options set, fileName is baseName without .vmg.
		if (options[0]) {
			fileName = baseName;
		}

		else if (options[1]) {
			fileName = baseName + ".vmg";
		}
		progressDialog = new Dialog(context);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.progress_bar);
		progressDialog.setCanceledOnTouchOutside(false);
		// The user cannot dismiss the dialog; only onPostExecute closes it.
		progressDialog.setCancelable(false);
		TextView progressText = (TextView) progressDialog
				.findViewById(R.id.tvProgressTitle);
		progressText.setText("Exporting Messages");
		percentText = (TextView) progressDialog
				.findViewById(R.id.tvCompletionPercentage);
		TextView statusMessage = (TextView) progressDialog
				.findViewById(R.id.tvStatusMessage);
		statusMessage.setText("Please wait...");
		progressBar = (ProgressBar) progressDialog
				.findViewById(R.id.progressBar);
		progressBar.setIndeterminate(true);
		showProgress = true;
		progressDialog.show();
	}

}
