/*
 * Pins down parser rules one at a time. Some tests write a backup with a parser's list constructor
 * and import it back. Others feed hand-written text or edited files. An import list screen built
 * with the CONTACT type serves as context and listener. importWith runs a parser on the calling
 * thread as the import list does and waits for its completion toast before reading the provider.
 */
package com.example.contactmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
    private FileSelectActivity screen;

    @Before
    public void setUp() {
        Phone.setUp();
        // The activity is built directly with a CONTACT type extra, as the menu's import button
        // would start it.
        screen = Robolectric.buildActivity(FileSelectActivity.class, new Intent().putExtra("type", BackupType.CONTACT)).setup().get();
    }

    /** Runs the parser as the import list does and returns the phone's contacts after it. */
    private ArrayList<Contact> importWith(ContactTask parser) throws Exception {
        // The toast count is taken before the parser runs so only a toast from this run ends the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        new Thread(parser).run();
        Phone.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return Phone.contacts();
    }

    private Scanner scan(String name) throws Exception {
        // Reads a file that an earlier export in the same test wrote to the backups folder.
        return new Scanner(new FileInputStream(new File(Phone.backups(), name)));
    }

    @Test
    public void excelCellsAfterEmptyColumnsKeepTheirColumns() throws Exception {
        // Only notes and one website are set, so the empty columns before them must not shift
        // these cells.
        Contact sparse = new Contact("Solo", null, null, null, null, null, null, "call later", null,
                new ArrayList<>(Arrays.asList("http://solo.test")), null, null, null, null);
        new ExcelParser(new ArrayList<>(Arrays.asList(sparse)), "sparse", screen).run();
        Contact back = importWith(new ExcelParser(scan("sparse.xml"), screen.getContentResolver(), screen)).get(0);
        assertEquals(Arrays.asList("http://solo.test"), back.getWebsites());
        assertEquals("call later", back.getNotes());
    }

    @Test
    public void textContactsEndAtABlankLineAndTwoBlankLinesEndTheInput() throws Exception {
        // A single blank line ends Ann and two blank lines end the input, so Cal is never read and
        // 2 contacts come back.
        String text = "Ann\r\nPhone Numbers:\r\n(HOME)111\r\n\r\nBen\r\nNotes: hi\r\n\r\n\r\nCal\r\n";
        ArrayList<Contact> back = importWith(new TxtParser(new Scanner(text), screen.getContentResolver(), screen));
        assertEquals(2, back.size());
        Contact ann = back.get(0).getDisplayName().equals("Ann") ? back.get(0) : back.get(1);
        assertEquals("(HOME)111", ann.getPhoneNumbers().toString().replaceAll("[\\[\\]]", ""));
        // A contact with no notes section reads back with notes as the empty string.
        assertEquals("", ann.getNotes());
    }

    @Test
    public void windowsLabelsMapBackToTheirTypes() throws Exception {
        Contact faxes = new Contact("Fax Man", null, null, null,
                new ArrayList<>(Arrays.asList(new PhoneNumber("1", "WORK FAX"), new PhoneNumber("2", "HOME FAX"), new PhoneNumber("3", "PAGER"))),
                null, null, null, new ArrayList<>(Arrays.asList(new ContactEvent("ANNIVERSARY", "2001-02-03"))), null, null, null, null,
                new ArrayList<>(Arrays.asList(new ContactAddress("WORK", "2 Mill Rd", "", "", "", ""))));
        new WindowsContactParser(new ArrayList<>(Arrays.asList(faxes)), "labels", screen).run();
        Contact back = importWith(new WindowsContactParser(new File(Phone.backups(), "labels").getPath(), screen.getContentResolver(), screen)).get(0);
        ArrayList<String> phones = new ArrayList<>();
        for (PhoneNumber number : back.getPhoneNumbers()) phones.add(number + "/" + number.getTypeCode());
        phones.sort(null);
        // The labels map back to phone type codes 4, 5 and 6, ANNIVERSARY to event type "1" and
        // WORK to address type "2".
        assertEquals("[(HOME FAX)2/5, (PAGER)3/6, (WORK FAX)1/4]", phones.toString());
        assertEquals("1", back.getEvents().get(0).getType());
        assertEquals("2", back.getAddresses().get(0).getTypeCode());
    }

    @Test
    public void contactEventTypeCodesAndText() {
        // These codes are the platform's Event types. The label match ignores case, as "other"
        // shows.
        assertEquals("1", new ContactEvent("ANNIVERSARY", "x").getType());
        assertEquals("2", new ContactEvent("other", "x").getType());
        assertEquals("3", new ContactEvent("BIRTHDAY", "x").getType());
        ContactEvent custom = new ContactEvent("Graduation", "2010-06-01");
        assertEquals("0", custom.getType());
        assertEquals("(Graduation)2010-06-01", custom.toString());
        ContactEvent unlabeled = new ContactEvent(null, "7", "2010-06-01");
        assertEquals("CUSTOM/0", unlabeled.getLabel() + "/" + unlabeled.getType());
        // Events with the same label and date are equal even when their codes are "0" and "4".
        assertEquals(custom, new ContactEvent("Graduation", "4", "2010-06-01"));
    }

    @Test
    public void textListsMayEndTheFileWithoutABlankLine() throws Exception {
        // Each list section ends the file with no blank line after it, and its entry must still be
        // read.
        for (String ending : new String[] {"Phone Numbers:\r\n(HOME)111", "Instant Messengers:\r\n(AIM)kim",
                "Websites:\r\n(1)http://kim.test", "Events:\r\n(BIRTHDAY)1990-01-02", "Addresses:\r\n(HOME)\r\nSTREET - 1 Elm St"}) {
            Phone.newContacts();
            Contact back = importWith(new TxtParser(new Scanner("Kim\r\n" + ending), screen.getContentResolver(), screen)).get(0);
            // The part after the header line is what the contact's text must contain, for example
            // "(HOME)111".
            assertTrue(back.toString(), back.toString().contains(ending.substring(ending.indexOf('\n') + 1)));
        }
    }

    @Test
    public void entriesThatOnlyShareAHashStayApart() throws Exception {
        // "Aa" and "BB" have the same String hash code.
        String text = "Kim\r\nEmail Addresses:\r\n(HOME)Aa@mail.test\r\nInstant Messengers:\r\n(AIM)Aa\r\nAddresses:\r\n(HOME)\r\nSTREET - Aa St\r\n\r\n"
                + "Kim\r\nEmail Addresses:\r\n(HOME)BB@mail.test\r\nInstant Messengers:\r\n(AIM)BB\r\nAddresses:\r\n(HOME)\r\nSTREET - BB St\r\n\r\n";
        // The two Kim blocks merge into one contact. Each list keeps both entries, so entries are
        // not matched on hash alone.
        Contact kim = importWith(new TxtParser(new Scanner(text), screen.getContentResolver(), screen)).get(0);
        assertEquals(2, kim.getEmails().size());
        assertEquals(2, kim.getInstantMessengers().size());
        assertEquals(2, kim.getAddresses().size());
        // equals must return false for null, not throw.
        assertFalse(new LabeledEntry("x", "HOME").equals(null));

        Contact bare = new Contact("Kim", "1");
        // fillFrom copies the merged contact's lists into the bare one, so the BB address appears
        // in its text.
        bare.fillFrom(kim);
        assertTrue(bare.toString().contains("STREET - BB St"));
    }

    @Test
    public void excelKeepsAmpersandsAndEachAddressType() throws Exception {
        // Ampersands and angle brackets in the name, notes and company must survive the sheet's
        // markup unchanged. Both address types must also come back.
        Contact tom = new Contact("Tom & Jerry", null, null, null, null, null, null, "likes <b> & cheese", null, null, "A&B", null, null,
                new ArrayList<>(Arrays.asList(new ContactAddress("HOME", "1 Elm St", "", "", "", ""),
                        new ContactAddress("WORK", "2 Mill Rd", "", "", "", "USA"))));
        new ExcelParser(new ArrayList<>(Arrays.asList(tom)), "amp", screen).run();
        Contact back = importWith(new ExcelParser(scan("amp.xml"), screen.getContentResolver(), screen)).get(0);
        assertEquals("Tom & Jerry|likes <b> & cheese|A&B", back.getDisplayName() + "|" + back.getNotes() + "|" + back.getCompany());
        ArrayList<String> types = new ArrayList<>();
        for (ContactAddress address : back.getAddresses()) types.add(address.getAddressType() + " " + address.getStreet());
        types.sort(null);
        assertEquals("[HOME 1 Elm St, WORK 2 Mill Rd]", types.toString());
    }

    @Test
    public void windowsEmailsComeBackUnescapedAndWithoutTheirTypes() throws Exception {
        Contact tom = new Contact("Tom", null, null, null, null, new ArrayList<>(Arrays.asList(new LabeledEntry("tom&jerry@mail.test", "WORK"))),
                null, null, null, null, null, null, null, null);
        new WindowsContactParser(new ArrayList<>(Arrays.asList(tom)), "mail", screen).run();
        File file = new File(Phone.backups(), "mail/Tom.contact");
        // As a file another program wrote: no AndroidType comments.
        FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8).replaceAll("<!-- +<c:AndroidType>.*?-->", ""), StandardCharsets.UTF_8);
        Contact back = importWith(new WindowsContactParser(file.getParent(), screen.getContentResolver(), screen)).get(0);
        assertEquals("(OTHER)tom&jerry@mail.test", back.getEmails().toString().replaceAll("[\\[\\]]", ""));
    }
}
