/*
 * Collects an MMS subject, defaulting to an empty string, and an ordered list of parts, each
 * holding a content type, a file name and raw bytes. addPart builds parts through the MmsPart
 * setters, which fill in defaults for missing values.
 */
package com.example.contactmanager;

import java.util.ArrayList;
import java.util.List;

public class MmsContent {

    private String subject = "";
    private List<MmsPart> parts = new ArrayList<>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void addPart(String type, String name, byte[] data) {
        parts.add(new MmsPart(type, name, data));
    }

    public List<MmsPart> getParts() {
        // Returns the live list, so changes made by callers alter this content.
        return parts;
    }

    protected class MmsPart {

        private String contentType;
        private String fileName;
        private byte[] data;

        MmsPart(String type, String fileName, byte[] data) {
            setContentType(type);
            setFileName(fileName);
            setData(data);
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;

            // A null or empty type falls back to image/jpeg. Likewise, setFileName substitutes the
            // current time in milliseconds plus .jpg, so addPart(null, "", data) yields an
            // image/jpeg part named like 1234.jpg.
            if (contentType == null || contentType.isEmpty()) {
                this.contentType = "image/jpeg";
            }
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;

            if (fileName == null || fileName.isEmpty()) {
                this.fileName = System.currentTimeMillis() + ".jpg";
            }
        }

        public byte[] getData() {
            return data;
        }
    }
}
