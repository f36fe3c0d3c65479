/*
 * Serializes message threads into one text with single-character separators, saves it both plain
 * and encrypted, and parses the decrypted text back into threads. A thread is its number and a
 * message separator, then each message as received flag, date, body, read and optional MMS parts,
 * each field closed by a field separator and the message by a message separator, and finally a
 * thread separator. readBackups reverses writeBackupFiles, so the two must keep the same field
 * order and separators. exportToText instead writes one readable text file per thread.
 */
package com.example.contactmanager;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;

public class MessageBackup {
    public static final String TAG = MessageBackup.class.getSimpleName();
    private static char FIELD_SEPARATOR = (char) 0x1F;
    private static char MESSAGE_SEPARATOR = (char) 0x1E;
    private static char THREAD_SEPARATOR = (char) 0x1D;
    private static char PART_SEPARATOR = (char) 0x1C;
    private String outputName;
    private ArrayList<MessageThread> conversations;
    private ContactStore storage;

    MessageBackup(ArrayList<MessageThread> conversations, String outputName,
                  Context context) {
        this.conversations = conversations;
        this.outputName = outputName;
        this.storage = new ContactStore(context);
    }

    /**
     * Leaves conversations null; readBackups sets the list, so call it before writeBackupFiles or
     * exportToText on an object built this way.
     */
    MessageBackup(String outputName, Context context) {
        this.outputName = outputName;
        this.storage = new ContactStore(context);
    }

    /**
     * Each part with data becomes "type,name,base64" plus a part separator, and commas in the file
     * name become spaces so the comma split in decodeMmsParts still yields three fields. Parts
     * with empty data are skipped. When none remain the result is empty, no fifth field is
     * written, and readBackups rebuilds the message as a plain SmsMessage. Example: one part
     * "image/png", "a.png" gives "image/png,a.png,<base64>", a part separator, then a field
     * separator.
     */
    private String encodeMmsParts(MmsContent content) {
        StringBuilder result = new StringBuilder();
        for (MmsContent.MmsPart part : content.getParts()) {
            if (part.getData().length != 0) {
                StringBuilder segment = new StringBuilder();
                try {
                    result.append(segment.append(part.getContentType()).append(",")
                            .append(part.getFileName().replace(',', ' ')).append(",")
                            .append(Base64.encodeToString(part.getData(), Base64.DEFAULT))
                            .append(PART_SEPARATOR));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to save MMS data to file:", e);
                }
            }
        }
        if (result.length() == 0) {
            return result.toString();
        } else {
            return result.append(FIELD_SEPARATOR).toString();
        }
    }

    private String appendMessageSeparator(String value) {
        return value + MESSAGE_SEPARATOR;
    }

    private String encodeFlag(boolean value) {
        StringBuilder flag = new StringBuilder();
        flag.append(value ? "1" : "0");
        flag.append(FIELD_SEPARATOR);
        return flag.toString();
    }

    private String appendFieldSeparator(String value) {
        return value + FIELD_SEPARATOR;
    }

    /**
     * Splits on the part separator, which drops the empty text after the last one, then splits
     * each segment on commas into type, file name and Base64 data. A segment with fewer than two
     * fields is logged and dropped, and a failure while decoding one part is logged without
     * stopping the others.
     */
    private MmsContent decodeMmsParts(String data) {
        MmsContent content = new MmsContent();
        for (String segment: data.split(PART_SEPARATOR + "")) {
            try {
                String[] fields = segment.split(",");
                if (fields.length > 1) { 
                    if (!fields[1].isEmpty()) { // skip parts without a file name
                        content.addPart(fields[0], fields[1], Base64.decode(fields[2], Base64.DEFAULT));
                    }
                } else {
                    Log.w(TAG, "Attempted to decode: " + data);
                    Log.w(TAG, "but bad file encoding detected: data length " + fields.length);
                }
            } catch (Exception e) {
                Log.w(TAG, "Attempted to save MMS file: " + segment);
                Log.w(TAG, "but exception was thrown:", e);
            }
        }
        return content;
    }

    /**
     * Builds the whole backup in memory and writes the same text twice under outputName, as a
     * plain txt file and an encrypted vmg file.
     */
    public void writeBackupFiles() {
        StringBuilder builder = new StringBuilder();
        for (MessageThread thread : conversations) {
            // The number opens the thread and is closed by a message separator, which is why
            // readBackups takes messages[0] as the number.
            builder.append(this.appendMessageSeparator(thread.getNumber()));
            for (SmsMessage msg : thread.getMessages()) {
                builder.append(this.encodeFlag(msg.isReceived()));
                builder.append(this.appendFieldSeparator(msg.getDate()));
                builder.append(this.appendFieldSeparator(msg.getBody()));
                builder.append(this.appendFieldSeparator(msg.getRead()));
                if (msg instanceof MmsMessage) {
                    builder.append(encodeMmsParts(((MmsMessage) msg).getContent()));
                }
                // Closes the message; inside it every field carries its own field separator, so
                // splitting gives four fields for an SMS and five for an MMS.
                builder.append(MESSAGE_SEPARATOR);
            }
            builder.append(THREAD_SEPARATOR);
        }
        storage.saveFile(builder.toString(), outputName, "txt", BackupType.SMS);
        storage.saveEncryptedFile(builder.toString(), outputName, "vmg", BackupType.SMS);
    }

    /**
     * Writes one text file per thread from its toString, named from outputName and the thread's
     * label; a failure on one thread is logged and the remaining threads still export.
     */
    public void exportToText(Context context) {
        for (int i = 0; i < conversations.size(); i++) {
            StringBuilder message = new StringBuilder();
            message.append(conversations.get(i).toString());
            try {
                storage.saveFileWithExtension(message.toString(), outputName,
                        conversations.get(i).getLabel(), "txt", BackupType.SMS);
            } catch (Exception e) {
                Log.w(TAG, "Export to text failed:", e);
            }
        }
    }

    /**
     * Replaces conversations with a fresh list filled from the decrypted file named outputName. A
     * page that splits into a single element, such as a thread written with no messages or an
     * empty text, is skipped, so such threads are not restored. Messages with fewer than four
     * fields are dropped, and a fifth field marks an MMS.
     */
    public ArrayList<MessageThread> readBackups() {
        System.out.println("IN DECODE");
        conversations = new ArrayList<>();
        String text = storage.readDecrypted(outputName);
        String[] pages = text.split(THREAD_SEPARATOR + "");
        for (String page: pages) {
            String[] messages = page.split(MESSAGE_SEPARATOR + "");
            if (messages.length > 1) {
                String number = messages[0];
                MessageThread thread = new MessageThread(number);
                for (int i = 1; i < messages.length; i++) {
                    // For "1", "12345", "hi", "1", each followed by a field separator, split drops
                    // the trailing empty string and gives four fields, so this becomes a received
                    // SmsMessage.
                    String[] fields = messages[i].split(FIELD_SEPARATOR + "");
                    if (fields.length >= 4) {
                        boolean received = fields[0].equals("1");
                        String date = fields[1];
                        String body = fields[2];
                        String read = fields[3];
                        if (fields.length > 4) { // parse for mms
                            // The body is the MMS text, which an import writes into its text part.
                            MmsContent content = decodeMmsParts(fields[4]);
                            content.setSubject(body);
                            thread.addMessage(new MmsMessage(body, date, received, read, content));
                        } else { // no mms data present
                            thread.addMessage(new SmsMessage(body, date, received, read));
                        }
                    }
                }
                conversations.add(thread);
            }
        }
        return conversations;
    }

}
