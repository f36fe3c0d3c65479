/*
 * Adapts an MmsContent to the SmsMessage shape, marking itself as MMS and producing the values for
 * an MMS provider row.
 */
package com.example.contactmanager;

import android.content.ContentValues;
import android.provider.Telephony;

public class MmsMessage extends SmsMessage {

    private MmsContent content;

    public MmsMessage(MmsContent content, String date, boolean received, String read) {
        // This form uses the content's subject as the message body.
        super(content.getSubject(), date, received, read);

        this.content = content;
    }

    public MmsMessage(String body, String date, boolean received, String read, MmsContent content) {
        super(body, date, received, read);

        this.content = content;
    }

    public MmsContent getContent() {
        return content;
    }

    @Override
    public boolean isMms() {
        return true;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        String box = (isReceived()) ? "1" : "2"; // Message type: 1 = inbox, 2 = sent

        // The date must be a numeric string in milliseconds. A value such as "1500" is stored as
        // 1, and a non-numeric date throws NumberFormatException.
        values.put(Telephony.Mms.DATE, Long.parseLong(getDate()) / 1000); // The provider keeps seconds
        values.put(Telephony.Mms.SUBJECT, "");
        values.put(Telephony.Mms.READ, getRead());
        values.put(Telephony.Mms.MESSAGE_BOX, box);

        return values;
    }
}
