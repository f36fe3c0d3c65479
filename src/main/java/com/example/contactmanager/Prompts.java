/*
 * Holds the prompt and message texts for the export and import dialogs, plus a schema version
 * number, as public static fields that are not final and can be reassigned at runtime.
 */
package com.example.contactmanager;

public final class Prompts {
	public static short schemaVersion = 2;
	
	// Dialog Messages
	public static String exportContactsPrompt = "Which format would you like to export your contacts to?";
	public static String exportSmsPrompt = "Which format would you like to export your SMS conversations to?";
	public static String importPrompt = "What would you like to import?";
	public static String defaultTitle = "";
	public static String defaultSubtitle = "";
	public static String noContactsMessage = "There are no contacts to export.";
	public static String noSmsMessage = "There are no text messages to export.";
}
