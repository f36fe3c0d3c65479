/*
 * Writes contacts to a readable text file and reads such a file back into contacts to sync.
 * Writing concatenates each contact's toString. Reading first collects lines up to two blank lines
 * in a row, replacing each single blank line with a marker string, then walks those lines once,
 * filling the current contact's fields from labelled lines and "(label) value" list items. A
 * contact is emitted at every marker and at the last line, and the decoded list replaces contacts
 * before startSync runs.
 */
package com.example.contactmanager;

import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;
import java.util.Scanner;

public class TxtParser extends ContactTask {
    public TxtParser(ArrayList<Contact> contacts, String fileName, Context context) {
        super(contacts, fileName, context);
        System.out.println("ENCODING: TxtParser");
    }

    public TxtParser(Scanner scanner, ContentResolver resolver, Context context) {
        super(scanner, resolver, context);
        System.out.println("DECODING: TxtParser");
    }

    @Override
    public void processList() {
        // The layout processStream parses is whatever each contact's toString produces, so the two
        // have to stay in step.
        StringBuilder contactsString = new StringBuilder();
        for (int i = 0; i < contacts.size(); i++) { contactsString.append(contacts.get(i).toString()); }
        storeEntry(contactsString.toString(), fileName, "txt");
    }

    @Override
    public void processStream() {
        ArrayList<Contact> contactList = new ArrayList<Contact>();
        // These hold the contact being built; each is reset to null or a new list once that
        // contact is emitted.
        String current_name = null;
        String current_first = null, current_middle = null, current_last = null;
        ArrayList<PhoneNumber> current_numbers = new ArrayList<PhoneNumber>();
        ArrayList<LabeledEntry> current_emails = new ArrayList<LabeledEntry>();
        ArrayList<InstantMessage> current_IMs = new ArrayList<InstantMessage>();
        String current_notes = null;
        ArrayList<ContactAddress> current_addresses = new ArrayList<ContactAddress>();
        ArrayList<ContactEvent> current_events = new ArrayList<ContactEvent>();
        ArrayList<String> current_websites = new ArrayList<String>();
        String current_company = null, current_title = null, current_group = null;
        // Read lines until two blank lines in a row; a single blank line ends a contact
        ArrayList<String> textArray = new ArrayList<String>();
        // Counts blank lines in a row; any non-blank line resets it to zero.
        int newLineCounter = 0;
        while(scanner.hasNextLine()){
            String currentLine = scanner.nextLine();
            // A single blank line is stored as the "dwc;;" marker, and the second blank in a row
            // stops reading without being stored. Example: "A", "", "B", "", "" gives "A", marker,
            // "B", marker.
            if (currentLine.equals("")) {
                newLineCounter++;
                if (newLineCounter > 1) {
                    break;
                }
                currentLine = "dwc;;";
            } else {
                newLineCounter = 0;
            }
            textArray.add(currentLine);
        }
        scanner.close();
        for (int i = 0; i < textArray.size(); i++) {
            // The labels are found with contains, so the first matching branch in this chain wins;
            // each substring offset equals its label's length, e.g. "First Name:" has 11
            // characters, so substring(11) keeps what follows when the label starts the line.
            if (textArray.get(i).contains("First Name:")) {
                current_first = textArray.get(i).substring(11).trim();
            } else if (textArray.get(i).contains("Middle Name:")) {
                current_middle = textArray.get(i).substring(12).trim();
            } else if (textArray.get(i).contains("Last Name:")) {
                current_last = textArray.get(i).substring(10).trim();
            } else if (textArray.get(i).contains("Phone Numbers:")) {
                // Each following line that starts with "(" is an item whose label runs from after
                // "(" to the first ")" and whose value is the trimmed rest; "(Home) 123" gives
                // label "Home" and number "123".
                int j = i+1;
                // Blank lines were turned into the marker, so charAt(0) never meets an empty line
                // and the marker, or the end of the text, ends the list.
                while (j < textArray.size() && textArray.get(j).charAt(0) == '(') {
                    int k = textArray.get(j).indexOf(")");
                    String label = textArray.get(j).substring(1, k);
                    String number = textArray.get(j).substring(k+1).trim();
                    current_numbers.add(new PhoneNumber(number, label));
                    j++;
                }
                // Setting i to j - 1 makes the loop's i++ resume at the first line after the list,
                // often the marker, which then still reaches the boundary check below.
                i = j - 1;
            } else if (textArray.get(i).contains("Email Addresses:")) {
                int j = i+1;
                while (j < textArray.size() && textArray.get(j).charAt(0) == '(') {
                    int k = textArray.get(j).indexOf(")");
                    String label = textArray.get(j).substring(1, k);
                    String email = textArray.get(j).substring(k+1).trim();
                    current_emails.add(new LabeledEntry(email,label));
                    j++;
                }
                i = j - 1;
            } else if (textArray.get(i).contains("Instant Messengers:")) {
                int j = i+1;
                while (j < textArray.size() && textArray.get(j).charAt(0) == '(') {
                    int k = textArray.get(j).indexOf(")");
                    String label = textArray.get(j).substring(1, k);
                    String IM = textArray.get(j).substring(k+1).trim();
                    current_IMs.add(new InstantMessage(IM, label));
                    j++;
                }
                i = j - 1;
            } else if (textArray.get(i).contains("Websites:")) {
                int j = i+1;
                while (j < textArray.size() && textArray.get(j).charAt(0) == '(') {
                    int k = textArray.get(j).indexOf(")");
                    current_websites.add(textArray.get(j).substring(k+1).trim());
                    j++;
                }
                i = j - 1;
            } else if (textArray.get(i).contains("Events:")) {

                int j = i+1;
                while (j < textArray.size() && textArray.get(j).charAt(0) == '(') {
                    int k = textArray.get(j).indexOf(")");
                    String label = textArray.get(j).substring(1, k);
                    String date = textArray.get(j).substring(k+1).trim();
                    current_events.add(new ContactEvent(label, date));
                    j++;
                }
                i = j - 1;
            } else if (textArray.get(i).contains("Group:")) {
                current_group = textArray.get(i).substring(6).trim();
            } else if (textArray.get(i).contains("Notes:")) {
                current_notes = textArray.get(i).substring(6).trim();
            } else if (textArray.get(i).contains("Company:")) {
                current_company = textArray.get(i).substring(8).trim();
            } else if (textArray.get(i).contains("Job Title:")) {
                current_title = textArray.get(i).substring(10).trim();
            } else if (textArray.get(i).contains("Addresses:")) {
                int j = i+1;
                while (j < textArray.size() && textArray.get(j).charAt(0) == '(') {
                    String label = "", street = "", city = "", zip = "",
                            state = "", country = "" ;
                    if (textArray.get(j).charAt(0) == '(') {
                        int k = textArray.get(j).indexOf(")");
                        label = textArray.get(j).substring(1, k);
                        j++;
                    }
                    // Every step checks j against the size because the label line or any later
                    // part may be the last line read.
                    if (j < textArray.size() && textArray.get(j).contains("STREET")) {
                        int startIndex = textArray.get(j).indexOf('-') + 2;
                        street = textArray.get(j).substring(startIndex).trim();
                        j++;
                    }
                    if (j < textArray.size() && textArray.get(j).contains("CITY")) {
                        int startIndex = textArray.get(j).indexOf('-') + 2;
                        city = textArray.get(j).substring(startIndex).trim();
                        j++;
                    }

                    if (j < textArray.size() && textArray.get(j).contains("ZIP")) {
                        int startIndex = textArray.get(j).indexOf('-') + 2;
                        zip = textArray.get(j).substring(startIndex).trim();
                        j++;
                    }
                    if (j < textArray.size() && textArray.get(j).contains("STATE")) {
                        int startIndex = textArray.get(j).indexOf('-') + 2;
                        state = textArray.get(j).substring(startIndex).trim();
                        j++;
                    }
                    if (j < textArray.size() && textArray.get(j).contains("COUNTRY")) {
                        int startIndex = textArray.get(j).indexOf('-') + 2;
                        country = textArray.get(j).substring(startIndex).trim();
                        j++;
                    }
                    current_addresses.add(new ContactAddress(label, street, city, zip, state, country));
                }
                i = j-1;
            } else if (!textArray.get(i).equals("dwc;;")){
                current_name = textArray.get(i);
            }
            // A contact is built at each marker and also at the last line, so a file that ends
            // without a blank line still yields its final contact; a last line that is a marker
            // yields one contact, not two. For "A", marker, "B", marker this builds two contacts,
            // named A and B. A marker at the very start yields a contact whose fields are all null
            // or empty.
            if (textArray.get(i).equals("dwc;;") || (i+1) == textArray.size()) {
                Contact current = new Contact(current_name, current_first, current_middle,
                        current_last, current_numbers, current_emails,
                        current_IMs, current_notes, current_events,
                        current_websites, current_company, current_title,
                        current_group, current_addresses);
                current_name = null;
                current_first = null; current_middle = null; current_last = null;
                // Fresh lists keep each emitted contact from sharing its lists with the next one.
                current_numbers = new ArrayList<PhoneNumber>();
                current_emails = new ArrayList<LabeledEntry>();
                current_IMs = new ArrayList<InstantMessage>();
                current_notes = null;
                current_addresses = new ArrayList<ContactAddress>();
                current_events = new ArrayList<ContactEvent>();
                current_websites = new ArrayList<String>();
                current_company = null; current_title = null; current_group = null;
                contactList.add(current);
            }
        }
        scanner.close();
        // The parsed list replaces whatever contacts held before startSync runs on it.
        contacts = contactList;
        startSync();
    }
}
