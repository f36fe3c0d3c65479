/*
 * Holds one text message's body, date string, received flag and read value, and offers ordering by
 * date, value equality, and ContentValues keyed date, body, read and type. getFormattedDate treats
 * the date string as milliseconds since the epoch.
 */
package com.example.contactmanager;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SmsMessage implements Comparable {
    private String body;
    private String date;
    private boolean received;
    private String read;

    public SmsMessage(String body, String date, boolean received, String read) {
        this.body = body;
        this.date = date;
        this.received = received;
        this.read = read;
    }

    /**
     * Compares the date strings character by character, which matches numeric order only when both
     * have the same number of digits; "999" sorts after "1000".
     */
    public int compareByDate(@NonNull SmsMessage other) {
        return this.date.compareTo(other.date);
    }

    @Override public int compareTo(@NonNull Object b) {
        return this.compareByDate((SmsMessage) b);
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    /**
     * Equality, like hashCode, covers body, date and received but not read.
     */
    public boolean equals(Object other) {
        return (other != null && other instanceof SmsMessage && new EqualsBuilder().
                append(this.body, ((SmsMessage) other).body).
                append(this.date, ((SmsMessage) other).date).
                append(this.received, ((SmsMessage) other).received).
                isEquals());
    }

    public boolean isMms() {
        return false;
    }

    /**
     * Parses the date as milliseconds and formats it with a 12-hour clock in the default locale
     * and time zone; a non-numeric date throws NumberFormatException.
     */
    public String getFormattedDate() {
        long timeMillis = Long.parseLong(date);
        Date dateTime = new Date(timeMillis);
        DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
        return format.format(dateTime);
    }

    public boolean isReceived() {
        return received;
    }

    public String getRead() {
        return read;
    }

    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        String pseudoType = (this.isReceived()) ? "1" : "2"; // 1 = received, 2 = sent
        result.put("date", this.getDate());
        result.put("body", this.getBody());
        result.put("read", this.getRead());
        result.put("type", pseudoType);
        return result;
    }

    /**
     * Hashes the same three fields that equals compares, so messages that differ only in read hash
     * alike, as equal objects must.
     */
    public int hashCode() {
        return new HashCodeBuilder(17, 31).
                append(this.body).
                append(this.date).
                append(this.received).
                build();
    }
}
