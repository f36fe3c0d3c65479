/*
 * Test helpers shared by the screen tests. They set up the Robolectric phone, point
 * ContactImportTask's static resolver at it, and swap in empty contacts or messages providers.
 * They also seed known data, drive views, lists and dialogs, and idle the main looper until
 * background work shows a result. ContactImportTask.contentResolver is shared state: setUp and
 * newContacts both reassign it, so contacts(), store and seedMessages act on whichever provider
 * was installed last. A test calls setUp first, then stores or seeds, then drives screens through
 * follow, export or press, and uses waitFor on toast counts or dialogs to know when a background
 * task has finished.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garvavex.velkro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import host.AppStart;
import host.ContactsStandIn;
import host.TelephonyStandIn;

/** The phone the tests run on: permissions granted, storage mounted, the stand-in providers. */
final class Phone {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private Phone() {
    }

    static Application setUp() {
        Application app = AppStart.setUpPhone();
        // ContactImportTask keeps its resolver in a static field, which outlives a single test's
        // application. Reassigning it here keeps contacts() and the tests' provider queries on
        // this test's provider.
        ContactImportTask.contentResolver = app.getContentResolver();
        return app;
    }

    static File backups() {
        // Built from the external storage root, so the path follows whatever directory the test
        // environment mounts.
        return new File(Environment.getExternalStorageDirectory(), "Velkro/Contact Backup");
    }

    /** An empty contacts provider in place of the current one. */
    static void newContacts() {
        // Registering ContactsStandIn under the contacts authority replaces the provider the
        // resolver reaches. Tests call this between sending and receiving, so a receive lands on
        // an empty phone.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        // The static resolver is refreshed too, so later store and load calls reach the new, empty
        // provider.
        ContactImportTask.contentResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** An empty messages provider in place of the current one. */
    static void newMessages() {
        // Used after seeding and sending, so the receiving side starts with no SMS or MMS rows.
        TelephonyStandIn.register();
    }

    static File smsBackups() {
        return new File(Environment.getExternalStorageDirectory(), "Velkro/SMS Backup");
    }

    /**
     * Written below as the content of the seeded MMS image part.
     */
    static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3, (byte) 0xff};

    /** 2023-11-14 12:00 UTC, in milliseconds: the seeded messages come seconds after it. */
    static final long NOON = 1699963200000L;

    /**
     * Two conversations: Ann (a contact) with a received and a sent SMS, and 555-7002 with an
     * MMS holding a picture and a text, and a received SMS. The MMS date is in seconds, as a
     * phone keeps it.
     */
    static void seedMessages() throws Exception {
        // The contact is stored before the messages, so the 555-7001 conversation belongs to a
        // known contact.
        ContactImportTask.storeContact(new Contact("Ann", null, null, null, new ArrayList<>(Arrays.asList(new PhoneNumber("555-7001", "MOBILE"))),
                null, null, null, null, null, null, null, null, null), false);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // SMS dates are in milliseconds: 1, 2 and 4 seconds after NOON. Type 1 is a received
        // (inbox) message and type 2 a sent one, as in the Telephony SMS columns.
        resolver.insert(Uri.parse("content://sms"), sms("555-7001", "hi", NOON + 1000, 1));
        resolver.insert(Uri.parse("content://sms"), sms("555-7001", "hello", NOON + 2000, 2));
        resolver.insert(Uri.parse("content://sms"), sms("555-7002", "bye", NOON + 4000, 1));
        // Looks up the thread for 555-7002 so the MMS is filed under that recipient; the id is the
        // first column of the first row.
        Cursor thread = resolver.query(Uri.parse("content://mms-sms/threadID?recipient=555-7002"), null, null, null, null);
        thread.moveToFirst();
        ContentValues mms = new ContentValues();
        mms.put("thread_id", thread.getLong(0));
        thread.close();
        // MMS dates are in seconds, so NOON / 1000 + 3 places the MMS 3 seconds after NOON,
        // between the SMS at +2 s and the one at +4 s.
        mms.put("date", NOON / 1000 + 3);
        mms.put("read", 1);
        // A msg_box of 1 is the MMS inbox, so the MMS counts as received.
        mms.put("msg_box", 1);
        // The new row's id ends the returned URI. The address and the parts are inserted as
        // children under that id.
        long id = ContentUris.parseId(resolver.insert(Uri.parse("content://mms"), mms));
        ContentValues address = new ContentValues();
        address.put("address", "555-7002");
        resolver.insert(Uri.parse("content://mms/" + id + "/addr"), address);
        Uri picture = resolver.insert(Uri.parse("content://mms/" + id + "/part"), part("image/png", "pic.png"));
        // The part row is inserted first, and its URI then opens a stream for the bytes.
        // Try-with-resources closes the stream before the next part is added.
        try (OutputStream out = resolver.openOutputStream(picture)) {
            out.write(PICTURE);
        }
        // The text part carries its content in the text column, set by an insert on the part's own
        // URI rather than through a stream.
        Uri text = resolver.insert(Uri.parse("content://mms/" + id + "/part"), part("text/plain", "text.txt"));
        ContentValues body = new ContentValues();
        body.put("text", "look");
        resolver.insert(text, body);
    }

    /**
     * Every seeded SMS is marked read; only type tells a received message from a sent one.
     */
    private static ContentValues sms(String address, String body, long date, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", 1);
        values.put("type", type);
        return values;
    }

    private static ContentValues part(String type, String name) {
        ContentValues values = new ContentValues();
        // ct holds the part's content type and name its file name.
        values.put("ct", type);
        values.put("name", name);
        return values;
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 20 seconds; fail throws, which ends the loop when it passes.
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            // Idling runs the work posted to the main thread, such as callbacks from background
            // tasks, toasts and dialogs. The 10 ms sleep gives background threads time between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Clicks the view and returns the activity the click started, checking the manifest serves it. */
    static <T extends Activity> T follow(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        // Idle so work posted by the click runs before the started intent is read;
        // getNextStartedActivity also takes that intent off the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Resolving the intent through the package manager compares the manifest's target class
        // with the expected one, so a click that starts another screen fails with the intent in
        // the message.
        if (!expected.getName().equals(from.getPackageManager().resolveActivity(intent, 0).activityInfo.name)) {
            fail(intent + " does not start " + expected.getName());
        }
        // The expected activity is built with the same intent and taken through setup, so it sees
        // the extras the click put in.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Exports under name from either export screen: by its Export button, or for the pro formats
     * given, started behind the upgrade check as its dialog would. Returns after the screen's toast.
     */
    static void export(Activity screen, String name, boolean[] proFormats) throws Exception {
        ((EditText) screen.findViewById(R.id.export_contacts_et_file_name)).setText(name);
        // Toasts are counted before starting, so the wait below ends on this export's toast and
        // not an earlier one.
        int toasts = ShadowToast.shownToastCount();
        if (proFormats == null) {
            screen.findViewById(R.id.export_contacts_bt_export).performClick();
        } else {
            // getDeclaredMethod looks only on the screen's own class, so each export screen must
            // declare startExport(boolean[], String) itself. setAccessible lets invoke reach it
            // when it is not public.
            Method startExport = screen.getClass().getDeclaredMethod("startExport", boolean[].class, String.class);
            startExport.setAccessible(true);
            startExport.invoke(screen, proFormats, name);
        }
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    /** Exports under a name that is taken: the screen asks with question, and Overwrite exports again. */
    static void exportOverExisting(Activity screen, String name, String question) throws Exception {
        ((EditText) screen.findViewById(R.id.export_contacts_et_file_name)).setText(name);
        // The dialog is read right after the click, with no idle, so the screen must show the
        // question during the click itself.
        screen.findViewById(R.id.export_contacts_bt_export).performClick();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(question, shadowOf(ask).getMessage().toString());
        // Counting after the question and before Overwrite means only the second export's toast
        // ends the wait.
        int toasts = ShadowToast.shownToastCount();
        press(ask, android.app.AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    static void press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idle so the button's handler and anything it posts have run before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(ListView list, int position, boolean longPress) {
        // The list is measured and laid out at a fixed 480 by 800 pixels, so it has a size before
        // a row is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The adapter builds the row view directly, so the clicked view can be passed along;
        // position also serves as the row id.
        View row = list.getAdapter().getView(position, null, list);
        if (longPress) {
            // The long-click listener is called directly rather than through a touch event.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        } else {
            list.performItemClick(row, position, position);
        }
    }

    static ArrayList<Contact> contacts() {
        // Reads every contact back through ContactExporter from the provider the static resolver
        // points at.
        return new ContactExporter(ContactImportTask.contentResolver, RuntimeEnvironment.getApplication()).loadContacts();
    }

    /** Three contacts, each with several numbers and emails, an address, an event and a website. */
    static ArrayList<Contact> sample() {
        ArrayList<Contact> list = new ArrayList<>();
        // In each row the first field is the display name and the last is the base number; the
        // other fields go to the Contact constructor as given.
        String[][] people = {{"Ada Lovelace", "Ada", "King", "Lovelace", "555-0101"},
                {"Bob Stone", "Bob", "", "Stone", "555-0202"}, {"Cy Young", "Cy", "T", "Young", "555-0303"}};
        for (String[] p : people) {
            // Each base number gets 9 appended for HOME and 8 for WORK: 555-0101 gives 555-01019
            // and 555-01018. The emails are built from the lower-cased second field. The
            // birthday's day digit is charAt(7), the number's last digit: 1, 2 and 3.
            list.add(new Contact(p[0], p[1], p[2], p[3],
                    new ArrayList<>(Arrays.asList(new PhoneNumber(p[4], "MOBILE"), new PhoneNumber(p[4] + "9", "HOME"), new PhoneNumber(p[4] + "8", "WORK"))),
                    new ArrayList<>(Arrays.asList(new LabeledEntry(p[1].toLowerCase() + "@home.test", "HOME"), new LabeledEntry(p[1].toLowerCase() + "@work.test", "WORK"))),
                    new ArrayList<InstantMessage>(), "", new ArrayList<>(Arrays.asList(new ContactEvent("BIRTHDAY", "1990-05-0" + p[4].charAt(7)))),
                    new ArrayList<>(Arrays.asList("http://" + p[1].toLowerCase() + ".test")), "", "", "",
                    new ArrayList<>(Arrays.asList(new ContactAddress("HOME", "1 Main St", "Springfield", "12345", "IL", "USA")))));
        }
        return list;
    }

    /** The contacts' text with each contact's lines sorted: the phone lists entries in any order. */
    static String canon(ArrayList<Contact> contacts) {
        StringBuilder text = new StringBuilder();
        for (Contact c : contacts) {
            // Contact.toString separates its lines with CRLF. Sorting them makes the text
            // independent of the order the provider returns data rows in. Contacts themselves stay
            // in list order, so callers sort the lists first.
            String[] lines = c.toString().split("\r\n");
            Arrays.sort(lines);
            // A blank line ends each contact, so the lines of neighbouring contacts do not run
            // together.
            text.append(String.join("\n", lines)).append("\n\n");
        }
        return text.toString();
    }

    static void store(ArrayList<Contact> contacts) {
        // Every contact is stored with the same false flag, one at a time in list order.
        for (Contact c : contacts) ContactImportTask.storeContact(c, false);
    }
}
