/*
 * Converts a list of contacts to an Excel XML spreadsheet and reads such a spreadsheet back into
 * contacts. processList builds the whole workbook as one string: fixed header blocks, a header row
 * of 13 column titles, then one row per contact. Each row writes only the non-empty cells, and a
 * cell that follows a skipped column carries ss:Index. Fields with several values share one cell,
 * joined by "&#10;", and typed values are written as "(TYPE)value". processStream scans the
 * inherited scanner to the "Display Name" header row, then walks each row line by line, tracking
 * the column number to fill Contact fields. It then replaces contacts and calls startSync. The
 * helpers below are shared by the writing and reading paths.
 */
package com.example.contactmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * Parser specifically designed to parse Excel XML specifications
 */
public class ExcelParser extends ContactTask {
	/**
	 * Tag used by the Log.d call that reports how many contacts processStream parsed.
	 */
	private static String TAG = "ExcelParser";
	
	/**
	 * Writing-side constructor; processList is the method that works on the contacts and file
	 * location passed here.
	 */
	public ExcelParser(ArrayList<Contact> contacts, String fileLoc, Context context)
	{
		super(contacts, fileLoc, context);
		System.out.println("ENCODING: ExcelParser");
	}
	
	/**
	 * Reading-side constructor; processStream pulls its lines through the inherited scanner.
	 */
	public ExcelParser(Scanner sc, ContentResolver cr, Context c)
	{
		super(sc, cr, c);
		System.out.println("DECODING: ExcelParser");
	}
	
	/**
	 * This method takes a row string from scanner and gets the column index
	 * @param row row string from scanner
	 * @param prevIndex index of previous column in this row
	 */
	private static int parseColumnIndex(String row, int prevIndex)
	{
		// The writer puts ss:Index in double quotes and every other attribute in single quotes, so
		// the first double-quoted value on the line is the index. For example, <Cell ss:Index="5">
		// gives 5. A plain <Cell> is one column past the previous one, so after column 2 it is
		// column 3.
		if(row.contains("ss:Index"))
		{
			int a = row.indexOf('\"');
			return Integer.parseInt(row.substring(a+1, row.indexOf('\"', a+1)));
		}
		else
			return prevIndex+1;
	}
	
	/**
	 * This method splits the data block ((TYPE) data) into the data and type
	 * @param xml typed data block
	 */
	private static String[] splitTypedValue(String xml)
	{
		// Expects "(" at position 0. For "(HOME) 555" p is 5, type is "HOME" and value is "555".
		// The value comes first and the type second, an order every caller depends on. A piece
		// with no ")" makes substring(1, -1) throw StringIndexOutOfBoundsException.
		int p = xml.indexOf(')');
		String type = xml.substring(1, p);
		String value = xml.substring(p+1).trim();
		return new String[] {value, type};
	}
	
	/**
	 * Escapes the characters that would end a cell's text, split it or start an entity: "&", "<"
	 * and ">". readCellValue turns them back.
	 */
	private static String xml(String value)
	{
		// "&" is replaced first so the "&" inside the new "&lt;" and "&gt;" is not escaped again.
		// For example, "a<b&c" becomes "a&lt;b&amp;c". Keeping "<" and ">" out of the text is what
		// lets readCellValue find the value between the tags.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * This method takes a xml row string from scanner and gets the cell value
	 * @param xml row string from scanner
	 */
	private static String readCellValue(String xml)
	{
		// Debug output of every raw cell line passed in.
		System.out.println("getXMLValue(" + xml + ") {" + " ... }");
		String value = null;
		
		String[] parse;
		// Returns null until the text holds the closing </Cell>. processStream reads that null as
		// a cell that goes on to the next line and keeps appending lines.
		if(xml.contains("</Cell>"))
		{
			// For <Cell><Data ss:Type='String'>John</Data></Cell> the pieces are "<Cell", "<Data
			// ss:Type='String'", "John</Data" and "</Cell". parse[2] cut at the first "<" is
			// "John". An ss:Index attribute stays inside the first piece, so the value is still
			// parse[2].
			parse = xml.split(">");
			value = parse[2].substring(0, parse[2].indexOf('<'));
			// Decoding runs in the reverse order of xml(), with "&amp;" last, so "&amp;lt;" turns
			// back into "&lt;" and not "<". "&#10;" is not decoded and stays as literal text,
			// which is what the column cases split on.
			value = value.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		}
		
		return value;
	}
	

	@Override
	public void processList() {
		// The whole workbook is held in this builder and written only once, at the end.
		StringBuilder sb = new StringBuilder();
		
		// File Header
		sb.append("<?xml version='1.0'?>\n");
		// This processing instruction marks the file as an Excel spreadsheet for programs that
		// open it.
		sb.append("<?mso-application progid='Excel.Sheet'?>\n");
		
		sb.append("<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'\n");
		sb.append("xmlns:o='urn:schemas-microsoft-com:office:office'\n");
		sb.append("xmlns:x='urn:schemas-microsoft-com:office:excel'\n");
		sb.append("xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'\n");
		sb.append("xmlns:html='http://www.w3.org/TR/REC-html40'>\n");
		
		// Document Properties
		sb.append("<DocumentProperties xmlns='urn:schemas-microsoft-com:office:office'>\n");
		// Fixed document properties; nothing here depends on the contacts being written.
		sb.append("<Author>Alex Example</Author>\n");
		sb.append("<LastAuthor>Alex Example</LastAuthor>\n");
		sb.append("<Created>2013-01-14T15:39:53Z</Created>\n");
		sb.append("<LastSaved>2013-01-14T15:40:34Z</LastSaved>\n");
		sb.append("<Version>12.00</Version>\n");
		sb.append("</DocumentProperties>\n");
		
		sb.append("<ExcelWorkbook xmlns='urn:schemas-microsoft-com:office:excel'>\n");
		// Fixed window size and position values for the workbook view.
		sb.append("<WindowHeight>8445</WindowHeight>\n");
		sb.append("<WindowWidth>19095</WindowWidth>\n");
		sb.append("<WindowTopX>120</WindowTopX>\n");
		sb.append("<WindowTopY>135</WindowTopY>\n");
		sb.append("<ProtectStructure>False</ProtectStructure>\n");
		sb.append("<ProtectWindows>False</ProtectWindows>\n");
		sb.append("</ExcelWorkbook>\n");
		
		// Text formatting information
		sb.append("<Styles>\n");
        // Only one style, "Default", is defined. No cell below names an ss:StyleID, so every cell
        // uses it.
        sb.append("<Style ss:ID='Default' ss:Name='Normal'>\n");
        sb.append("<Alignment ss:Vertical='Bottom'/>\n");
        sb.append("<Borders/>\n");
        sb.append("<Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000'/>\n");
        sb.append("<Interior/>\n");
        sb.append("<NumberFormat/>\n");
        sb.append("<Protection/>\n");
        sb.append("</Style>\n");
        sb.append("</Styles>\n");
		
		// Data ranges
        sb.append("<Worksheet ss:Name='Sheet1'>\n");
        // 13 columns matches the 13 header titles. The row count adds 1 for the header, so 3
        // contacts give ss:ExpandedRowCount='4'.
        sb.append("<Table ss:ExpandedColumnCount='13' ss:ExpandedRowCount='"+(contacts.size()+1)+"' x:FullColumns='1'\n");
        sb.append("x:FullRows='1' ss:DefaultRowHeight='15'>\n");
        
        // Header Row
        sb.append("<Row ss:AutoFitHeight='0'>\n");
        // The order of these titles fixes the column numbers 1 to 13. The ss:Index values below
        // and the switch in processStream both depend on that order.
        sb.append("<Cell><Data ss:Type='String'>Display Name</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>First Name</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Middle Name</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Last Name</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Phone Number(s)</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Address</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Email(s)</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Website(s)</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Instant Messenger(s)</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Job</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Event(s)</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Group</Data></Cell>\n");
        sb.append("<Cell><Data ss:Type='String'>Notes</Data></Cell>\n");
        sb.append("</Row>\n");
        
		// Iterate through contacts by index
        for(int i = 0; i < contacts.size(); i++)
        {
        	// true when the next written cell must carry an explicit ss:Index
        	boolean space = true;
        	// The display name is written unconditionally as column 1, so a data row never starts
        	// with an indexed cell. xml() calls replace on it, so a null display name throws
        	// NullPointerException.
        	sb.append("<Row ss:AutoFitHeight='0'>\n");	// begin row
        	
        	// Name Info Columns (1-4)
        	sb.append("<Cell><Data ss:Type='String'>"+xml(contacts.get(i).getDisplayName())+"</Data></Cell>\n");	// display name
        	// A first name directly follows column 1 and needs no index. When it is absent, space
        	// stays true from its initial value.
        	if(contacts.get(i).getFirstName() != null) {
        		sb.append("<Cell><Data ss:Type='String'>"+xml(contacts.get(i).getFirstName())+"</Data></Cell>\n");	// first name
        		space = false;
        	}
        	// Middle name is column 3. When the first name was skipped, the cell must state
        	// ss:Index="3". A missing middle name sets space so the next written cell is indexed.
        	if(contacts.get(i).getMiddleName() != null && space) {
        		sb.append("<Cell ss:Index=\"3\"><Data ss:Type='String'>"+xml(contacts.get(i).getMiddleName())+"</Data></Cell>\n");	// middle name
        		space = false;
        	}
        	else if(contacts.get(i).getMiddleName() != null)
        		sb.append("<Cell><Data ss:Type='String'>"+xml(contacts.get(i).getMiddleName())+"</Data></Cell>\n");
        	else
        		space = true;
        	// Last name is column 4. For example, first name "Ann", no middle name and last name
        	// "Lee" means the middle branch sets space, so "Lee" is written with ss:Index="4".
        	if(contacts.get(i).getLastName() != null && space) {
        		sb.append("<Cell ss:Index=\"4\"><Data ss:Type='String'>"+xml(contacts.get(i).getLastName())+"</Data></Cell>\n");	// last name
        		space = false;
        	}
        	else if(contacts.get(i).getLastName() != null)
        		sb.append("<Cell><Data ss:Type='String'>"+xml(contacts.get(i).getLastName())+"</Data></Cell>\n");
        	else
        		space = true;
        	// End name info columns (1-4)
        	
        	// Start phone numbers
        	if(contacts.get(i).getPhoneNumbers().size() != 0)
        	{
        		// If more than 1, separate by line feed
        		boolean multi = false;
        		// Several numbers share one cell. It is opened here, filled in the loop and closed
        		// after the loop. A single number is written as a complete cell inside the loop.
        		if(contacts.get(i).getPhoneNumbers().size() > 1)
        		{
        			multi = true;
        			if(space) {
        				// Column 5, written as the column after last name (4+1).
        				sb.append("<Cell ss:Index=\"" + (4+1) + "\"><Data ss:Type='String'>");
        				space = false;
        			}
        			else	// index already taken
        				sb.append("<Cell><Data ss:Type='String'>");
        		}
        		for(int j = 0; j < contacts.get(i).getPhoneNumbers().size(); j++)
        		{
        			if(!multi)	// single phone number
        			{
        				if(space){
        					sb.append("<Cell ss:Index=\"" + (4+1) + "\"><Data ss:Type='String'>" + xml(contacts.get(i).getPhoneNumbers().get(j).toString()) + "</Data></Cell>\n");
        					space = false;
        				}
        				else
        					sb.append("<Cell><Data ss:Type='String'>" + xml(contacts.get(i).getPhoneNumbers().get(j).toString()) + "</Data></Cell>\n");
        			}
        			else 	// multiple numbers
        			{
        				// The "&#10;" separator is appended outside xml(), so it stays a line-feed
        				// entity and is not escaped. The reader splits on the same text and passes
        				// each piece to splitTypedValue, which expects the "(TYPE)value" form.
        				sb.append(xml(contacts.get(i).getPhoneNumbers().get(j).toString()));
        				if(j < (contacts.get(i).getPhoneNumbers().size()-1))	// if not last number
        					sb.append("&#10;");
        			}
        		}	// end for
	        	// Closes the shared cell opened before the loop; a single number already closed
	        	// its own cell.
	        	if(multi)
	        		sb.append("</Data></Cell>\n");
        	}
        	else
        		space = true;
        	// end phone numbers
	        
        	// Start addresses
        	if(contacts.get(i).getAddressCount() > 0)
        	{
        		// Column is guaranteed to be written
        		if(space)
        		{
        			// All addresses of a contact go into one column-6 cell, whatever their count,
        			// so no multi flag is needed. space is not cleared here, so a following email
        			// cell also gets an explicit index, which still names its correct column.
        			sb.append("<Cell ss:Index=\"" + (5+1) + "\"><Data ss:Type='String'>");	// start address column
        		}
        		else
        			sb.append("<Cell><Data ss:Type='String'>");
        		for(int j = 0; j < contacts.get(i).getAddressCount(); j++)
        		{
        			// Each address starts with its type in parentheses. The reader recognises a
        			// new address by the "(" at the start of a piece.
        			sb.append("(" + xml(contacts.get(i).getAddresses().get(j).getAddressType()) + ")");
        			// Labelled lines are written in the fixed order STREET, CITY, ZIPCODE, STATE,
        			// COUNTRY. processStream checks for them in this same order.
        			if(contacts.get(i).getAddresses().get(j).hasStreet())
        				sb.append("&#10;STREET: " + xml(contacts.get(i).getAddresses().get(j).getStreet()));
        			if(contacts.get(i).getAddresses().get(j).hasCity())
        				sb.append("&#10;CITY: " + xml(contacts.get(i).getAddresses().get(j).getCity()));
        			if(contacts.get(i).getAddresses().get(j).hasZip())
        				sb.append("&#10;ZIPCODE: " + xml(contacts.get(i).getAddresses().get(j).getZip()));
        			if(contacts.get(i).getAddresses().get(j).hasState())
        				sb.append("&#10;STATE: " + xml(contacts.get(i).getAddresses().get(j).getState()));
        			if(contacts.get(i).getAddresses().get(j).hasCountry())
        				sb.append("&#10;COUNTRY: " + xml(contacts.get(i).getAddresses().get(j).getCountry()));
        			// The separator between addresses makes the next "(type)" start a new piece.
        			// For example: "(HOME)&#10;STREET: 1 Main&#10;(WORK)&#10;CITY: Town".
        			if(j < contacts.get(i).getAddressCount()-1)
        				sb.append("&#10;");
        		}
        		sb.append("</Data></Cell>\n");
        	}
        	else
        		space = true;	// no address means index 6 is available
        	// End addresses
        	
        	// Start emails
        	if(contacts.get(i).getEmails().size() != 0)
        	{
        		boolean multi = false;
        		// Same layout as phone numbers, in column 7 (6+1): one shared cell for several
        		// emails, or a complete cell for one.
        		if(contacts.get(i).getEmails().size() > 1)
        		{
        			multi = true;
        			if(space) {
        				sb.append("<Cell ss:Index=\"" + (6+1) + "\"><Data ss:Type='String'>");
        				space = false;
        			}
        			else	// already indexed
        				sb.append("<Cell><Data ss:Type='String'>");
        		}
        		for(int a = 0; a < contacts.get(i).getEmails().size(); a++)
        		{
        			if(!multi)	// single email
        			{
        				if(space) {
        					sb.append("<Cell ss:Index=\"" + (6+1) + "\"><Data ss:Type='String'>" + xml(contacts.get(i).getEmails().get(a).toString()) + "</Data></Cell>\n");
        					space = false;
        				}
        				else
        					sb.append("<Cell><Data ss:Type='String'>" + xml(contacts.get(i).getEmails().get(a).toString()) + "</Data></Cell>\n");
        			}
        			else 	// multiple emails
        			{
        				sb.append(xml(contacts.get(i).getEmails().get(a).toString()));
        				if(a < (contacts.get(i).getEmails().size()-1))	// if not last entry
        					sb.append("&#10;");
        			}
        		}
	        	if(multi)
	        		sb.append("</Data></Cell>\n");
        	}
        	else
        		space = true;
        	// end emails
        	
        	// Start websites
        	if(contacts.get(i).getWebsites().size() != 0)
        	{
        		boolean multi = false;
        		// Websites go in column 8 (7+1) as plain strings with no "(TYPE)" prefix. The
        		// reader adds each piece as it is.
        		if(contacts.get(i).getWebsites().size() > 1)
        		{
        			multi = true;
        			if(space) {
        				sb.append("<Cell ss:Index=\"" + (7+1) + "\"><Data ss:Type='String'>");
        				space = false;
        			}
        			else
        				sb.append("<Cell><Data ss:Type='String'>");
        		}
        		for(int b = 0; b < contacts.get(i).getWebsites().size(); b++)
        		{
        			if(!multi)	// single site
        			{
        				if(space){
        					sb.append("<Cell ss:Index=\"" + (7+1) + "\"><Data ss:Type='String'>" + xml(contacts.get(i).getWebsites().get(b)) + "</Data></Cell>\n");
        					space = false;
        				}
        				else
        					sb.append("<Cell><Data ss:Type='String'>" + xml(contacts.get(i).getWebsites().get(b)) + "</Data></Cell>\n");
        			}
        			else 	// multiple site
        			{
        				sb.append(xml(contacts.get(i).getWebsites().get(b)));
        				if(b < (contacts.get(i).getWebsites().size()-1))	// if not last entry
        					sb.append("&#10;");
        			}
        		}	// end for
	        	if(multi)
	        		sb.append("</Data></Cell>\n");
        	}
        	else
        		space = true;
        	// end websites
        	
        	// Start instant messengers
        	if(contacts.get(i).getInstantMessengers().size() != 0)
        	{
        		boolean multi = false;
        		// Instant messengers go in column 9 (8+1), laid out like phone numbers.
        		if(contacts.get(i).getInstantMessengers().size() > 1)
        		{
        			multi = true;
        			if(space) {
        				sb.append("<Cell ss:Index=\"" + (8+1) + "\"><Data ss:Type='String'>");
        				space = false;
        			}
        			else
        				sb.append("<Cell><Data ss:Type='String'>");
        		}
        		for(int b = 0; b < contacts.get(i).getInstantMessengers().size(); b++)
        		{
        			if(!multi)	// single instant messenger
        			{
        				if(space){
        					sb.append("<Cell ss:Index=\"" + (8+1) + "\"><Data ss:Type='String'>" + xml(contacts.get(i).getInstantMessengers().get(b).toString()) + "</Data></Cell>\n");
        					space = false;
        				}
        				else
        					sb.append("<Cell><Data ss:Type='String'>" + xml(contacts.get(i).getInstantMessengers().get(b).toString()) + "</Data></Cell>\n");
        			}
        			else 	// multiple instant messengers
        			{
        				sb.append(xml(contacts.get(i).getInstantMessengers().get(b).toString()));
        				if(b < (contacts.get(i).getInstantMessengers().size()-1))	// if not last entry
        					sb.append("&#10;");
        			}
        		}	// end for
	        	if(multi)
	        		sb.append("</Data></Cell>\n");
        	}
        	else
        		space = true;
        	// end instant messengers
        	
        	// Start job info
        	if(!contacts.get(i).getJobTitle().equals(""))
        	{
        		// With both present the cell is "(JOB TITLE)x&#10;(COMPANY)y". The reader removes
        		// each prefix by its length, 11 and 9 characters.
        		if(!contacts.get(i).getCompany().equals(""))
        		{
        			if(space)
        			{
        				sb.append("<Cell ss:Index=\"" + (9+1) + "\"><Data ss:Type='String'>(JOB TITLE)" + xml(contacts.get(i).getJobTitle()) + 
        						"&#10;(COMPANY)" + xml(contacts.get(i).getCompany()) + "</Data></Cell>\n");	// account for index
        				space = false;
        			}
        			else	// index already taken
        				sb.append("<Cell><Data ss:Type='String'>(JOB TITLE)" + xml(contacts.get(i).getJobTitle()) + 
        						"&#10;(COMPANY)" + xml(contacts.get(i).getCompany()) + "</Data></Cell>\n");
        		}
        		else	// only job title exists
        		{
        			// Only a job title: the cell holds just "(JOB TITLE)x".
        			if(space)
        			{
        				sb.append("<Cell ss:Index=\"" + (9+1) + "\"><Data ss:Type='String'>(JOB TITLE)" + xml(contacts.get(i).getJobTitle()) + "</Data></Cell>\n");
        				space = false;
        			}
        			else
        				sb.append("<Cell><Data ss:Type='String'>(JOB TITLE)" + xml(contacts.get(i).getJobTitle()) + "</Data></Cell>\n");
        		}
        	}
        	else if(!contacts.get(i).getCompany().equals(""))	// only company exists
        	{	
        		// Only a company: the cell holds just "(COMPANY)y". When the reader sees a single
        		// piece without "(JOB TITLE)", it treats it as the company.
        		if(space)
        		{
        			sb.append("<Cell ss:Index=\"" + (9+1) + "\"><Data ss:Type='String'>(COMPANY)" +
        		        xml(contacts.get(i).getCompany()) + "</Data></Cell>\n");
        			space = false;
        		}
        		else
        			sb.append("<Cell><Data ss:Type='String'>(COMPANY)" + xml(contacts.get(i).getCompany()) + "</Data></Cell>\n");
        	}
        	else
        		space = true;	// neither exist
    		// End job info
        	
    		// Start events
        	if(contacts.get(i).getEvents().size() != 0)
        	{
        		boolean multi = false;
        		// Events go in column 11 (10+1), laid out like phone numbers.
        		if(contacts.get(i).getEvents().size() > 1)
        		{
        			multi = true;
        			if(space) {
        				sb.append("<Cell ss:Index=\"" + (10+1) + "\"><Data ss:Type='String'>");
        				space = false;
        			}
        			else
        				sb.append("<Cell><Data ss:Type='String'>");
        		}
        		for(int b = 0; b < contacts.get(i).getEvents().size(); b++)
        		{
        			if(!multi)	// single event
        			{
        				if(space){
        					sb.append("<Cell ss:Index=\"" + (10+1) + "\"><Data ss:Type='String'>" + xml(contacts.get(i).getEvents().get(b).toString()) + "</Data></Cell>\n");
        					space = false;
        				}
        				else
        					sb.append("<Cell><Data ss:Type='String'>" + xml(contacts.get(i).getEvents().get(b).toString()) + "</Data></Cell>\n");
        			}
        			else 	// multiple events
        			{
        				sb.append(xml(contacts.get(i).getEvents().get(b).toString()));
        				if(b < (contacts.get(i).getEvents().size()-1))	// if not last entry
        					sb.append("&#10;");
        			}
        		}	// end for
	        	if(multi)
	        		sb.append("</Data></Cell>\n");
        	}
        	else
        		space = true;
        	// end events
        	
        	// Start group
        	if(contacts.get(i).getGroup() != null)
        	{
        		// Column 12 (11+1).
        		if(space) {
    				sb.append("<Cell ss:Index=\"" + (11+1) + "\"><Data ss:Type='String'>" + xml(contacts.get(i).getGroup()) + "</Data></Cell>\n");
    				space = false;
    			}
    			else	// already indexed
    				sb.append("<Cell><Data ss:Type='String'>" + xml(contacts.get(i).getGroup()) + "</Data></Cell>\n");
        	}
        	else
        		space = true;	// index available
        	// End group
        	
        	// Start notes
        	if(contacts.get(i).getNotes() != null)
        	{
        		// Notes is column 13, the last one, so no later cell reads space and it is left
        		// unchanged here.
        		if(space)
        			sb.append("<Cell ss:Index=\"" + (12+1) + "\"><Data ss:Type='String'>" + xml(contacts.get(i).getNotes()) + "</Data></Cell>\n");
        		else
        			sb.append("<Cell><Data ss:Type='String'>" + xml(contacts.get(i).getNotes()) + "</Data></Cell>\n");
        	}
        	// End notes
        	
        	sb.append("</Row>\n");	// end row
        }	// end for by contact
        
        // Ends the table after the last contact row. The worksheet options that follow are fixed
        // and do not depend on the contacts.
        sb.append("</Table>\n");
        
        // Excel information leftovers, included for compliance
        sb.append("<WorksheetOptions xmlns='urn:schemas-microsoft-com:office:excel'>\n");
        // Fixed page margins used when the sheet is printed.
        sb.append("<PageSetup>\n");
        sb.append("<Header x:Margin='0.3'/>\n");
        sb.append("<Footer x:Margin='0.3'/>\n");
        sb.append("<PageMargins x:Bottom='0.75' x:Left='0.7' x:Right='0.7' x:Top='0.75'/>\n");
        sb.append("</PageSetup>\n");
        sb.append("<Unsynced/>\n");
        sb.append("<Selected/>\n");
        sb.append("<ProtectObjects>False</ProtectObjects>\n");
        sb.append("<ProtectScenarios>False</ProtectScenarios>\n");
        sb.append("</WorksheetOptions>\n");
        
        // Workbook Ending Tag
        sb.append("</Worksheet>\n");
        // The root element is closed without a trailing newline.
        sb.append("</Workbook>");
        
        // The whole document is built in memory first and stored once, under fileName with the "xml"
        // extension.
        storeEntry(sb.toString(), fileName, "xml");
	}	// end ProcessList

	@Override
	public void processStream() {
		// Holds the current raw line, or the text it yielded.
		String temp;
		ArrayList<Contact> al = new ArrayList<Contact>();
		
		// Scans forward until a "<Row" line whose next line's cell text is "Display Name". Rows
		// with any other first cell are skipped. Running out of lines first makes nextLine throw
		// NoSuchElementException.
		boolean start = true;
		while(start)
		{
			// Find <Row> for Format Description
			temp = scanner.nextLine();
			if(temp.contains("<Row"))
			{
				// The first cell is on the line right after "<Row", matching the one-cell-per-line
				// layout processList writes.
				temp = scanner.nextLine();
				temp = readCellValue(temp);
				// The other 12 header cells are skipped by count, 13 columns minus Display Name.
				// The header's "</Row>" line is then read by the loop below and ignored, since it
				// has no "<Row".
				if(temp.equals("Display Name"))
				{
					// Skip the remaining header cells
					for(int k = 0; k < 12; k++)
						scanner.nextLine();
					start = false;
				}
			}
		}
		
		// Verification complete, time for parsing actual content
		String cellVal = "";
		// Each pass reads one line. Lines that do not start a row, such as "</Row>", "</Table>"
		// and the worksheet options, fall through and produce no contact.
		while(scanner.hasNextLine())
		{
			// Variables
			temp = scanner.nextLine();
			// Fresh values for each row. Name parts, notes, job, company and group stay null when
			// their cell is absent; the lists stay empty.
			String displayName = "";
			String fname = null;
			String mname = null;
			String lname = null;
			ArrayList<PhoneNumber> pn = new ArrayList<PhoneNumber>();
			ArrayList<LabeledEntry> e = new ArrayList<LabeledEntry>();
			ArrayList<InstantMessage> im = new ArrayList<InstantMessage>();
			ArrayList<ContactEvent> ev = new ArrayList<ContactEvent>();
			ArrayList<String> web = new ArrayList<String>();
			ArrayList<ContactAddress> add = new ArrayList<ContactAddress>();
			String note = null;
			String job = null;
			String company = null;
			String group = null;
						
			// Parse Row-by-Row for contacts
			if(temp.contains("<Row"))
			{
				// Starts at 1 because the display name cell is read unconditionally, before the
				// column loop.
				int columnIndex = 1;
				// Contact display name
				cellVal = scanner.nextLine();
				cellVal = readCellValue(cellVal);
				displayName = cellVal;
				
				// Iterate through properties
				temp = scanner.nextLine();
				// Each iteration handles one cell, until the row's closing tag.
				while(!temp.contains("</Row"))
				{
					// A cell without ss:Index is one column past the previous one. A cell with
					// ss:Index jumps to the column it states, which skips the empty ones.
					columnIndex = parseColumnIndex(temp, columnIndex);
					
					// A value containing real newlines spans several lines. The loop below appends
					// lines, each with "\n", until readCellValue finds "</Cell>".
					cellVal = readCellValue(temp);
			
					// Multi-line
					while(cellVal == null)
					{
						temp += "\n" + scanner.nextLine();
						cellVal = readCellValue(temp);
					}
					// Real line breaks become spaces. The "&#10;" separators survive as text
					// because readCellValue does not decode them.
					cellVal = cellVal.replaceAll("\n", " ");
					
					// Apply value to proper column
					// Column Index
					switch(columnIndex)
					{
					// Column 1 is already taken by the display name read above, so nothing is
					// stored here.
					case	1:	// display name
									break;
					case	2:	// first name
									fname = cellVal; break;
					case	3:	// middle name
									mname = cellVal; break;
					case	4:	// last name
									lname = cellVal; break;
					// splitTypedValue returns {value, type}, and PhoneNumber takes the value
					// first. For example, "(HOME) 555&#10;(WORK) 777" gives two numbers.
					case	5:	// phone numbers
									// split if necessary
									if(cellVal.contains("&#10;"))
									{
										String[] ppn = cellVal.split("&#10;");
										for(int i = 0; i < ppn.length; i++)
										{
											String[] spp = splitTypedValue(ppn[i]);
											pn.add(new PhoneNumber(spp[0], spp[1]));
										}
									}
									else
									{
										String[] spp = splitTypedValue(cellVal);
										pn.add(new PhoneNumber(spp[0], spp[1]));
									}
									break;
					// Address pieces are walked in the writer's order: "(TYPE)", then optional
					// STREET, CITY, ZIPCODE, STATE, COUNTRY. Each match moves i forward unless it
					// is already on the last piece.
					case	6:	// addresses
									// split if necessary
									System.out.println(cellVal);
									String[] ad = cellVal.split("&#10;");
									for(int i = 0; i < ad.length; i++)
									{
										int b;
										// Records where this address began, so the step back below
										// only happens when i actually moved.
										int first = i;
										String addType = "";
										String street = "";
										String city = "";
										String zip = "";
										String state = "";
										String country = "";
										if(ad[i].charAt(0) == '(')
										{
											b = ad[i].indexOf(')');
											addType = ad[i].substring(1, b);
											if(i+1 < ad.length)
												i++;
										}
										if(ad[i].contains("STREET:"))
										{
											b = ad[i].indexOf(':');
											// b+2 skips the colon and the space after it, so
											// "STREET: 1 Main" gives "1 Main".
											street = ad[i].substring(b+2);
											if(i+1 < ad.length)
												i++;
										}
										if(ad[i].contains("CITY:"))
										{
											b = ad[i].indexOf(':');
											city = ad[i].substring(b+2);
											if(i+1 < ad.length)
												i++;
										}
										if(ad[i].contains("ZIPCODE:"))
										{
											b = ad[i].indexOf(':');
											zip = ad[i].substring(b+2);
											if(i+1 < ad.length)
												i++;
										}
										if(ad[i].contains("STATE:"))
										{
											b = ad[i].indexOf(':');
											state = ad[i].substring(b+2);
											if(i+1 < ad.length)
												i++;
										}
										// No i++ after COUNTRY, so the for loop's own i++ moves to
										// the next address. For example, ["(HOME)","CITY:
										// Town","COUNTRY: X"] ends with i on 2, and the loop then
										// exits.
										if(ad[i].contains("COUNTRY:"))
										{
											b = ad[i].indexOf(':');
											country = ad[i].substring(b+2);
										}
										// Without a COUNTRY line, i may already stand on the next
										// address's "(TYPE)" line, which the for loop's i++ must
										// not skip.
										if(i > first && ad[i].charAt(0) == '(')
											i--;
										// Fields that were not found stay "", not null.
										add.add(new ContactAddress(addType, street, city, zip, state, country));
									}
									break;
					// Emails are parsed like phone numbers, with LabeledEntry taking the value
					// first.
					case	7:	// emails
									// split if necessary
									if(cellVal.contains("&#10;"))
									{
										String[] ppn = cellVal.split("&#10;");
										for(int i = 0; i < ppn.length; i++)
										{
											String[] spp = splitTypedValue(ppn[i]);
											e.add(new LabeledEntry(spp[0], spp[1]));
										}
									}
									else
									{
										String[] spp = splitTypedValue(cellVal);
										e.add(new LabeledEntry(spp[0], spp[1]));
									}
									break;
					// Website pieces are stored unchanged, with no type split.
					case	8:	// websites
									// split if necessary
									if(cellVal.contains("&#10;"))
									{
										String[] er = cellVal.split("&#10;");
										for(int i = 0; i < er.length; i++)
										{
											web.add(er[i]);
										}
									}
									else
										web.add(cellVal);
									break;
					// Instant messengers are parsed like phone numbers.
					case	9:	// instant messengers
									// split if necessary
									if(cellVal.contains("&#10;"))
									{
										String[] ppn = cellVal.split("&#10;");
										for(int i = 0; i < ppn.length; i++)
										{
											String[] spp = splitTypedValue(ppn[i]);
											im.add(new InstantMessage(spp[0], spp[1]));
										}
									}
									else
									{
										String[] spp = splitTypedValue(cellVal);
										im.add(new InstantMessage(spp[0], spp[1]));
									}
									break;
					// 11 and 9 are the lengths of "(JOB TITLE)" and "(COMPANY)", so the substring
					// is the text after the prefix.
					case	10:	// job title / company name
									// split into company, job title if necessary
									if(cellVal.contains("&#10;"))
									{
										String[] ppn = cellVal.split("&#10;");
										for(int i = 0; i < ppn.length; i++)
										{
											if(ppn[i].contains("(JOB TITLE)"))
												job = ppn[i].substring(11);
											else if(ppn[i].contains("(COMPANY)"))
												company = ppn[i].substring(9);
										}
									}
									else
									{
										// Categorize
										if(cellVal.contains("(JOB TITLE)"))
											job = cellVal.substring(11);
										else
											company = cellVal.substring(9);
									}
									break;
					// ContactEvent takes the type first, so the pair from splitTypedValue is
					// passed in reverse: spp[1], then spp[0].
					case	11:	// events
									// split if necessary
									if(cellVal.contains("&#10;"))
									{
										String[] ppn = cellVal.split("&#10;");
										for(int i = 0; i < ppn.length; i++)
										{
											String[] spp = splitTypedValue(ppn[i]);
											ev.add(new ContactEvent(spp[1], spp[0]));
										}
									}
									else
									{
										String[] spp = splitTypedValue(cellVal);
										ev.add(new ContactEvent(spp[1], spp[0]));
									}
									break;
					// Group and notes are single values kept as read, with line breaks already
					// turned into spaces.
					case	12:	// group
									group = cellVal;
									break;
					case	13:	// notes
									note = cellVal;
									break;
					}
					
					// Next cell line. When it holds "</Row" the loop ends and the contact is
					// built.
					temp = scanner.nextLine();
				}	// end data row
				
				// add to ArrayList
				al.add(new Contact(displayName, fname, mname, lname, pn, e, im, note, ev, web, company, job, group, add));
			}	// end row
		}	// end doc
		
		// Save Contact ArrayList
		contacts = al;
		// Reports the count after contacts has been replaced by the parsed list.
		Log.d(TAG, al.size() + " contacts parsed.");
		
		// Called only after contacts holds the newly parsed list.
		startSync();
		
		// The scanner is closed last, after parsing and startSync.
		scanner.close();
	}	// end processStream
}
