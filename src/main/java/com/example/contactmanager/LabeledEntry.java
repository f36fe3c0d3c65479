/*
 * Pairs a value with a type label and a numeric type code stored as a string, using the Email type
 * constants from Android's contacts provider. One constructor derives the code from a label name,
 * and the other takes the code and label as given; clone copies through the second. Equality and
 * hashing use only the "(type)value" text from toString, so the type code never affects them.
 */
package com.example.contactmanager;

import android.provider.ContactsContract.CommonDataKinds.Email;

public class LabeledEntry {
    private String value = "";
    private String type = "";
    private String typeCode = "";

    public LabeledEntry(String value, String type) {
        this.value = value;
        this.type = type;

        // Determine the type code from the type name.
        if (type.equalsIgnoreCase ("HOME")) {
            typeCode = Integer.toString (Email.TYPE_HOME);
        } else if (type.equalsIgnoreCase ("WORK")) {
            typeCode = Integer.toString (Email.TYPE_WORK);
        } else if (type.equalsIgnoreCase ("MOBILE")) {
            typeCode = Integer.toString (Email.TYPE_MOBILE);
        } else if (type.equalsIgnoreCase ("OTHER")) {
            typeCode = Integer.toString (Email.TYPE_OTHER);
        } else {
            typeCode = Integer.toString (Email.TYPE_CUSTOM);
        }
    }

    public LabeledEntry(String value, String typeCode, String label) {
        this.value = value;
        this.typeCode = typeCode;
        this.type = label;

        // If the type is not known, assume it is a custom type.
        if (label == null) {
            this.typeCode = Integer.toString (Email.TYPE_CUSTOM);
            this.type = "CUSTOM";
        }
    }

    // Provide deep copying for LabeledEntries.
    protected Object clone() {
        return (new LabeledEntry(value, typeCode, type));
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getTypeCode() {
        return typeCode;
    }

    // To make it comparable to HashSets and ArrayLists.
    public boolean equals(Object obj) {
        return (obj instanceof LabeledEntry && toString().equals(obj.toString()));
    }

    // To get it comparable to HashSets and ArrayLists.
    public int hashCode() {
        String string = toString();
        return string.hashCode();
    }

    public String toString() {
        String string = "";

        string += "(" + type + ")";
        string += value;

        return string;
    }
}
