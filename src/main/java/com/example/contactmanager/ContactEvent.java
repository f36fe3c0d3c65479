/*
 * Holds one dated contact event as label, platform Event type code and date strings. Equality and
 * hashing both go through toString, so the type code never affects them.
 */
package com.example.contactmanager;

import android.provider.ContactsContract.CommonDataKinds.Event;

public class ContactEvent {
    private String label = "";
    private String typeCode = "";
    private String date = "";

    /**
     * Matching ignores case, so "other" gets TYPE_OTHER's code "2". Any other label, such as
     * "Graduation", gets the custom code "0" and keeps its own text.
     */
    public ContactEvent(String label, String date) {
        this.label = label;
        this.date = date;

        // Determine the type code from the label, using the platform's Event types.
        if (label.equalsIgnoreCase ("ANNIVERSARY")) {
            typeCode = Integer.toString (Event.TYPE_ANNIVERSARY);
        } else if (label.equalsIgnoreCase ("OTHER")) {
            typeCode = Integer.toString (Event.TYPE_OTHER);
        } else if (label.equalsIgnoreCase ("BIRTHDAY")) {
            typeCode = Integer.toString (Event.TYPE_BIRTHDAY);
        } else {
            typeCode = Integer.toString (Event.TYPE_CUSTOM);
        }
    }

    /**
     * Only a null label is replaced, by "CUSTOM" with code "0", and that overrides the code
     * passed: (null, "7", d) becomes CUSTOM/0.
     */
    public ContactEvent(String label, String typeCode, String date) {
        this.label = label;
        this.typeCode = typeCode;
        this.date = date;

        // If the type is not known, assume it is a custom type.
        if (label == null) {
            this.typeCode = Integer.toString (Event.TYPE_CUSTOM);
            this.label = "CUSTOM";
        }
    }

    // Provide deep copying for events.
    protected Object clone() {
        // Goes through the three-argument constructor, so the copy keeps the stored code rather
        // than re-deriving it from the label.
        return (new ContactEvent(label, typeCode, date));
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return typeCode;
    }

    public String getDate() {
        return date;
    }

    // To make it comparable to HashSets and ArrayLists.
    public boolean equals(Object obj) {
        return (obj instanceof ContactEvent && toString().equals(obj.toString()));
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return "(" + label + ")" + date;
    }
}
