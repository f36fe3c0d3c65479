/*
 * Drives the message backup screen: encrypted and text export, reading the encrypted backup back,
 * the upgrade and overwrite prompts, the empty-inbox message, sharing, and the cleanup of the
 * shared zip. It also covers two lower-level cases. One is a hand-built encrypted backup with edge
 * cases in its separators. The other imports an MMS with two text parts through SmsImportTask and
 * checks the provider's part rows.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garvavex.velkro.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private ExportSMSActivity screen;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // Messages are seeded before the menu is built so the export screen starts with them in
        // place.
        Phone.seedMessages();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        screen = Phone.follow(menu, R.id.ibExportSMS, ExportSMSActivity.class);
    }

    private void export(String name, boolean text) throws Exception {
        // The text format is pro: started behind the upgrade check, as its dialog would.
        Phone.export(screen, name, text ? new boolean[] {true, false} : null);
        // Every export through this helper must end with the completion toast.
        assertEquals("Exporting SMS Completed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsEncryptedAndTextAndReadsTheBackupBack() throws Exception {
        export("msgs", false);
        ArrayList<MessageThread> threads = new MessageBackup(new File(Phone.smsBackups(), "msgs.vmg").getPath(), screen).readBackups();
        // Threads are sorted by number so get(0) and get(1) are fixed whatever order the backup
        // gives.
        threads.sort((a, b) -> a.getNumber().compareTo(b.getNumber()));
        assertEquals("555-7001 555-7002", threads.get(0).getNumber() + " " + threads.get(1).getNumber());
        ArrayList<SmsMessage> second = new ArrayList<>(threads.get(1).getMessages());
        // After sorting, the MMS comes before "bye" in the second thread. Its single part must
        // carry the same bytes as Phone.PICTURE.
        Collections.sort(second);
        assertEquals("bye", second.get(1).getBody());
        MmsMessage mms = (MmsMessage) second.get(0);
        assertEquals("look", mms.getBody());
        assertEquals("pic.png", mms.getContent().getParts().get(0).getFileName());
        assertArrayEquals(Phone.PICTURE, mms.getContent().getParts().get(0).getData());
        assertEquals(2, threads.get(0).getMessageCount());
        // The encrypted export also leaves msgs.txt beside msgs.vmg.
        assertTrue(new File(Phone.smsBackups(), "msgs.txt").exists());

        export("talk", true);
        String[] files = new File(Phone.smsBackups(), "talk").list();
        Arrays.sort(files);
        // The text export is a folder with one file per thread. It is named after the contact
        // where one is known (Ann), otherwise after the number.
        assertEquals("[555-7002.txt, Ann.txt]", Arrays.toString(files));
        String ann = FileUtils.readFileToString(new File(Phone.smsBackups(), "talk/Ann.txt"), StandardCharsets.UTF_8);
        assertTrue(ann, ann.startsWith("From Number: 555-7001 (Ann)"));
        // Ann's file opens with the number and name, and "hi" comes before "hello", so lines
        // follow message order.
        assertTrue(ann, ann.indexOf(") Ann: hi") < ann.indexOf(") Me: hello"));
    }

    @Test
    public void textIsProAndARepeatedNameAsksToOverwrite() throws Exception {
        screen.findViewById(R.id.ib_text).performClick();
        screen.findViewById(R.id.export_contacts_bt_export).performClick();
        // Text export is pro, so choosing it and exporting raises "Upgrade".
        assertEquals("Upgrade", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

        screen.findViewById(R.id.ib_velkro).performClick();
        export("again", false);
        // A second encrypted export under "again" must ask with the VMG message before
        // overwriting.
        Phone.exportOverExisting(screen, "again", "The file name 'again' already exists for VMG.");
        assertTrue(new File(Phone.smsBackups(), "again.vmg").exists());
    }

    @Test
    public void noMessagesShowsItsMessageAndWritesNothing() {
        Phone.newMessages();
        screen.findViewById(R.id.export_contacts_bt_export).performClick();
        // The empty-inbox check posts its dialog, so the looper is idled before reading it. The
        // folder exists but holds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Prompts.noSmsMessage, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, Phone.smsBackups().list().length);
    }

    @Test
    public void sharesTheBackupRightAfterExportOnlyWhileAsked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("promptBackup", true).commit();
        // The preference is set first and the screen is rebuilt, so the new screen starts with
        // promptBackup on.
        screen.finish();
        screen = Robolectric.buildActivity(ExportSMSActivity.class).setup().get();
        export("sent", false);
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream points at the .vmg just written.
        assertEquals("sent.vmg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("promptBackup", false).commit();
        screen = Robolectric.buildActivity(ExportSMSActivity.class).setup().get();
        export("kept", false);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theSharedTextZipGoesWhenTheScreenCloses() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("promptBackup", true).commit();
        ActivityController<ExportSMSActivity> controller = Robolectric.buildActivity(ExportSMSActivity.class).setup();
        screen = controller.get();
        export("zipped", true);
        File zip = new File(Environment.getExternalStorageDirectory(), "Velkro/zipped.zip");
        assertTrue(zip.exists());
        // Destroying the screen must delete the zip it made for sharing the text folder.
        controller.pause().stop().destroy();
        assertFalse(zip.exists());
    }

    @Test
    public void anMmsShowsItsOwnDate() throws Exception {
        export("dated", true);
        String other = FileUtils.readFileToString(new File(Phone.smsBackups(), "dated/555-7002.txt"), StandardCharsets.UTF_8);
        // The day is formatted from Phone.NOON in the local format. A "1970" anywhere would mean
        // some date came out as time zero.
        String day = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date(Phone.NOON));
        assertTrue(other, other.contains("(" + day) && other.indexOf(": look") < other.indexOf(": bye") && !other.contains("1970"));
    }

    @Test
    public void backupSeparatorsMessagesWithoutPartsAndPartsWithoutNames() throws Exception {
        // These four characters split fields, messages, threads and MMS parts in the backup text.
        // The string below has one thread with two messages and a second thread, 555-2, with none.
        char field = 0x1F, message = 0x1E, thread = 0x1D, part = 0x1C;
        String text = "555-1" + message + "1" + field + "10" + field + "plain" + field + "1" + field + message
                + "0" + field + "20" + field + "pic" + field + "1" + field
                + "image/png,,AQID" + part + "image/png,a.png,AQID" + part + field + message + thread
                + "555-2" + message + thread;
        // encrypt uses the static key, so it is set from the app's string resource first, and
        // MessageBackup can then decrypt the file.
        Crypto.encryptionKey = screen.getString(R.string.passwd);
        File file = new File(screen.getCacheDir(), "hand.vmg");
        FileUtils.writeStringToFile(file, Crypto.encrypt(text), StandardCharsets.UTF_8);
        ArrayList<MessageThread> threads = new MessageBackup(file.getPath(), screen).readBackups();
        // The thread with no messages is dropped, leaving one thread.
        assertEquals(1, threads.size());
        ArrayList<SmsMessage> messages = new ArrayList<>(threads.get(0).getMessages());
        Collections.sort(messages);
        // The message whose parts field is empty comes back as a plain, received SmsMessage.
        assertEquals(SmsMessage.class, messages.get(0).getClass());
        assertTrue(messages.get(0).isReceived());
        MmsMessage mms = (MmsMessage) messages.get(1);
        // Of the two parts, which differ only in an empty or present file name, one is kept.
        assertEquals(1, mms.getContent().getParts().size());
        assertArrayEquals(new byte[] {1, 2, 3}, mms.getContent().getParts().get(0).getData());
    }

    @Test
    public void eachTextPartOfAnImportedMmsKeepsItsOwnText() throws Exception {
        MmsContent content = new MmsContent();
        content.addPart("text/plain", "a.txt", "first".getBytes());
        content.addPart("text/plain", "b.txt", "second".getBytes());
        // The subject matches the second part's text, so if parts took the subject both rows would
        // read "second".
        content.setSubject("second");
        MessageThread thread = new MessageThread("555-7009");
        thread.addMessage(new MmsMessage("second", Long.toString(Phone.NOON), true, "1", content));
        Phone.newMessages();
        new SmsImportTask(screen, new ArrayList<>(Arrays.asList(thread)), screen, screen.getPackageName()).execute();
        ArrayList<String> texts = new ArrayList<>();
        // The import runs in the background, so the part table is polled until two rows with text
        // appear.
        Phone.waitFor(() -> {
            texts.clear();
            try (Cursor parts = screen.getContentResolver().query(Uri.parse("content://mms/part"), null, null, null, null)) {
                while (parts.moveToNext()) texts.add(parts.getString(parts.getColumnIndex("text")));
            }
            return texts.size() == 2 && !texts.contains(null);
        });
        texts.sort(null);
        assertEquals("[first, second]", texts.toString());
    }
}
