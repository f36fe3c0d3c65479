/*
 * Encodes contacts into one encrypted file with single-character separators and decodes that file
 * back into contacts to sync. A record holds eight text fields (company, display name, first,
 * group, job title, last, middle, notes) and then six lists (addresses, emails, events, IMs, phone
 * numbers, websites); each list item is closed by an item separator, each field or list by a field
 * separator, and the record by a record separator. processStream reads fields by position, so the
 * order in processList and the indexes in processStream must change together. Decoded contacts are
 * appended to contacts before startSync runs.
 */
package com.example.contactmanager;

import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VconParser extends ContactTask {
    private static char ITEM_SEPARATOR = (char) 0x1F;
    private static char FIELD_SEPARATOR = (char) 0x1E;
    private static char RECORD_SEPARATOR = (char) 0x1D;

    // ENCODING
    public VconParser(ArrayList<Contact> contacts, String fileName,
                      Context context) {
        super(contacts, fileName, context);
        System.out.println("ENCODING: VCONParser");
    }

    // DECODING
    public VconParser(String fileName, ContentResolver resolver, Context context) {
        super(fileName, resolver, context);
        System.out.println("DECODING: VCONParser");
    }

    private String endField(String value) {
        return value + FIELD_SEPARATOR;
    }

    /**
     * Finds "LABEL - value" at the start of any line, since MULTILINE lets ^ and $ match at line
     * breaks; the label is used as a regex, e.g. "ZIP CODE".
     */
    private String extractLabeledValue(String input, String label) {
        return matchFirst(input, "^" + label + " - (.*?)$");
    }

    @SuppressWarnings("unchecked")
    private String encodeList(ArrayList items) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            builder.append(endItem(item.toString()));
        }
        return endField(builder.toString());
    }

    private String endItem(String value) {
        return value + ITEM_SEPARATOR;
    }

    /**
     * Captures from just after the first match of search to the end of that line, without
     * trimming; after "\\)", "(Home) 123" gives " 123" with its leading space.
     */
    private String extractAfter(String base, String search) {
        return matchFirst(base, search + "(.*?)$");
    }

    private String extractBetween(String base, String pre, String post) {
        return matchFirst(base, pre + "(.*?)" + post);
    }

    /**
     * Compiles the expression on every call and returns group 1 of the first match, or "" when
     * nothing matches, so absent parts come back as empty strings rather than null.
     */
    private String matchFirst(String base, String expression) {
        Matcher matcher = Pattern
                .compile(expression, Pattern.MULTILINE)
                .matcher(base);
        String result = "";
        if (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }

    @Override
    public void processList() {
        StringBuilder builder = new StringBuilder();
        for (Contact contact : contacts) {
            builder.append(endField(contact.getCompany()));
            builder.append(endField(contact.getDisplayName()));
            builder.append(endField(contact.getFirstName()));
            builder.append(endField(contact.getGroup()));
            builder.append(endField(contact.getJobTitle()));
            builder.append(endField(contact.getLastName()));
            builder.append(endField(contact.getMiddleName()));
            builder.append(endField(contact.getNotes()));
            builder.append(encodeList(contact.getAddresses()));
            builder.append(encodeList(contact.getEmails()));
            builder.append(encodeList(contact.getEvents()));
            builder.append(encodeList(contact.getInstantMessengers()));
            builder.append(encodeList(contact.getPhoneNumbers()));
            builder.append(encodeList(contact.getWebsites()));
            builder.append(RECORD_SEPARATOR);
        }
        // The text is saved only in encrypted form, with the "vcn" extension, under fileName;
        // processStream reads it back by the same name.
        store.saveEncryptedFile(builder.toString(), fileName, "vcn", BackupType.CONTACT);
    }

    @Override
    public void processStream() {
        System.out.println("IN DECODE");
        // split drops the empty string after the last record separator; an empty text still gives
        // one empty record.
        for (String record: store.readDecrypted(fileName).split(
                RECORD_SEPARATOR + "")) {
            if (record.isEmpty()) continue; // a backup of no contacts holds no record
            // Limit -1 keeps trailing empty strings, so empty fields hold their places; a contact
            // with no websites still has fields[13] as "".
            String[] fields = record.split(FIELD_SEPARATOR + "", -1);
            String current_company = fields[0];
            String current_name = fields[1];
            String current_first = fields[2];
            String current_group = fields[3];
            String current_title = fields[4];
            String current_last = fields[5];
            String current_middle = fields[6];
            String current_notes = fields[7];
            ArrayList<ContactAddress> current_addresses = new ArrayList<>();
            ArrayList<LabeledEntry> current_emails = new ArrayList<>();
            ArrayList<ContactEvent> current_events = new ArrayList<>();
            ArrayList<InstantMessage> current_IMs = new ArrayList<>();
            ArrayList<PhoneNumber> current_numbers = new ArrayList<>();
            ArrayList<String> current_websites = new ArrayList<>();
            // An empty list field splits into a single "", which this check skips; otherwise split
            // drops the empty text after the last item separator. Each address text is searched
            // for its "(label)" and for its STREET, CITY, ZIP CODE, STATE and COUNTRY lines, and a
            // missing line gives an empty part.
            String[] addresses = fields[8].split(ITEM_SEPARATOR + ""); // addresses
            if (addresses.length > 0 && !addresses[0].equals("")) {
                for (String address : addresses) {
                    String label = extractBetween(address, "\\(", "\\)");
                    String street = extractLabeledValue(address, "STREET");
                    String city = extractLabeledValue(address, "CITY");
                    String zip = extractLabeledValue(address, "ZIP CODE");
                    String state = extractLabeledValue(address, "STATE");
                    String country = extractLabeledValue(address, "COUNTRY");

                    current_addresses.add(new ContactAddress(label, street, city, zip, state, country));
                }
            }
            // Emails, events, IMs and numbers share one shape: the label sits in the first
            // parentheses and the value runs from the first ")" to the end of its line.
            String[] emails = fields[9].split(ITEM_SEPARATOR + ""); // emails
            if (emails.length > 0 && !emails[0].equals("")) {
                for (String email : emails) {
                    String label = extractBetween(email, "\\(", "\\)");
                    String e_address = extractAfter(email, "\\)");
                    current_emails.add(new LabeledEntry(e_address, label));
                }
            }
            String[] events = fields[10].split(ITEM_SEPARATOR + ""); // events
            if (events.length > 0 && !events[0].equals("")) {
                for (String event : events) {
                    String label = extractBetween(event, "\\(", "\\)");
                    String date = extractAfter(event, "\\)");
                    current_events.add(new ContactEvent(label, date));
                }
            }
            String[] instant_msgrs = fields[11].split(ITEM_SEPARATOR + ""); // instant_messengers
            if (instant_msgrs.length > 0 && !instant_msgrs[0].equals("")) {
                for (String instant_msgr : instant_msgrs) {
                    String label = extractBetween(instant_msgr, "\\(", "\\)");
                    String id = extractAfter(instant_msgr, "\\)");
                    current_IMs.add(new InstantMessage(id, label));
                }
            }

            String[] numbers = fields[12].split(ITEM_SEPARATOR + ""); // phone numbers
            if (numbers.length > 0 && !numbers[0].equals("")) {
                for (String number : numbers) {
                    String label = extractBetween(number, "\\(", "\\)");
                    String n = extractAfter(number, "\\)");
                    current_numbers.add(new PhoneNumber(n, label));
                }
            }
            // Websites are stored as their raw item text, with no label parsing.
            String[] websites = fields[13].split(ITEM_SEPARATOR + ""); // websites
            if (websites.length > 0 && !websites[0].equals("")) {
                for (String website : websites) {
                    current_websites.add(website);
                }
            }
            Contact current = new Contact(current_name, current_first,
                    current_middle, current_last, current_numbers,
                    current_emails, current_IMs, current_notes, current_events,
                    current_websites, current_company, current_title,
                    current_group, current_addresses);
            // Appends to contacts, which must already be non-null here; decoded contacts follow
            // whatever it already holds.
            contacts.add(current);
        }
        System.out.println("END OF DECODE, BEFORE toPhone()");
        startSync();
    }
}
