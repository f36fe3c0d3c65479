/*
 * Writes imported message threads into the device SMS and MMS providers on a background thread
 * behind a progress dialog. importConversations gathers every message already on the phone, then
 * saveConversations removes those from each imported thread, inserts MMS messages one at a time
 * with their address and parts, and queues SMS rows for bulk insertion in batches of 150. Each
 * message, whether skipped or saved, publishes one progress step toward progressMax, the sum of
 * getMessageCount over the threads. On KitKat and later, finishImport asks the user to switch the
 * default messaging app back to defaultSmsPackage when it differs from this app.
 */
package com.example.contactmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvavex.velkro.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Import messages into the main database.
 */
public class SmsImportTask extends AsyncTask<Void, Void, Void> {
	public static final String TAG = SmsImportTask.class.getSimpleName();
	Context context;
	ArrayList<MessageThread> conversations;
	ArrayList<MessageThread> pendingConversations;
	
	private TextView percentText;
	private TextView statusText;
	private ProgressBar progressBar;
	private Dialog progressDialog;
	
	ContentResolver contentResolver;
	
	private final Uri smsUri = Uri.parse("content://sms");
	private final Uri mmsUri = Uri.parse("content://mms");
	
	/**
	 * Maximum number of queued SMS rows handed to one bulkInsert call.
	 */
	private final int batchSize = 150;
	
	private String defaultSmsPackage;
	private Activity activity;
	
	/**
	 * Starts at 100 so the bar has a maximum before saveConversations replaces it with the message
	 * total on the background thread; updateProgress reapplies it on every step.
	 */
	int progressMax = 100;
	
	private int totalMessages;
	
	/**
	 * This form leaves activity and defaultSmsPackage null, and finishImport reads both on KitKat
	 * and later.
	 */
	public SmsImportTask(Context context,
			ArrayList<MessageThread> importedConversations) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.conversations = importedConversations;
		this.pendingConversations = new ArrayList<MessageThread>();
	}
	
	public SmsImportTask(Context context,
			ArrayList<MessageThread> importedConversations, Activity activity, String defaultSmsPackage) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.conversations = importedConversations;
		this.pendingConversations = new ArrayList<MessageThread>();
		this.activity = activity;
		this.defaultSmsPackage = defaultSmsPackage;
	}
	
	/**
	 * Only a count of exactly 1 picks the singular; 0 and negative counts take the plural.
	 */
	public static String chooseByCount(int count, String singular, String plural)
	{
	    return count == 1 ? singular : plural;
	}
	
	/**
	 * Null-tolerant close that logs and swallows any exception, so it can sit in finally blocks
	 * without masking the original error.
	 */
	public static void closeQuietly(final Cursor cursor)
	{
	    if (cursor != null)
	    {
	        try
	        {
	            cursor.close();
	        }
	        catch (final Exception e)
	        {
	            Log.w(TAG, "Close failed");
	        }
	    }
	}
	
	/**
	 * Same behaviour as the Cursor overload, for streams and other Closeable objects.
	 */
	public static void closeQuietly(final Closeable closeable)
	{
	    if (closeable != null)
	    {
	        try
	        {
	            closeable.close ();
	        }
	        catch (final Exception exp)
	        {
	            Log.w(TAG, "Close failed");
	        }
	    }
	}
	
	/**
	 * Inserts one MMS row into the thread for its single address, then the address row and each
	 * part under the new message id. If the thread lookup fails the row gets thread id -1. Any
	 * exception is logged and the message skipped, while rows inserted before the failure remain.
	 */
	private void insertMmsMessage(final MmsMessage mmsMessage, String address)
	{
	    try
	    {
	        final ContentValues mmsValues = mmsMessage.toContentValues ();

	        final Set<String> addresses = new HashSet<String> ();
	        addresses.add(address);
	        mmsValues.put("thread_id", getOrCreateThreadId(addresses));
	        mmsValues.put("ct_t", "application/vnd.wap.multipart.related");
	        mmsValues.put("m_type", 0x80);

	        // This insert must come first because the address and part rows are keyed by the id
	        // parsed from its URI; a null URI makes parseId throw, which the catch below handles.
	        final Uri mmsUri = contentResolver.insert(SmsImportTask.this.mmsUri, mmsValues);
	        final MmsContent mmsContent = mmsMessage.getContent ();
	        long messageId = ContentUris.parseId (mmsUri);

	        insertMmsAddress(address, messageId);
	        insertMmsParts(mmsContent, messageId);
	    }
	    catch (final Exception ex)
	    {
	        Log.w(TAG, "MMS insert failed:", ex);
	    }
	}

	private void insertMmsParts(final MmsContent mmsContent, long messageId)
	{
	    for (final MmsContent.MmsPart mmsPart : mmsContent.getParts ())
	    {
	        final ContentValues partValues = new ContentValues ();

	        partValues.put("ct", mmsPart.getContentType());
	        partValues.put("mid", messageId);
	        partValues.put("name", mmsPart.getFileName());

	        Log.v(TAG, "Inserting " + mmsPart.getFileName() + " (" + mmsPart.getContentType() + ")");

	        final Uri mmsPartUri = contentResolver.insert(Uri.parse ("content://mms/" + messageId + "/part"), partValues);

	        // A text/plain part's bytes are stored as the part text.
	        if (mmsPart.getContentType().equals("text/plain"))
	        {
	            // The bytes are decoded with the platform default charset.
	            insertMmsText (new String (mmsPart.getData ()), mmsPartUri);
	        }
	        else
	        {
	            writeMmsPart(mmsPart.getData(), mmsPartUri);
	        }
	    }
	}
	
	/**
	 * A failed insert is only logged; the message keeps no address row.
	 */
	private void insertMmsAddress(final String address, final long messageId)
	{
	    final Uri addressUri = Uri.parse("content://mms/" + messageId + "/addr");
	    final ContentValues addressValues = new ContentValues ();
	    addressValues.put("address", address);

	    final Uri resultUri = contentResolver.insert(addressUri, addressValues);

	    if (resultUri == null)
	    {
	        Log.w(TAG, "Could not insert MMS address");
	    }
	}
	
	/**
	 * Copies data into the part's output stream in 8 KiB chunks; read returns -1 only at the end
	 * of the array, which ends the loop. Both streams are closed in finally even after an error,
	 * which is logged rather than thrown.
	 */
	private void writeMmsPart(byte[] data, Uri partUri)
	{
	    InputStream		inputStr = null;
	    OutputStream  	outputStr = null;

	    try
	    {
	        inputStr = new ByteArrayInputStream(data);
	        outputStr = new BufferedOutputStream(contentResolver.openOutputStream (partUri));

	        final byte[] buffer = new byte[8 * 1024];
	        int count;

	        while ((count = inputStr.read(buffer)) >= 0)
	        {
	            outputStr.write(buffer, 0, count);
	        }

	        outputStr.flush ();
	    }
	    catch (final Exception ex)
	    {
	        Log.w(TAG, "Could not insert MMS part:", ex);
	    }
	    finally
	    {
	        closeQuietly (outputStr);
	        closeQuietly (inputStr);
	    }
	}
	
	private void insertMmsText(final String text, final Uri partUri)
	{
	    final ContentValues textValues = new ContentValues ();
	    textValues.put("text", text);

	    final Uri resultUri = contentResolver.insert(partUri, textValues);

	    if (resultUri == null)
	    {
	        Log.w(TAG, "Could not insert MMS body");
	    }
	}
	
	// Looks up the thread id for the given recipients; the provider creates the thread if needed
	public long getOrCreateThreadId(Set<String> recipients) {
	    Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
	    for (String recipient : recipients) {
	        uriBuilder.appendQueryParameter("recipient", recipient);
	    }
	    Uri uri = uriBuilder.build();
	    Cursor cursor = contentResolver.query(uri, new String[] { "_id" }, null, null, null);
	    if (cursor != null) {
	        try {
	            if (cursor.moveToFirst()) {
	            	return cursor.getLong(0);
	            } else {
	                Log.e(TAG, "getOrCreateThreadId returned no rows!");
	            }
	        } finally {
	            closeQuietly(cursor);
	        }
	    }
	    return -1;
	}
	
	
	// Saves a collection of conversations
	private void saveConversations(final List<MessageThread> conversations,
	        final HashSet<SmsMessage> existingMessages)
	{
	    // Rejects a null or empty list before anything is written; the exception propagates out of
	    // the background step.
	    if (conversations == null || conversations.size () == 0)
	    {
	        throw new IllegalArgumentException ("Invalid SMS list");
	    }
	    // create the message list with all new messages
	    List<ContentValues> messagesToSave = new LinkedList<ContentValues>();
	    
	    // Example: threads with message counts of 40 and 60 set progressMax to 100 before this
	    // method publishes any progress.
	    int progressValue = 0;
	    for (MessageThread convo : conversations) {
	    	progressValue += convo.getMessageCount();
	    }
	    progressMax = progressValue;
	    
	    Log.d(TAG, progressValue + " messages from parser, " + existingMessages.size() + " from phone");
	    
	    // go through conversations in backup source
	    for (final MessageThread conversationInsert : conversations)
	    {
	        String address = conversationInsert.getNumber();	        
	    	
	    	HashSet<SmsMessage> messages = conversationInsert.getMessages();
	        // dupeCount is the set size before minus after removing phone messages; 10 messages
	        // with 3 already present give 3 progress steps now and leave 7 to save. removeAll
	        // modifies the set returned by getMessages.
	        int dupeCount = messages.size();
	        
	        messages.removeAll(existingMessages);
	        dupeCount -= messages.size();
	        
	        for (int i = 0; i < dupeCount; i++) {
				publishProgress();
			}
	                
	        if (messages.size() > 0)
	        {	        	
	        	Log.d(TAG, "Saving conversation with " + conversationInsert.getLabel() + " (" + messages.size() + chooseByCount(messages.size(), " message", " messages") + ")");
	            
	            for (final SmsMessage backupMessage : messages)
	            {
	            	// Special MMS handling
	                if (backupMessage.isMms ())
	                {
	                    // MMS messages are inserted immediately with one progress step each and
	                    // never enter the SMS batch; the cast expects isMms to imply an
	                    // MmsMessage.
	                    insertMmsMessage((MmsMessage) backupMessage, address);
	                    publishProgress();
	                }
	                // SMS import
	                else
	                {
	                    // SMS rows are only queued here, each given the thread's number as its
	                    // address; they are written once all threads have been scanned.
	                    final ContentValues values = backupMessage.toContentValues ();
	                    values.put ("address", address);
	                    messagesToSave.add(values);
	                }
	            }
	        }
	        else
	        {
	            Log.d(TAG, "Conversation with " + conversationInsert.getLabel() + " has no unique messages to save");
	        }
	    }

	    // create a batch processor based on the list of messages and process the list in a specific batch size
	    BatchProcessor<ContentValues> batchProcessor = new BatchProcessor<ContentValues> (messagesToSave, batchSize,
	                                                                                        BatchProcessor.ProcessMode.NONCONTINUOUS)
	    {
	        @Override
	        protected void processBatch (final List<ContentValues> currentBatch,
	                                     final boolean isLastBatch)
	        {
	            Log.v(logTag, "Inserting " + currentBatch.size() + " messages");
	            ContentValues[] messageArray = new ContentValues[currentBatch.size()];
	            contentResolver.bulkInsert(smsUri, currentBatch.toArray(messageArray));
	            
	            for (int i = 0; i < currentBatch.size(); i++) {
	            	publishProgress();
	            }
	            
	            // signal complete
	            stopWhenEmpty ();
	        }
	    };

	    // process the batches
	    batchProcessor.run ();
	}

 	/**
 	 * Launches the system prompt to change the default SMS app before dismissing the dialog; the
 	 * answer comes back to activity's onActivityResult under request code 2.
 	 */
 	@TargetApi(Build.VERSION_CODES.KITKAT)
 	protected void finishImport(Void unused) {
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        final String myPackageName = context.getPackageName();
	        if (!myPackageName.equals(defaultSmsPackage)) {
	            // Ask the user to restore the previous default messaging app
	            Intent intent =
	                new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
	                            defaultSmsPackage);
	            activity.startActivityForResult(intent, 2);
	        }
	    }
 		
		progressDialog.dismiss();
	}

	/**
	 * The first step takes the bar out of the indeterminate mode set in onPreExecute. setMax is
	 * reapplied each time because progressMax changes only after the background step begins.
	 * Example: 25 of 200 steps shows round(12.5) = 13%.
	 */
	protected void updateProgress(Void...progress) {
		if (progressBar.isIndeterminate()) {
			progressBar.setIndeterminate(false);
		}
		progressBar.setMax(progressMax);
		progressBar.incrementProgressBy(1);
		int status = (int) Math.round(((double)progressBar.getProgress()/progressMax)*100);
		percentText.setText(status + "%");
	}
	
	/**
	 * Pools the messages of every phone thread into one set, so an imported message counts as
	 * present whichever thread holds it; matching relies on SmsMessage's equals and hashCode.
	 */
	protected Void importConversations(Void... params) {
		ConversationLoader loader = new ConversationLoader(context);
		// Get all existing SMS messages in the database that belong to any conversation
		List<MessageThread> allMessageThreads = loader.collectMessages();
		HashSet<SmsMessage> allMessages = new HashSet<SmsMessage>();

		// Aggregate all the existing SMS messages from all conversations
		for (MessageThread thread : allMessageThreads) {
			allMessages.addAll(thread.getMessages());
		}
		
		// Save the conversations; messages already on the phone are removed from each one first
		saveConversations(conversations, allMessages);
		
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return importConversations(params);
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
	protected void onPostExecute(Void unused) {
		finishImport(unused);
		
	}

	/**
	 * Shows a non-cancellable dialog with an indeterminate bar until the first progress step
	 * arrives; totalMessages is summed here, but the bar's maximum comes from progressMax.
	 */
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "PREPARING TO IMPORT CONVERSATIONS...");
		
		progressDialog = new Dialog(context);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.progress_bar);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		TextView title = (TextView) progressDialog.findViewById(R.id.tvProgressTitle);
		title.setText("Importing Messages");
		percentText = (TextView) progressDialog.findViewById(R.id.tvCompletionPercentage);
		statusText = (TextView) progressDialog.findViewById(R.id.tvStatusMessage);
		statusText.setText("This may take a few minutes...");
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
		this.totalMessages = 0;
		for (MessageThread convo: conversations) {
			totalMessages += convo.getMessages().size();
		}
		progressBar.setMax(progressMax);
		progressBar.setIndeterminate(true);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Void...progress) {
		updateProgress(progress);
	}
	
}
