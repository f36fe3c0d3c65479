/*
 * Drives the contact backup screens through the main menu: export in every format, import of each
 * file back, the upgrade prompt, the overwrite and empty-store prompts, sharing, deletion and list
 * order. Phone's helpers seed and read the contacts and the backups folder. importBackup taps a
 * row of the import list as a user would and takes the completion toast as the sign that the
 * parser finished.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.garvavex.velkro.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private MainMenu menu;

    @Before
    public void setUp() {
        Phone.setUp();
        // A menu built after Phone.setUp starts each test; the tests reach every screen from it
        // through Phone.follow.
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    /** Imports the backup named file from the import list, as a tap on its row does. */
    private FileSelectActivity importBackup(String file) throws Exception {
        FileSelectActivity select = Phone.follow(menu, R.id.ibImport, FileSelectActivity.class);
        ListView list = select.findViewById(R.id.fileList);
        int row = 0;
        while (!((ExportFile) list.getAdapter().getItem(row)).getName().equals(file)) row++;
        // The count is taken before the tap so that waitFor only accepts a toast raised by this
        // import.
        int toasts = ShadowToast.shownToastCount();
        Phone.clickRow(list, row, false);
        Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Importing Contacts Completed!", ShadowToast.getTextOfLatestToast());
        return select;
    }

    /**
     * Sorts in place and returns the same list, so the canonical text does not depend on the order
     * the provider returns.
     */
    private static ArrayList<Contact> sorted(ArrayList<Contact> contacts) {
        Collections.sort(contacts);
        return contacts;
    }

    @Test
    public void exportsEveryFormatAndImportsEachBackWithoutDuplicates() throws Exception {
        Phone.store(Phone.sample());
        String before = Phone.canon(sorted(Phone.contacts()));
        ExportContactsActivity screen = Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class);
        // A null flag set writes the .vcn backup. The flags add the .txt, the .xml and the folder
        // named all, which holds one entry per sample contact, hence 3.
        Phone.export(screen, "all", null);
        Phone.export(screen, "all", new boolean[] {true, true, false, true});
        assertEquals(3, new File(Phone.backups(), "all").list().length);
        for (String file : new String[] {"all.vcn", "all.xml", "all.txt", "all"}) {
            // The phone is emptied before each import so the result can only come from that file.
            Phone.newContacts();
            importBackup(file);
            // Windows contact files keep an event's date as a date-time.
            assertEquals(file, before, Phone.canon(sorted(Phone.contacts())).replace("T00:00:00Z", ""));
        }
        // A second .vcn import on top of the restored contacts must still leave 3, so matching
        // contacts are not added twice.
        importBackup("all.vcn");
        assertEquals(3, Phone.contacts().size());
    }

    @Test
    public void freeBuildOffersUpgradeForOtherFormatsAndCancelFallsBackToEncrypted() {
        Phone.store(Phone.sample());
        ExportContactsActivity screen = Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class);
        // Excel is a paid format, so asking to export it raises the "Upgrade" dialog instead of
        // writing a file.
        screen.findViewById(R.id.ib_excel).performClick();
        screen.findViewById(R.id.export_contacts_bt_export).performClick();
        AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Upgrade", shadowOf(upgrade).getTitle().toString());
        // Cancelling switches the selection back to the encrypted toggle. The last assertion
        // passes whether the backups folder was never made or is empty.
        Phone.press(upgrade, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((RadioToggle) screen.findViewById(R.id.ib_velkro)).isChecked());
        assertFalse(((RadioToggle) screen.findViewById(R.id.ib_excel)).isChecked());
        assertFalse(Phone.backups().exists() && Phone.backups().list().length > 0);
    }

    @Test
    public void existingNameAsksBeforeOverwriting() throws Exception {
        Phone.store(Phone.sample());
        ExportContactsActivity screen = Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class);
        Phone.export(screen, "same", null);
        // The second export of "same" asks first. After the overwrite the folder still holds just
        // same.vcn, so the file was replaced, not duplicated.
        Phone.exportOverExisting(screen, "same", "The file name 'same' already exists for VCN.");
        assertEquals(Arrays.asList("same.vcn"), Arrays.asList(Phone.backups().list()));
    }

    @Test
    public void noContactsShowsItsMessage() {
        // No contacts are stored here, so exporting shows Prompts.noContactsMessage.
        ExportContactsActivity screen = Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class);
        screen.findViewById(R.id.export_contacts_bt_export).performClick();
        assertEquals(Prompts.noContactsMessage, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void sharesTheBackupRightAfterExportOnlyWhileAsked() throws Exception {
        Phone.store(Phone.sample());
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("promptBackup", true).commit();
        ExportContactsActivity screen = Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class);
        // With promptBackup on, the folder-only export is offered through a chooser wrapping a zip
        // share. The zip holds one entry per sample contact.
        Phone.export(screen, "shared", new boolean[] {false, false, false, true});
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        ZipInputStream zip = new ZipInputStream(new FileInputStream(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        int entries = 0;
        while (zip.getNextEntry() != null) entries++;
        assertEquals(3, entries);

        // With the preference off, a fresh screen's export must start no activity at all.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("promptBackup", false).commit();
        screen = Robolectric.buildActivity(ExportContactsActivity.class).setup().get();
        Phone.export(screen, "kept", null);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void longPressDeletesABackup() throws Exception {
        Phone.store(Phone.sample());
        // Exporting only the folder makes "old" the single row, so row 0 is that backup.
        Phone.export(Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class), "old", new boolean[] {false, false, false, true});
        FileSelectActivity select = Phone.follow(menu, R.id.ibImport, FileSelectActivity.class);
        ListView list = select.findViewById(R.id.fileList);
        Phone.clickRow(list, 0, true);
        Phone.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(Phone.backups(), "old").exists());
        // An empty adapter shows that the list was reloaded after the delete.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void listsBackupsNewestFirst() throws Exception {
        Phone.store(Phone.sample());
        Phone.backups().mkdirs();
        for (String name : new String[] {"b.txt", "a.vcn", "c.xml"}) new PrintWriter(new File(Phone.backups(), name)).close();
        // Times 3000000 > 2000000 > 1000000 put b.txt first and c.xml last. Kind 2 is the one the
        // import switch sends to ExcelParser.
        new File(Phone.backups(), "b.txt").setLastModified(3000000);
        new File(Phone.backups(), "a.vcn").setLastModified(2000000);
        new File(Phone.backups(), "c.xml").setLastModified(1000000);
        ListView list = Phone.follow(menu, R.id.ibImport, FileSelectActivity.class).findViewById(R.id.fileList);
        assertEquals("b.txt", ((ExportFile) list.getAdapter().getItem(0)).getName());
        assertEquals(2, ((ExportFile) list.getAdapter().getItem(2)).getKind());
        // a.vcn is empty, as a backup of no contacts is.
        importBackup("a.vcn");
    }

    @Test
    public void exportsTheGroupAndNoEmptyJobTitle() throws Exception {
        // The company is "Acme" and the next argument is an empty string. The sheet cell must read
        // exactly "(COMPANY)Acme" with nothing joined after it.
        Contact acme = new Contact("Ann", null, null, null, null, null, null, null, null, null, "Acme", "", null, null);
        Phone.store(new ArrayList<>(Arrays.asList(acme)));
        ContentValues member = new ContentValues();
        // A membership row in group "7" is added directly to the provider, tied to the stored
        // contact's id, so the text export must carry "Group: 7".
        member.put(ContactsContract.Data.RAW_CONTACT_ID, Phone.contacts().get(0).getContactId());
        member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        member.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, "7");
        menu.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
        Phone.export(Phone.follow(menu, R.id.ibExport, ExportContactsActivity.class), "acme", new boolean[] {true, true, false, false});
        assertTrue(FileUtils.readFileToString(new File(Phone.backups(), "acme.txt"), StandardCharsets.UTF_8).contains("Group: 7"));
        String sheet = FileUtils.readFileToString(new File(Phone.backups(), "acme.xml"), StandardCharsets.UTF_8);
        assertTrue(sheet, sheet.contains(">(COMPANY)Acme<"));
    }
}
