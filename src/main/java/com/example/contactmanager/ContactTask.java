/*
 * Base for contact jobs that work either on an in-memory list of contacts or on a stream, with
 * run() choosing processList() or processStream() by listMode. Every constructor builds a
 * ContactStore from the context, and the storeEntry helpers use it to save output as contact
 * backups. startSync hands the current contacts and this task to ContactImportTask.
 */
package com.example.contactmanager;

import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;
import java.util.Scanner;

public abstract class ContactTask implements Runnable {

    /**
     * Only the list constructor sets this to true. The boolean constructor takes it as given, and
     * the file and scanner constructors leave it false, so run() goes to processStream().
     */
    protected boolean listMode = false;
    protected ArrayList<Contact> contacts = new ArrayList<Contact>();
    protected Scanner scanner;
    protected ContentResolver resolver;
    protected Context context;
    protected String fileName;

    protected ContactStore store;

    public ContactTask(String fileName, ContentResolver resolver, Context context){
        this.fileName = fileName;
        this.resolver = resolver;
        this.context = context;
        this.store = new ContactStore(context);
    }

    public ContactTask(ArrayList<Contact> contacts, String fileName, Context context){
        this.listMode = true;
        this.contacts = contacts;
        this.fileName = fileName;
        this.context = context;
        this.store = new ContactStore(context);
    }

    public ContactTask(Scanner scanner, ContentResolver resolver, Context context){
        this.scanner = scanner;
        this.resolver = resolver;
        this.context = context;
        this.store = new ContactStore(context);
    }

    public ContactTask(boolean listMode, ContentResolver resolver, Context context){
        this.listMode = listMode;
        this.resolver = resolver;
        this.context = context;
        this.store = new ContactStore(context);
    }


    public abstract void processList();
    public abstract void processStream();

    protected void storeEntry(String output, String fileName, String extension){
        try {
            // Any exception from saving is printed to standard error and swallowed, so callers get
            // no signal that the file was not written.
            store.saveFile(output, fileName, extension, BackupType.CONTACT);

        } catch (Exception e) {
            System.err.println(e);
        }
    }

    protected void storeEntryWithLabel(String output, String dirName, String fileName, String extension){
        try {
            store.saveFileWithExtension(output, dirName, fileName, extension, BackupType.CONTACT);
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * The context must implement ContactComparisonListener, or the cast throws ClassCastException;
     * both lists are passed on unchanged.
     */
    public void mergeContacts(ArrayList<Contact> oldContacts, ArrayList<Contact> newContacts){
        ((ContactComparisonListener)context).onComparisonComplete(oldContacts, newContacts);
    }

    protected void startSync(){
        new ContactImportTask(context, resolver, contacts, this).execute();
    }

    @Override
    public void run() {
        if(listMode){
            processList();
        }else{
            processStream();
        }
    }
}
