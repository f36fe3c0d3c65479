/*
 * Runs the QR transfer screen end to end against a QrServerStandIn. The sending side picks
 * contacts or messages, and the id is decoded back out of the drawn QR bitmap. The same phone, its
 * providers then swapped for empty ones, scans that id through handleResult and confirms the
 * transfer. Each test gets its own server, whose URL is saved in the qrServer preference before
 * MainMenu opens, and the server is stopped afterwards. Outcomes are read from the providers,
 * dialogs and toasts, with Phone.waitFor idling the main looper while the background transfer
 * runs.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvavex.velkro.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import host.QrServerStandIn;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

@RunWith(RobolectricTestRunner.class)
public class QrTransferTest {
    private QrServerStandIn server;
    private MainMenu menu;
    private QRActivity qr;

    @Before
    public void setUp() throws Exception {
        server = new QrServerStandIn(0);
        // commit writes synchronously, so the preference holds this server's URL before MainMenu
        // and the QR screen are built.
        PreferenceManager.getDefaultSharedPreferences(Phone.setUp()).edit().putString("qrServer", server.url()).commit();
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // The QR screen is reached by clicking the menu button, which also checks that the
        // manifest serves it.
        qr = Phone.follow(menu, R.id.ibQR, QRActivity.class);
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that already stopped the server part way
        // through.
        server.stop();
    }

    /** Sends contacts (transfer_contacts) or messages (transfer_sms) and returns the id the QR code shows. */
    private String send(int transfer) throws Exception {
        qr.findViewById(R.id.btGenerate).performClick();
        // Only checks that the upgrade dialog appeared; the dialog is left open and the transfer
        // is started directly below.
        assertEquals("Upgrade", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Generating is pro: started behind the check, as the pro build's Generate does.
        ImageView code = qr.findViewById(R.id.ivQRID);
        // Hands the fragment the views it shows and hides around the code. The asserts after
        // drawing expect the instructions visible and Generate hidden.
        qr.qrFragment.setControlViews(new ArrayList<>(Arrays.asList(qr.findViewById(R.id.ivQRBackground),
                qr.findViewById(R.id.tvQRInstructions), qr.findViewById(R.id.tvTitleBar))));
        qr.qrFragment.setGenerateButton(qr.findViewById(R.id.btGenerate));
        // Opens the chooser whose transfer_contacts or transfer_sms view picks what is sent.
        qr.qrFragment.showTransferChooser(code);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.findViewById(transfer).performClick();
        // Drawn, or a toast or a message (no progress) says why not.
        Phone.waitFor(() -> code.getDrawable() != null || "Could not connect.".equals(ShadowToast.getTextOfLatestToast())
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog() != chooser);
        // Null tells the caller nothing was drawn; the toast or the latest dialog then says why.
        if (code.getDrawable() == null) return null;
        assertEquals(View.VISIBLE, qr.findViewById(R.id.tvQRInstructions).getVisibility());
        assertEquals(View.INVISIBLE, qr.findViewById(R.id.btGenerate).getVisibility());
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Reads the pixels row by row, with the width as the stride, into one ARGB array for the
        // luminance source.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A drawn code, not a photo: read as a pure barcode (locating it as in a photo fails
        // now and then).
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Scans the id and confirms the transfer. */
    private void receive(String id, String what) throws Exception {
        // Passes the id as a QR code result, as the scanner would.
        qr.qrFragment.handleResult(new Result(id, BarcodeFormat.QRCODE));
        // The confirm dialog's message names what is sent, for example "Begin transferring
        // contacts?"; its positive button starts the import.
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ("Begin transferring " + what + "?").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private void receiveContacts(String id) throws Exception {
        // Toasts are counted before receiving, so the wait ends on the completion toast.
        int toasts = ShadowToast.shownToastCount();
        receive(id, "contacts");
        Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("All tasks completed.", ShadowToast.getTextOfLatestToast());
    }

    private static Contact named(String name) {
        // Returns the first contact with that exact display name, or null if none matches.
        for (Contact c : Phone.contacts()) if (c.getDisplayName().equals(name)) return c;
        return null;
    }

    @Test
    public void sendsContactsAndAnotherPhoneReceivesThem() throws Exception {
        Phone.store(Phone.sample());
        ArrayList<Contact> sent = Phone.contacts();
        // Sorted because canon keeps list order. The sent side is read back from the provider, so
        // both sides have gone through the same storage.
        Collections.sort(sent);
        String id = send(R.id.transfer_contacts);
        // The decoded id is 32 characters long, the same length as the id the expired-id test
        // scans.
        assertEquals(32, id.length());
        // The receiving phone starts empty, so every contact read afterwards arrived through the
        // transfer.
        Phone.newContacts();
        receiveContacts(id);
        ArrayList<Contact> received = Phone.contacts();
        Collections.sort(received);
        assertEquals(Phone.canon(sent), Phone.canon(received));
    }

    /** Sends the sample to a phone that has contacts of the same names, each with only the number 000. */
    private void receiveOntoPhoneWithTheSameNames() throws Exception {
        Phone.store(Phone.sample());
        String id = send(R.id.transfer_contacts);
        Phone.newContacts();
        // Each existing contact has only the number 000, labelled OTHER. The received contacts
        // therefore meet a name conflict, and a review dialog asks about each one in turn.
        for (String name : new String[] {"Ada Lovelace", "Bob Stone", "Cy Young"}) {
            ContactImportTask.storeContact(new Contact(name, null, null, null, new ArrayList<>(Arrays.asList(new PhoneNumber("000", "OTHER"))),
                    null, null, null, null, null, null, null, null, null), false);
        }
        receiveContacts(id);
    }

    private static String numbers(Contact c) {
        ArrayList<String> list = new ArrayList<>();
        // Numbers are sorted as strings, so the order does not depend on the provider.
        for (PhoneNumber n : c.getPhoneNumbers()) list.add(n.getNumber());
        Collections.sort(list);
        return list.toString();
    }

    @Test
    public void existingContactsAreOverwrittenKeptBothOrIgnored() throws Exception {
        receiveOntoPhoneWithTheSameNames();
        for (int i = 0; i < 3; i++) {
            // One review dialog per conflict. The shown name picks the choice: overwrite for the
            // first sample contact, merge (keep both) for the second and ignore for the third.
            Dialog review = ShadowDialog.getLatestDialog();
            String text = ((TextView) review.findViewById(R.id.tvPendingContactName)).getText().toString();
            int choice = text.contains("Ada") ? R.id.ibOverwriteContact : text.contains("Bob") ? R.id.ibMergeContact : R.id.ibIgnoreContact;
            review.findViewById(choice).performClick();
        }
        // Overwrite leaves only the sent numbers, sorted as strings: 555-0101, 555-01018,
        // 555-01019.
        assertEquals("[555-0101, 555-01018, 555-01019]", numbers(named("Ada Lovelace")));
        // Keep both adds the three sent numbers to the existing 000.
        assertEquals("[000, 555-0202, 555-02028, 555-02029]", numbers(named("Bob Stone")));
        // Ignore leaves the existing contact untouched.
        assertEquals("[000]", numbers(named("Cy Young")));
        // Three contacts in all: no choice created a second contact with the same name.
        assertEquals(3, Phone.contacts().size());
    }

    private static Contact marguerite(String note, String company) {
        // The same name and number each time; only the note and company passed in differ between
        // the two phones.
        return new Contact("Marguerite", null, null, null, new ArrayList<>(Arrays.asList(new PhoneNumber("555-0404", "MOBILE"))),
                null, null, note, null, null, company, null, null, null);
    }

    /** The values of column in the phone's data rows of mimeType, sorted. */
    private static String column(String mimeType, String column) {
        ArrayList<String> values = new ArrayList<>();
        // Queries all data rows of that MIME type across every contact and returns only the one
        // column.
        try (Cursor rows = ContactImportTask.contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {column},
                ContactsContract.Data.MIMETYPE + " = ?", new String[] {mimeType}, null)) {
            while (rows.moveToNext()) values.add(rows.getString(0));
        }
        Collections.sort(values);
        return values.toString();
    }

    @Test
    public void keepBothAddsTheReceivedNoteAndCompanyOnce() throws Exception {
        // The sending phone holds one note and one company.
        ContactImportTask.storeContact(marguerite("Prefers calls after 6pm", "Kestrel Surveying"), false);
        String id = send(R.id.transfer_contacts);
        Phone.newContacts();
        // The receiving phone holds a same-named contact with a different note and company.
        ContactImportTask.storeContact(marguerite("Met at the trade fair", "Okonkwo & Daughters"), false);
        receiveContacts(id);
        ShadowDialog.getLatestDialog().findViewById(R.id.ibMergeContact).performClick();
        // Keep both ends with each note and each company exactly once: the existing value is kept
        // and the received one is added once.
        assertEquals("[Met at the trade fair, Prefers calls after 6pm]", column(Note.CONTENT_ITEM_TYPE, Note.NOTE));
        assertEquals("[Kestrel Surveying, Okonkwo & Daughters]", column(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY));
    }

    @Test
    public void sendingFromAPhoneWithoutContactsSaysSo() throws Exception {
        // With no contacts nothing is drawn, so send returns null.
        assertNull(send(R.id.transfer_contacts));
        assertEquals(Prompts.noContactsMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Once the message is up, no progress dialog may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void aChoiceRepeatsForTheNextContactsWhenAsked() throws Exception {
        receiveOntoPhoneWithTheSameNames();
        Dialog review = ShadowDialog.getLatestDialog();
        CheckBox next = review.findViewById(R.id.cbApplyAll);
        // There are three conflicts and the first is on screen, so the box offers the next 2.
        assertEquals("Do this for the next 2 cases.", next.getText().toString());
        next.setChecked(true);
        review.findViewById(R.id.ibOverwriteContact).performClick();
        // The batch runs in the background behind a progress dialog; each contact is gone for a
        // moment while it is overwritten, so read them once the dialog has closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Overwriting with the box checked opens a progress dialog for the rest of the batch.
        assertTrue(progress instanceof ProgressDialog);
        Phone.waitFor(() -> !progress.isShowing());
        // The second and third contacts were overwritten as well, each now holding only the sent
        // numbers.
        assertEquals("[555-0303, 555-03038, 555-03039]", numbers(named("Cy Young")));
        assertEquals("[555-0202, 555-02028, 555-02029]", numbers(named("Bob Stone")));
    }

    @Test
    public void sendsMessagesAndAnotherPhoneImportsThemOnceAfterSwitchingDefault() throws Exception {
        Phone.seedMessages();
        // The seeded phone holds 3 SMS and 1 MMS, so a complete import gives 4 rows.
        String id = send(R.id.transfer_sms);
        // The receiving side starts with an empty messages provider.
        Phone.newMessages();
        ShadowActivity activity = shadowOf((Activity) qr);
        // Two rounds: the second receive must not add messages, and the text after declining
        // changes from the first round to the second.
        for (int round = 0; round < 2; round++) {
            receive(id, "messages");
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Notice", shadowOf(notice).getTitle().toString());
            Phone.press(notice, AlertDialog.BUTTON_POSITIVE);
            // The app asks to become the default SMS app under its own package name. The test then
            // replies RESULT_OK, as if the user agreed.
            Intent become = activity.peekNextStartedActivityForResult().intent;
            assertEquals(qr.getPackageName(), become.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            activity.receiveResult(become, Activity.RESULT_OK, null);
            // Request code 2 is the follow-up request to hand the default to another package.
            Phone.waitFor(() -> activity.peekNextStartedActivityForResult() != null
                    && activity.peekNextStartedActivityForResult().requestCode == 2);
            Intent restore = activity.getNextStartedActivityForResult().intent;
            assertEquals("com.android.messaging", restore.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
            // Cancelling that request is what brings up the prompt to change back.
            activity.receiveResult(restore, Activity.RESULT_CANCELED, null);
            // The first decline gets the mild text, later ones the stronger.
            assertEquals(round == 0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please change back"));
            // The negative button leads to a second, stronger prompt.
            Phone.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("It is highly recommended"));
            // Still 4 rows after each round: 3 SMS plus 1 MMS, with nothing duplicated by the
            // second receive.
            assertEquals(4, messageCount());
        }
    }

    private int messageCount() {
        int count = 0;
        // Counts rows in both the SMS and the MMS tables.
        for (String box : new String[] {"content://sms", "content://mms"}) {
            try (Cursor rows = qr.getContentResolver().query(Uri.parse(box), null, null, null, null)) {
                count += rows.getCount();
            }
        }
        return count;
    }

    @Test
    public void receivingMessagesWhileThisAppIsTheDefaultImportsAtOnce() throws Exception {
        Phone.seedMessages();
        String id = send(R.id.transfer_sms);
        Phone.newMessages();
        // When this app is already the default, no notice is shown and the import starts right
        // after the confirmation.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(qr.getPackageName());
        receive(id, "messages");
        Phone.waitFor(() -> messageCount() == 4);
    }

    @Test
    public void receivingMessagesWithNoDefaultAppAsksToSwitch() throws Exception {
        Phone.seedMessages();
        String id = send(R.id.transfer_sms);
        // With no default SMS app at all, the receive still asks to switch.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        receive(id, "messages");
        assertEquals("Notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void anExpiredIdAndAServerThatIsDownEachSaySo() throws Exception {
        // A well-formed 32-character id that this fresh server was never given produces the
        // expired toast.
        qr.qrFragment.handleResult(new Result("0123456789abcdef0123456789abcdef", BarcodeFormat.QRCODE));
        Phone.waitFor(() -> "QR code expired.".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        // Contacts are stored so that send reaches the network, rather than stopping at the
        // no-contacts message.
        Phone.store(Phone.sample());
        assertEquals(null, send(R.id.transfer_contacts));
        assertEquals("Could not connect.", ShadowToast.getTextOfLatestToast());
        // The latest toast already reads "Could not connect.", so the count, not the text, shows
        // that the scan produced a new toast.
        int toasts = ShadowToast.shownToastCount();
        qr.qrFragment.handleResult(new Result("0123456789abcdef0123456789abcdef", BarcodeFormat.QRCODE));
        Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Could not connect.", ShadowToast.getTextOfLatestToast());
    }
}
