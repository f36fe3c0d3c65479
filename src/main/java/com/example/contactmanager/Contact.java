/*
 * Holds one contact's names, phone numbers, emails, instant messengers, events, websites,
 * addresses, notes, company, job title and group, and merges contacts together. Setters and
 * constructors ignore null, trim strings and keep passed lists by reference, and getters hand back
 * the live lists. overwriteFrom strips what another contact already has and fillFrom adds what
 * this one lacks, both through HashSet list operations that depend on the element types' equals
 * and hashCode. Equality and hashing use only the letters and digits of the display name, while
 * sorting compares the full display name.
 */
package com.example.contactmanager;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class Contact implements Serializable, Comparable {
    private String contactId = "-1";    // Initialized to -1 so it always contains an integer.
    private String displayName = "";    // Name displayed for the contact.
    private String firstName = "";
    private String middleName = "";
    private String lastName = "";
    private ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber> ();
    private ArrayList<LabeledEntry> emails = new ArrayList<LabeledEntry> ();
    private ArrayList<InstantMessage> instantMessengers = new ArrayList<InstantMessage> ();
    private String notes = "";
    private ArrayList<ContactEvent> events = new ArrayList<ContactEvent> ();
    private ArrayList<String> websites = new ArrayList<String> ();
    private String company = "";
    private String jobTitle = "";
    private String group = "";  // The name of the contact group that the contact belongs to.
    /**
     * Kept equal to addresses.size() by the constructor, setAddresses and both merge methods;
     * toString reads it to decide whether to print the address section.
     */
    private int addressCount = 0;
    private ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress> ();

    // Deep copy constructor.
    public Contact (Contact contact) {
        // Clone all strings.
        contactId = contact.contactId.trim();
        displayName = contact.displayName.trim();
        firstName = contact.firstName.trim();
        middleName = contact.middleName.trim();
        lastName = contact.lastName.trim();
        notes = contact.notes.trim();
        company = contact.company.trim();
        jobTitle = contact.jobTitle.trim();
        group = contact.group.trim();
        addressCount = contact.addressCount;

        // Clone all lists; addresses are immutable and shared.
        try {
            for (PhoneNumber number : contact.phoneNumbers) {
                this.phoneNumbers.add((PhoneNumber) number.clone());
            }

            for (LabeledEntry email : contact.emails) {
                this.emails.add((LabeledEntry) email.clone());
            }

            for (InstantMessage im : contact.instantMessengers) {
                this.instantMessengers.add((InstantMessage) im.clone());
            }

            for (ContactEvent event : contact.events) {
                this.events.add((ContactEvent) event.clone());
            }

            for (String site : contact.websites) {
                this.websites.add(new String(site));
            }

            for (ContactAddress address : contact.addresses) {
                this.addresses.add(address);
            }
        } catch (Exception error) {
            Log.w("Contact", "Failed to clone " + contact.displayName + ":", error);
        }

        Log.d("Contact", "Cloned " + contact.displayName + ".");
    }

    /**
     * A null name or id leaves the defaults in place: an empty displayName and a contactId of
     * "-1".
     */
    public Contact (String name, String id) {
        if (name != null) displayName = name.trim();
        if (id != null) contactId = id.trim();
    }

    /**
     * Null arguments leave the default empty string or empty list; non-null lists are stored as
     * given, not copied, so later changes by the caller show in this contact.
     */
    public Contact (String name, String first, String middle, String last,
                    ArrayList<PhoneNumber> numbers, ArrayList<LabeledEntry> emailAddresses,
                    ArrayList<InstantMessage> instantMessengers, String notes,
                    ArrayList<ContactEvent> events, ArrayList<String> sites, String company,
                    String jobTitle, String group, ArrayList<ContactAddress> addresses) {

        if (name != null) displayName = name.trim();
        if (first != null) firstName = first.trim();
        if (middle != null) middleName = middle.trim();
        if (last != null) lastName = last.trim();
        if (numbers != null) phoneNumbers = numbers;
        if (emailAddresses != null) emails = emailAddresses;
        if (instantMessengers != null) this.instantMessengers = instantMessengers;
        if (notes != null) this.notes = notes.trim();
        if (events != null) this.events = events;
        if (sites != null) websites = sites;
        if (company != null) this.company = company.trim();
        if (jobTitle != null) this.jobTitle = jobTitle.trim();
        if (group != null) this.group = group.trim();
        if (addresses != null) {
            this.addresses = addresses;
            this.addressCount = addresses.size();
        }
    }


    /**
     * Like the other setters, this ignores null and keeps the list by reference.
     */
    public void setPhoneNumbers (ArrayList<PhoneNumber> numbers) {
        if (numbers != null) phoneNumbers = numbers;
    }

    public void setEmails (ArrayList<LabeledEntry> emails) {
        if (emails != null) this.emails = emails;
    }

    public void setInstantMessengers (ArrayList<InstantMessage> im) {
        if (im != null) instantMessengers = im;
    }

    public void setNotes (String notes) {
        if (notes != null) this.notes = notes.trim();
    }

    public void setCompanyAndJobTitle (String company, String title) {
        if (company != null) this.company = company.trim();
        if (title != null) jobTitle = title.trim();
    }

    public void setEvents (ArrayList<ContactEvent> events) {
        if (events != null) this.events = events;
    }

    public void setWebsites (ArrayList<String> websites) {
        if (websites != null) this.websites = websites;
    }

    public void setGroup (String group) {
        if (group != null) this.group = group.trim();
    }

    /**
     * addressCount is refreshed from the new list's size only here; adding to the list later
     * through getAddresses does not update it.
     */
    public void setAddresses (ArrayList<ContactAddress> addresses) {
        if (addresses != null) {
            this.addresses = addresses;
            addressCount = addresses.size();
        }
    }

    public void setName (String first, String middle, String last) {
        if (first != null) firstName = first.trim();
        if (middle != null) middleName = middle.trim();
        if (last != null) lastName = last.trim();
    }

    public String getFirstName () {
        return firstName;
    }

    public String getMiddleName () {
        return middleName;
    }

    public String getLastName () {
        return lastName;
    }

    public String getNotes () {
        return notes;
    }

    public String getCompany () {
        return company;
    }

    public String getGroup () {
        return group;
    }

    public String getJobTitle () {
        return jobTitle;
    }

    public String getDisplayName () {
        return displayName;
    }

    /**
     * Returns the live list, so edits made by the caller change this contact.
     */
    public ArrayList<PhoneNumber> getPhoneNumbers () {
        return phoneNumbers;
    }

    public int countPhoneNumbers () {
        return phoneNumbers.size();
    }

    public int countEvents () {
        return events.size();
    }

    public int countWebsites () {
        return websites.size();
    }

    public ArrayList<LabeledEntry> getEmails () {
        return emails;
    }

    public ArrayList<InstantMessage> getInstantMessengers () {
        return instantMessengers;
    }

    public ArrayList<ContactEvent> getEvents () {
        return events;
    }

    public ArrayList<String> getWebsites () {
        return websites;
    }

    public ArrayList<ContactAddress> getAddresses () {
        return addresses;
    }

    public int getAddressCount () {
        return addressCount;
    }

    public String getContactId () {
        return contactId;
    }

    // Returns true when overwriting succeeded; returns false if nothing was overwritten.
    public boolean overwriteFrom (Contact contact) {
        if (contact == null) return false;

        // The other contact's ID replaces this one unconditionally, even when it is the default
        // "-1".
        contactId = contact.contactId;  // Copy contact ID.

        displayName = firstNonEmpty (displayName, contact.displayName);
        // Each remaining string becomes null when it matches the other contact's value and
        // otherwise stays unchanged: firstName "Ann" against "Ann" gives null, and against "Anne"
        // it stays "Ann"; toString skips null fields.
        firstName = nullIfUnchanged (firstName, contact.firstName);
        middleName = nullIfUnchanged (middleName, contact.middleName);
        lastName = nullIfUnchanged (lastName, contact.lastName);
        notes = nullIfUnchanged (notes, contact.notes);
        company = nullIfUnchanged (company, contact.company);
        jobTitle = nullIfUnchanged (jobTitle, contact.jobTitle);
        group = nullIfUnchanged (group, contact.group);

        // Each list loses every element the other contact has; when both lists are non-empty the
        // result is rebuilt from a HashSet, so the original order is not kept.
        phoneNumbers = subtractLists (phoneNumbers, contact.phoneNumbers);
        emails = subtractLists (emails, contact.emails);
        instantMessengers = subtractLists (instantMessengers, contact.instantMessengers);
        events = subtractLists (events, contact.events);
        websites = subtractLists (websites, contact.websites);
        addresses = subtractLists (addresses, contact.addresses);
        addressCount = addresses.size();

        return true;
    }

    // Returns true when filling succeeded; returns false if nothing was filled.
    public boolean fillFrom (Contact contact) {
        if (contact == null) return false;

        // Each string keeps its own value unless it is null or empty, in which case it takes the
        // other contact's: lastName "" with other "Lee" becomes "Lee", while "Li" stays "Li".
        displayName = firstNonEmpty (displayName, contact.displayName);
        firstName = firstNonEmpty (firstName, contact.firstName);
        middleName = firstNonEmpty (middleName, contact.middleName);
        lastName = firstNonEmpty (lastName, contact.lastName);
        notes = firstNonEmpty (notes, contact.notes);
        company = firstNonEmpty (company, contact.company);
        jobTitle = firstNonEmpty (jobTitle, contact.jobTitle);
        group = firstNonEmpty (group, contact.group);

        // Lists are merged without duplicates; when this list is empty the other contact's list
        // object itself is adopted, so the two contacts then share it.
        phoneNumbers = unionLists (phoneNumbers, contact.phoneNumbers);
        emails = unionLists (emails, contact.emails);
        instantMessengers = unionLists (instantMessengers, contact.instantMessengers);
        events = unionLists (events, contact.events);
        websites = unionLists (websites, contact.websites);
        addresses = unionLists (addresses, contact.addresses);
        addressCount = addresses.size();

        return true;
    }

    // Addresses are shared, not cloned.
    protected Object clone () {
        // Goes through the copy constructor, so every list except addresses gets cloned elements.
        return new Contact (this);
    }

    // Used primarily to sort contacts alphabetically by name.
    public int compareTo (Object obj) {
        // A non-Contact argument throws ClassCastException from the cast.
        return compareByName ((Contact)obj);
    }

    // Used for both HashSet and ArrayList operations.
    public boolean equals (Object obj) {
        // Two contacts are equal when their display names match after dropping everything but
        // ASCII letters and digits, so "Mary-Ann" equals "MaryAnn"; case still counts, and no
        // other field is compared.
        return (obj instanceof Contact && nameKey().equals (((Contact) obj).nameKey()));
    }

    // Used for only HashSet operations.
    public int hashCode () {
        // Hashes the same key that equals compares, which keeps equal contacts in the same HashSet
        // bucket.
        return nameKey().hashCode();
    }

    // The display name's numbers and letters only: what equals and hashCode compare.
    private String nameKey () {
        // Removes every character outside A-Z, a-z and 0-9: "O'Neil, J." becomes "ONeilJ".
        return displayName.replaceAll ("[^A-Za-z0-9]", "");
    }

    // Used to sort lists alphabetically.
    public int compareByName (Contact contact) {
        // Plain String.compareTo on the full display name: it is case-sensitive, puts uppercase
        // before lowercase ("Zed" sorts before "adam") and counts punctuation, so contacts equal
        // under equals can still sort apart.
        return (displayName.compareTo (contact.displayName));
    }

    public String toString () {
        // Builds CRLF-separated lines starting with the display name, adds each labelled section
        // only when it has content, and ends with a blank line so several contacts can be
        // concatenated.
        String contact = displayName;

        if (firstName != null && !firstName.equals ("")) {
            contact += "\r\nFirst Name: " + firstName;
        }

        if (middleName != null && !middleName.equals ("")) {
            contact += "\r\nMiddle Name: " + middleName;
        }

        if (lastName != null && !lastName.equals ("")) {
            contact += "\r\nLast Name: " + lastName;
        }

        if (phoneNumbers.size() > 0) {
            contact += "\r\nPhone Numbers:";

            for (int i = 0; i < phoneNumbers.size(); i++) {
                contact += "\r\n" + phoneNumbers.get(i).toString();
            }
        }

        if (emails.size() > 0) {
            contact += "\r\nEmail Addresses:";

            for (int j = 0; j < emails.size(); j++) {
                contact += "\r\n" + emails.get(j).toString();
            }
        }

        if (instantMessengers.size() > 0) {
            contact += "\r\nInstant Messengers:";

            for (int j = 0; j < instantMessengers.size(); j++) {
                contact += "\r\n" + instantMessengers.get(j).toString();
            }
        }

        // This section is printed based on addressCount rather than on the list's own size.
        if (addressCount > 0) {
            contact += "\r\nAddresses:";
            for (ContactAddress address : addresses) {
                contact += "\r\n" + address.toString();
            }
        }

        if (websites.size() > 0) {
            contact += "\r\nWebsites: ";

            for ( int k = 0; k < websites.size(); k++ ) {
                // Websites are numbered from 1: the first prints as "(1)" followed directly by the
                // URL.
                contact += "\r\n(" + (k + 1) + ")" + websites.get(k);
            }
        }

        if (events.size() > 0) {
            contact += "\r\nEvents:";

            for (int k = 0; k < events.size(); k++) {
                contact += "\r\n" + events.get(k).toString();
            }
        }

        if (company != null && !company.equals ("")) {
            contact += "\r\nCompany: " + company;
        }

        if (jobTitle != null && !jobTitle.equals ("")) {
            contact += "\r\nJob Title: " + jobTitle;
        }

        if (notes != null && !notes.equals ("")) {
            contact += "\r\nNotes: " + notes;
        }

        if (group != null && !group.equals ("")) {
            contact += "\r\nGroup: " + group;
        }

        contact += "\r\n\r\n";

        return contact;
    }


    /**
     * Returns null when both strings are non-null and equal, and d unchanged otherwise;
     * overwriteFrom uses it to clear the fields the other contact duplicates.
     */
    private static String nullIfUnchanged (String d, String s) {
        if ((s != null && d != null) && (s.equals (d))) {
            // Cancel (nullify) the string if the assignment would not change anything.
            d = null;
        }
        return d;
    }

    // Keep the first string if it is populated; otherwise use the second.
    private static String firstNonEmpty (String d, String s) {
        // A null or empty d is replaced by s, which may itself be null or empty: ("", "Bob") gives
        // "Bob", and ("Al", "Bob") gives "Al".
        if ((d == null) || (d.equals (""))) {
            d = s;
        } else {
            if ((s != null) && (s.equals (""))) {
                s = null;
            }
        }
        return d;
    }

    // Subtract list B from list A.
    private static <T> ArrayList<T> subtractLists (ArrayList<T> a, ArrayList<T> b) {
        // An empty a yields a new empty list and an empty b returns a itself, untouched;
        // otherwise, with a = [x, y, z] and b = [y], the result holds x and z in hash order, and
        // duplicates in a are collapsed.
        if (a == null || a.isEmpty()) return new ArrayList<T> ();
        if (b == null || b.isEmpty()) return a;

        HashSet<T> sub = new HashSet<T> (a);    // Populate HashSet from a.
        sub.removeAll (b);  // Remove all elements in b from a.

        return new ArrayList<T> (sub);
    }

    // Unite lists A and B.
    private static <T> ArrayList<T> unionLists (ArrayList<T> a, ArrayList<T> b) {
        // An empty a returns b itself and an empty b returns a; otherwise the result is a fresh
        // list of the distinct elements of both, in hash order.
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;

        HashSet<T> sub = new HashSet<T> (a);    // Populate HashSet from a.
        sub.addAll (b);  // Add all elements in b to a.

        return new ArrayList<T> (sub);
    }
}
