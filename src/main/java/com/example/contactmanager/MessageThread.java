/*
 * Collects the SMS messages exchanged with one phone number and renders them as a text transcript.
 * Messages sit in a HashSet, so duplicates under SmsMessage's equals are stored once. toString
 * copies them into a list, sorts it by SmsMessage's natural order and writes one CRLF-ended line
 * per message. Received lines are prefixed with the contact name, or with the number when the name
 * is empty, and sent lines with "Me".
 */
package com.example.contactmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class MessageThread {
    private String number;
    private String contactName = "";
    private HashSet<SmsMessage> messages = new HashSet<SmsMessage>();

    public MessageThread(String newNumber) {
        number = newNumber;
    }

    public MessageThread(String newNumber, String name) {
        number = newNumber;
        // A null name leaves the empty default, which hasContactName reads as having no name.
        if (name != null) contactName = name;
    }

    public void addMessage(SmsMessage message) {
        messages.add(message);
    }

    public String toString() {
        ArrayList<SmsMessage> list = new ArrayList<SmsMessage>(messages);
        Collections.sort(list);
        StringBuilder thread = new StringBuilder();

        if (hasContactName()) {
            thread.append("From Number: ").append(number).append(" (").append(contactName).append(") \r\n");
        } else {
            thread.append("From Number: ").append(number).append("\r\n");
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isReceived()) {
                thread.append("(").append(list.get(i).getFormattedDate()).append(") ").append(getLabel()).append(": ").append(list.get(i).getBody()).append("\r\n");
            } else {
                thread.append("(").append(list.get(i).getFormattedDate()).append(") Me: ").append(list.get(i).getBody()).append("\r\n");
            }
        }

        return thread.toString();
    }

    public String getNumber() {
        return number;
    }

    public boolean hasContactName() {
        return !contactName.equals("");
    }

    public String getLabel() {
        return (hasContactName())? contactName : number;
    }

    public HashSet<SmsMessage> getMessages() {
        return messages;
    }

    public int getMessageCount() {
        return messages.size();
    }
}
