/*
 * Wraps a backup file or directory, keeping its display name, absolute path, kind code and
 * modification time as read at construction, so lists of them sort newest first. compareTo
 * delegates to compareByModifiedDesc, and delete() removes the underlying file or directory.
 */
package com.example.contactmanager;

import java.io.File;
import java.io.Serializable;

public class ExportFile implements Serializable, Comparable{

    private String name,path;
    private int kind;

    private long lastModified;
    private File file;

    public ExportFile(File file, int kind) {
        this.name = file.getName();
        this.kind = kind;
        this.path = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.file = file;
    }

    public ExportFile(String alteredName, File file, int kind){
        this.name = alteredName;
        this.kind = kind;
        this.path = file.getAbsolutePath();
        this.lastModified = file.lastModified();
        this.file = file;
    }

    /**
     * The kind of a contact backup: 1 text, 2 sheet, 3 .vcn, 4 a directory (Windows contacts),
     * 0 for a file that is none of these.
     */
    public static int kindOf(File file) {
        // Extension checks come before the directory check, so a directory whose name ends in .txt
        // counts as kind 1, not 4.
        if (file.toString().endsWith(".txt")) return 1; // 1 - TEXT
        if (file.toString().endsWith(".xml")) return 2; // 2 - EXCEL
        if (file.toString().endsWith(".vcn")) return 3;
        if (file.isDirectory()) return 4;
        return 0;
    }

    public int compareByModifiedDesc( ExportFile file ) {
        if ( name == null )
            throw new IllegalArgumentException();

        // Compares the other file's time against this one's to reverse the order. With this at 100
        // and the other at 200 the result is positive, so the newer file sorts first.
        return Long.valueOf(file.lastModified).compareTo(lastModified);
    }

    public void delete(){
        File f = this.file;

        if (f.isDirectory()) {
            File[] ch = f.listFiles();
            for (File child : ch) {
                child.delete();
            }
            f.delete();
        }

        else {
            f.delete();
        }
    }

    public String getName(){
        return this.name;
    }
    public String getPath(){
        return this.path;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByModifiedDesc((ExportFile)o);
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getKind() {
        return kind;
    }

}
