/*
 * Converts contacts between the app's Contact objects and XML contact files that use the c:
 * namespace, in both directions. For export, the list constructor supplies the contacts, and
 * processList builds one XML document per contact with a StringBuilder and hands it to
 * storeEntryWithLabel. For import, the directory constructor records inputDir, and processStream
 * reads every file there. It pulls values out with regular expressions keyed on tag names,
 * rebuilds each Contact by pairing parallel lists by index, and then calls startSync once. Labels
 * are meant to round-trip: processList writes pairs such as Voice plus Business, and joinLabels
 * with mapLabel turns them back into WORK.
 */
package com.example.contactmanager;

import android.content.ContentResolver;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Export and import share only the inherited contacts list and the class-wide timestamp; inputDir
 * matters only on the import path.
 */
public class WindowsContactParser extends ContactTask {

	/**
	 * Set only by the import constructor; it stays empty on the export path, where processStream
	 * is not expected to run.
	 */
	private String inputDir = "";
	/**
	 * Computed once when the class is initialised, so every CreationDate and ModificationDate
	 * written during the process carries the same UTC instant, across all instances.
	 */
	final static String timestamp = currentTimestamp();

	public WindowsContactParser(String inputDir, ContentResolver contentResolver, Context context) {
		// Import setup: nothing is read here; processStream later lists and parses the files in
		// inputDir.
		super(false, contentResolver, context);
		this.inputDir = inputDir;
		System.out.println("DECODING: WindowsParser");
	}

	/**
	 * Export setup: the contacts to write come from the caller, and processList walks them.
	 */
	public WindowsContactParser(ArrayList<Contact> contacts, String targetDir, Context context) {
		super(contacts, targetDir, context);
		System.out.println("ENCODING: WindowsParser");
	}

	// Takes the first three numbers of the date and formats them as year-month-day.
	private static String toIsoDate(String date) {
		String retval = "";
		// Worked example: "12 3 45 6" gives "12-3-45T00:00:00Z". Numbers are copied in the order
		// found, without padding or reordering, so "7/4" gives "7-4-0T00:00:00Z".
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(date);
		// Missing parts default to "0". The " " that escapeXml makes from an empty date has no
		// digits, so it becomes "0-0-0T00:00:00Z".
		String[] rv = {"0", "0", "0"};
		int i = 0;
		while(m.find() && i < 3) {
			rv[i++] = m.group();
		}
		retval = rv[0] + "-" + rv[1] + "-" + rv[2] + "T00:00:00Z";
		return retval;
	}

	private static String getTagValue(String xml, String tag) {
		// The tag is matched as a prefix followed by any attributes up to the first ">", and the
		// content is matched lazily up to the first closing tag of that name. The tag text goes
		// into the regex unquoted, so callers pass plain names. The regex takes no notice of XML
		// comment markers, which is how values that processList writes inside comments are read
		// back.
		Pattern p = Pattern.compile("<c:" + tag + ".*?>(.*?)</c:" + tag + ">", Pattern.DOTALL);
		Matcher m = p.matcher(xml);
		// Only the first match is returned; null means the tag is absent, and unescapeXml turns
		// that into "".
		return (m.find()) ? m.group(1) : null;
	}

	private static String joinLabels(ArrayList<String> as) {
		String str = "";
		for(String s : as) {
			// Each label gets a trailing space and the last one is trimmed, so ["Voice",
			// "Business"] becomes "Voice Business", which mapLabel turns into "WORK". Order
			// matters: "Business Voice" has no key and is returned unchanged. An empty list gives
			// "".
			str += s + " ";
		}
		return mapLabel(str.trim());
	}

	private static boolean hasPosition(Contact contact) {
		// True when either field is non-null; processList then calls equals on both values.
		return contact.getCompany() != null || contact.getJobTitle() != null;
	}

	private static String escapeXml(String str) {
		String retval = str;
		// Null or empty text becomes a single space, so the element always has content.
		// unescapeXml maps " " back to "", which means an empty field reads back as empty.
		retval = (retval != null && !retval.equals("")) ? retval : " ";
		// Escapes XML special characters such as & and < so that values cannot break the markup
		// built around them.
		retval = StringEscapeUtils.escapeXml(retval);
		return retval;
	}

	private static ArrayList<String> getTagValues(String xml, String tag) {
		Pattern p = Pattern.compile("<c:" + tag + ".*?>(.*?)</c:" + tag + ">", Pattern.DOTALL);
		Matcher m = p.matcher(xml);
		ArrayList<String> retval = new ArrayList<String>();
		// Matches come back in document order and do not overlap; processStream depends on this
		// order to pair lists by index.
		while(m.find()) {
			retval.add(m.group(1));
		}
		return retval;
	}

	// Collects the values of searchTag found inside every parentTag element.
	private static ArrayList<String> getNestedTagValues(String xml, String searchTag, String parentTag) {
		// Because the parent is matched as a prefix, the first fragment can start at a
		// ...Collection start tag, for example UrlCollection for Url. It then runs to the first
		// closing parent tag, so it still holds exactly one child's values.
		ArrayList<String> xmlFragments = getTagValues(xml, parentTag);
		ArrayList<String> retval = new ArrayList<String>();
		for(String fragment : xmlFragments) {
			retval.addAll(getTagValues(fragment, searchTag));
		}
		return retval;
	}

	private static boolean hasNotes(Contact contact) {
		return contact.getNotes() != null;
	}

	private static String unescapeXml(String str) {
		String retval = str;
		// The inverse of escapeXml's placeholder. A null from a missing tag and a lone space both
		// become "", so decoded fields are never null.
		retval = (retval != null && !retval.equals(" ")) ? retval : "";
		retval = StringEscapeUtils.unescapeXml(retval);
		return retval;
	}

	private static String currentTimestamp() {
		// Locale.US keeps the digits ASCII whatever the device locale is, and the UTC zone matches
		// the literal 'Z' in the pattern.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar cal = Calendar.getInstance();
		return formatter.format(cal.getTime());
	}

	/**
	 * Keys are the space-joined strings built by joinLabels. A lone "Business" or "Personal" is
	 * what processList writes for a WORK or HOME address. Any label not listed is returned
	 * unchanged.
	 */
	private static String mapLabel(String label) {
		// The map is rebuilt on every call, and lookups need an exact, case-sensitive match.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Voice Personal", "HOME");
		map.put("Fax Personal", "HOME FAX");
		map.put("Voice Business", "WORK");
		map.put("Fax Business", "WORK FAX");
		map.put("Cellular", "MOBILE");
		map.put("Personal", "HOME");
		map.put("Business", "WORK");
		map.put("wab:Anniversary", "ANNIVERSARY");
		map.put("wab:Birthday", "BIRTHDAY");
		if(map.containsKey(label)) {
			return map.get(label);
		} else {
			return label;
		}
	}

	@Override
	public void processList() {
		// Every contact produces a separate document. The ElementID and ContactID strings below
		// are fixed literals, so each generated file carries the same IDs.
		for (Contact contact : contacts) {
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<c:contact c:Version=\"1\" xmlns:c=\"http://schemas.microsoft.com/Contact\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:MSP2P=\"http://schemas.microsoft.com/Contact/Extended/MSP2P\">\n");
			sb.append("<!-- File generated by Marrowby Exporter. -->\n");
			// Group is written inside an XML comment. Readers that honour comments skip it, but
			// processStream's regex still finds it.
			sb.append("<!-- <c:Group>" + contact.getGroup() + "</c:Group> -->\n");
			// Notes are written only when non-null; on import, a missing Notes element reads back
			// as "".
			if (hasNotes(contact)) {
				sb.append("    <c:Notes c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getNotes()) + "</c:Notes>\n");
			}
			sb.append("    <c:CreationDate>" + timestamp + "</c:CreationDate>\n");
			sb.append("    <c:Extended xsi:nil=\"true\"/>\n");
			sb.append("    <c:ContactIDCollection>\n");
			sb.append("        <c:ContactID c:ElementID=\"1460BAC1-7A4B-4005-85CC-258E25144FED\">\n");
			sb.append("            <c:Value>27215ff2-3484-4df8-923c-ea6a1648a61a</c:Value>\n");
			sb.append("        </c:ContactID>\n");
			sb.append("    </c:ContactIDCollection>\n");
			sb.append("    <c:NameCollection>\n");
			sb.append("        <c:Name c:ElementID=\"c7e147da-3d52-467f-b682-94ffc3cc8626\">\n");
			sb.append("            <c:FamilyName c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getLastName()) + "</c:FamilyName>\n");
			sb.append("            <c:MiddleName c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getMiddleName()) + "</c:MiddleName>\n");
			sb.append("            <c:FormattedName c:Version=\"2\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getDisplayName()) + "</c:FormattedName>\n");
			sb.append("            <c:GivenName c:Version=\"2\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getFirstName()) + "</c:GivenName>\n");
			sb.append("        </c:Name>\n");
			sb.append("    </c:NameCollection>\n");
			sb.append("    <c:EmailAddressCollection c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
			// Emails are written in list order. The AndroidType comment after each Address lets
			// processStream pair them again by index.
			for (LabeledEntry emailObj : contact.getEmails()) {
				sb.append("        <c:EmailAddress c:ElementID=\"2be7db43-e6f9-42fd-9d99-59a9f694622d\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				sb.append("            <c:Type c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">SMTP</c:Type>\n");
				sb.append("            <c:Address c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(emailObj.getValue()) + "</c:Address>\n");
				// This is kept in a comment like Group, so only this class's reader sees it.
				sb.append("<!--        <c:AndroidType>" + emailObj.getType() + "</c:AndroidType> -->");
				sb.append("        </c:EmailAddress>\n");
			}
			// This self-closing placeholder has no Address child, so it adds no value to the list
			// processStream reads.
			sb.append("        <c:EmailAddress c:ElementID=\"28a6b17f-538c-4648-bcfc-61dcb865778c\" xsi:nil=\"true\" c:Version=\"1\" c:ModificationDate=\"2013-01-13T00:06:08Z\"/>\n");
			sb.append("    </c:EmailAddressCollection>\n");
			sb.append("<!--\n");
			// The IM collection is also commented out. processStream still reads ScreenName and
			// Service in this alternating order and pairs them by index.
			sb.append("<c:IMCollection>\n");
			for (InstantMessage im : contact.getInstantMessengers()) {
				sb.append("    <c:ScreenName>" + escapeXml(im.getAddress()) + "</c:ScreenName>\n");
				sb.append("    <c:Service>" + escapeXml(im.getType()) + "</c:Service>\n");
			}
			sb.append("</c:IMCollection>\n");
			sb.append("-->\n");
			// Addresses are written only when present, each with all five fields and one
			// LabelCollection, which keeps the parallel lists aligned on import.
			if (contact.getAddressCount() > 0) {
				sb.append("    <c:PhysicalAddressCollection c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				for (ContactAddress addr : contact.getAddresses()) {
					sb.append("        <c:PhysicalAddress c:ElementID=\"8aee621e-c5db-40b6-8001-ea44a74ad451\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
					sb.append("            <c:Country c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(addr.getCountry()) + "</c:Country>\n");
					sb.append("            <c:PostalCode c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(addr.getZip()) + "</c:PostalCode>\n");
					sb.append("            <c:Region c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(addr.getState()) + "</c:Region>\n");
					sb.append("            <c:Locality c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(addr.getCity()) + "</c:Locality>\n");
					sb.append("            <c:Street c:Version=\"2\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(addr.getStreet()) + "</c:Street>\n");
					// WORK and HOME are written as Business and Personal, and mapLabel restores
					// them; any other type is written verbatim and read back unchanged unless it
					// equals a mapLabel key.
					if (addr.getAddressType().equals("WORK")) {
						sb.append("            <c:LabelCollection>\n");
						sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Business</c:Label>\n");
						sb.append("            </c:LabelCollection>\n");
					} else if (addr.getAddressType().equals("HOME")) {
						sb.append("            <c:LabelCollection>\n");
						sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Personal</c:Label>\n");
						sb.append("            </c:LabelCollection>\n");
					} else {
						sb.append("            <c:LabelCollection>\n");
						sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + addr.getAddressType() + "</c:Label>\n");
						sb.append("            </c:LabelCollection>\n");
					}
					sb.append("        </c:PhysicalAddress>\n");
				}
				sb.append("    </c:PhysicalAddressCollection>\n");
			}
			// At most two websites are written. The first is labelled Personal and the second
			// Business, and any others are not written. Import collects the Value of each Url and
			// ignores these labels.
			if (contact.countWebsites() > 0) {
				sb.append("    <c:UrlCollection c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				sb.append("        <c:Url c:ElementID=\"5aa2d88d-8efd-429a-9101-5d4dfe35f307\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				sb.append("            <c:Value c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getWebsites().get(0)) + "</c:Value>\n");
				sb.append("            <c:LabelCollection>\n");
				sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Personal</c:Label>\n");
				sb.append("            </c:LabelCollection>\n");
				sb.append("        </c:Url>\n");
				if (contact.countWebsites() > 1) {
					sb.append("        <c:Url c:ElementID=\"2e91ef68-1a00-4159-b888-ced5ad045a4f\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
					sb.append("            <c:Value c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getWebsites().get(1)) + "</c:Value>\n");
					sb.append("            <c:LabelCollection>\n");
					sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Business</c:Label>\n");
					sb.append("            </c:LabelCollection>\n");
					sb.append("        </c:Url>\n");
				}
				sb.append("    </c:UrlCollection>\n");
			}
			// The photo entry carries only a UserTile label and no image data.
			sb.append("    <c:PhotoCollection c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
			sb.append("        <c:Photo c:ElementID=\"23e0e3ba-9297-4911-a8be-9f352f8eb6f4\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
			sb.append("            <c:LabelCollection>\n");
			sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">UserTile</c:Label>\n");
			sb.append("            </c:LabelCollection>\n");
			sb.append("        </c:Photo>\n");
			sb.append("    </c:PhotoCollection>\n");
			// An empty JobTitle or Company is left out; getTagValue then finds nothing, and the
			// field reads back as "".
			if (hasPosition(contact)) {
				sb.append("    <c:PositionCollection c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				sb.append("        <c:Position c:ElementID=\"e7eb602a-d01c-4965-b080-7432846e25b9\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				if (!contact.getJobTitle().equals("")) {
					sb.append("            <c:JobTitle c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getJobTitle()) + "</c:JobTitle>\n");
				}
				if (!contact.getCompany().equals("")) {
					sb.append("            <c:Company c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + escapeXml(contact.getCompany()) + "</c:Company>\n");
				}
				sb.append("            <c:LabelCollection>\n");
				sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Business</c:Label>\n");
				sb.append("            </c:LabelCollection>\n");
				sb.append("        </c:Position>\n");
				sb.append("    </c:PositionCollection>\n");
			}
			// Each Android label maps to a Windows label pair that mapLabel reverses. For example,
			// WORK FAX becomes Fax plus Business, which reads back as "Fax Business" and then WORK
			// FAX. MOBILE becomes Cellular alone.
			if (contact.countPhoneNumbers() > 0) {
				sb.append("<c:PhoneNumberCollection c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				for (PhoneNumber phone : contact.getPhoneNumbers()) {
					String label = phone.getLabel();
					// Only the number is escaped; the label is written as it is.
					String number = escapeXml(phone.getNumber());
					if (label.equals("WORK FAX")) {
						sb.append("    <c:PhoneNumber c:ElementID=\"b86cfc3f-9114-49cc-af42-5016bc4e4684\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("        <c:Number c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + number + "</c:Number>\n");
						sb.append("        <c:LabelCollection>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Fax</c:Label>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Business</c:Label>\n");
						sb.append("        </c:LabelCollection>\n");
						sb.append("    </c:PhoneNumber>\n");
					} else if (label.equals("WORK")) {
						sb.append("    <c:PhoneNumber c:ElementID=\"19ce9f4e-b560-4abf-8ce7-7b54a7b5a23e\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("        <c:Number c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + number + "</c:Number>\n");
						sb.append("        <c:LabelCollection>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Voice</c:Label>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Business</c:Label>\n");
						sb.append("        </c:LabelCollection>\n");
						sb.append("    </c:PhoneNumber>\n");
					} else if (label.equals("MOBILE")) {
						sb.append("    <c:PhoneNumber c:ElementID=\"74147f0f-c774-407a-949e-dbe96c4c4134\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("        <c:Number c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + number + "</c:Number>\n");
						sb.append("        <c:LabelCollection>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Cellular</c:Label>\n");
						sb.append("        </c:LabelCollection>\n");
						sb.append("    </c:PhoneNumber>\n");
					} else if (label.equals("HOME FAX")) {
						sb.append("    <c:PhoneNumber c:ElementID=\"828ed252-e9fe-482e-8a1c-e222b68abb8b\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("        <c:Number c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + number + "</c:Number>\n");
						sb.append("        <c:LabelCollection>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Fax</c:Label>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Personal</c:Label>\n");
						sb.append("        </c:LabelCollection>\n");
						sb.append("    </c:PhoneNumber>\n");
					} else if (label.equals("HOME")) {
						sb.append("    <c:PhoneNumber c:ElementID=\"965ac677-737d-46bd-9eb3-fbf15ebccca8\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("        <c:Number c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + number + "</c:Number>\n");
						sb.append("        <c:LabelCollection>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Voice</c:Label>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">Personal</c:Label>\n");
						sb.append("        </c:LabelCollection>\n");
						sb.append("    </c:PhoneNumber>\n");
					} else {
						// An unlisted label is written as a single Label. On import it comes back
						// unchanged, except that a label equal to a mapLabel key is converted, so
						// "Personal" returns as HOME.
						sb.append("    <c:PhoneNumber c:ElementID=\"965ac677-737d-46bd-9eb3-fbf15ebccca8\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("        <c:Number c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + number + "</c:Number>\n");
						sb.append("        <c:LabelCollection>\n");
						sb.append("            <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + label + "</c:Label>\n");
						sb.append("        </c:LabelCollection>\n");
						sb.append("    </c:PhoneNumber>\n");
					}
				}
				sb.append("</c:PhoneNumberCollection>\n");
			}
			if (contact.countEvents() > 0) {
				sb.append("    <c:DateCollection c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
				for (ContactEvent event : contact.getEvents()) {
					String type = event.getLabel();
					// Escaping happens before toIsoDate, so a null or empty date reaches it as " "
					// and becomes "0-0-0T00:00:00Z".
					String value = escapeXml(event.getDate());
					// ANNIVERSARY and BIRTHDAY use the wab: labels that mapLabel maps back; any
					// other type is written verbatim as its label.
					if (type.equals("ANNIVERSARY")) {
						sb.append("        <c:Date c:ElementID=\"a93b1ad6-4531-4f17-9c46-9de452f68841\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("            <c:Value c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + toIsoDate(value) + "</c:Value>\n");
						sb.append("            <c:LabelCollection>\n");
						sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">wab:Anniversary</c:Label>\n");
						sb.append("            </c:LabelCollection>\n");
						sb.append("        </c:Date>\n");
					} else if (type.equals("BIRTHDAY")) {
						sb.append("        <c:Date c:ElementID=\"ed49f7ad-68df-478a-ae99-be4ce20dcd78\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("            <c:Value c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + toIsoDate(value) + "</c:Value>\n");
						sb.append("            <c:LabelCollection>\n");
						sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">wab:Birthday</c:Label>\n");
						sb.append("            </c:LabelCollection>\n");
						sb.append("        </c:Date>\n");
					} else {
						sb.append("        <c:Date c:ElementID=\"ed49f7ad-68df-478a-ae99-be4ce20dcd78\" c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">\n");
						sb.append("            <c:Value c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + toIsoDate(value) + "</c:Value>\n");
						sb.append("            <c:LabelCollection>\n");
						sb.append("                <c:Label c:Version=\"1\" c:ModificationDate=\"" + timestamp + "\">" + type + "</c:Label>\n");
						sb.append("            </c:LabelCollection>\n");
						sb.append("        </c:Date>\n");
					}
				}
				sb.append("    </c:DateCollection>\n");
			}
			sb.append("</c:contact>");
			// The whole document goes to the inherited store call together with the contact's
			// display name and the "contact" label.
			storeEntryWithLabel(sb.toString(), fileName, contact.getDisplayName(), "contact");
		}
	}

	@Override
	public void processStream() {
		// Each file in inputDir becomes one Contact. An empty directory adds none, but startSync
		// still runs after the loop.
		for (String file : store.listFiles(inputDir, false)) {
			this.scanner = store.openScanner(inputDir, file, false);
			StringBuilder sb = new StringBuilder();
			// Lines are joined with no separator, so the regex work below sees one string and any
			// line break inside a value is not kept.
			while (scanner.hasNextLine()) {
				sb.append(scanner.nextLine());
			}
			// The scanner is closed before parsing, so nothing below reads from the file again.
			scanner.close();
			String contents = sb.toString();
			ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
			ArrayList<ContactEvent> events = new ArrayList<ContactEvent>();
			ArrayList<InstantMessage> ims = new ArrayList<InstantMessage>();
			ArrayList<LabeledEntry> emails = new ArrayList<LabeledEntry>();
			ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress>();
			ArrayList<String> websites = new ArrayList<String>();
			// Group is read from inside the comment that processList writes, because the regex
			// takes no notice of comment markers.
			String group = unescapeXml(getTagValue(contents, "Group"));
			String lastName = unescapeXml(getTagValue(contents, "FamilyName"));
			String middleName = unescapeXml(getTagValue(contents, "MiddleName"));
			String displayName = unescapeXml(getTagValue(contents, "FormattedName"));
			String firstName = unescapeXml(getTagValue(contents, "GivenName"));
			// Every Address element in the file counts as an email. In files that processList
			// writes, only EmailAddress entries contain one.
			ArrayList<String> xmlEmails = getTagValues(contents, "Address");
			ArrayList<String> xmlEmailTypes = getTagValues(contents, "AndroidType");
			ArrayList<String> emailValues = new ArrayList<String>();
			ArrayList<String> emailTypes = new ArrayList<String>();
			for (String email : xmlEmails) {
				emailValues.add(unescapeXml(email));
			}
			for (String emailType : xmlEmailTypes) {
				emailTypes.add(emailType);
			}
			for (int i = 0; i < emailValues.size(); i++) {
				// Emails are paired with AndroidType values by index. An email with no AndroidType,
				// as in a file this app did not write, is taken as OTHER.
				emails.add(new LabeledEntry(emailValues.get(i), i < emailTypes.size() ? emailTypes.get(i) : "OTHER"));
			}
			ArrayList<String> xmlScreenNames =  getTagValues(contents, "ScreenName");
			ArrayList<String> xmlServices = getTagValues(contents, "Service");
			ArrayList<String> screenValues = new ArrayList<String>();
			ArrayList<String> services = new ArrayList<String>();
			for (String xmlScreenName : xmlScreenNames) {
				screenValues.add(unescapeXml(xmlScreenName));
			}
			for (String xmlService : xmlServices) {
				services.add(unescapeXml(xmlService));
			}
			// Each screen name takes the Service at the same index, so there must be at least as
			// many Service values as ScreenName values.
			for (int i = 0; i < screenValues.size(); i++) {
				ims.add(new InstantMessage(screenValues.get(i), services.get(i)));
			}
			ArrayList<String> xmlCountries = getTagValues(contents, "Country");
			ArrayList<String> xmlPostalCodes = getTagValues(contents, "PostalCode");
			ArrayList<String> xmlRegions = getTagValues(contents, "Region");
			ArrayList<String> xmlLocalities = getTagValues(contents, "Locality");
			ArrayList<String> xmlStreets = getTagValues(contents, "Street");
			ArrayList<String> countries = new ArrayList<String>();
			ArrayList<String> postalCodes = new ArrayList<String>();
			ArrayList<String> regions = new ArrayList<String>();
			ArrayList<String> localities = new ArrayList<String>();
			ArrayList<String> streets = new ArrayList<String>();
			ArrayList<String> addressTypes = new ArrayList<String>();
			for (String country : xmlCountries) {
				countries.add(unescapeXml(country));
			}
			for (String postalCode : xmlPostalCodes) {
				postalCodes.add(unescapeXml(postalCode));
			}
			for (String region : xmlRegions) {
				regions.add(unescapeXml(region));
			}
			for (String locality : xmlLocalities) {
				localities.add(unescapeXml(locality));
			}
			for (String street : xmlStreets) {
				streets.add(unescapeXml(street));
			}
			// One type per PhysicalAddress, taken from its own LabelCollection; a lone Business
			// label, for example, becomes WORK.
			for (String xmlType : getNestedTagValues(contents, "LabelCollection", "PhysicalAddress")) {
				addressTypes.add(joinLabels(getTagValues(xmlType, "Label")));
			}
			// The count follows the Country entries; the street, locality, postal code, region and
			// type lists need at least as many entries. The arguments go in the order type,
			// street, locality, postal code, region, country.
			for (int i = 0; i < countries.size(); i++) {
				addresses.add(new ContactAddress(addressTypes.get(i), streets.get(i), localities.get(i), postalCodes.get(i), regions.get(i), countries.get(i)));
			}
			// Only Value elements inside Url elements are taken, so ContactID and Date values are
			// not read as websites.
			for (String website : getNestedTagValues(contents, "Value", "Url")) {
				websites.add(unescapeXml(website));
			}
			// A missing Company or JobTitle reads back as "" through unescapeXml.
			String company = unescapeXml(getTagValue(contents, "Company"));
			String jobTitle = unescapeXml(getTagValue(contents, "JobTitle"));
			ArrayList<String> xmlPhones = getTagValues(contents, "Number");
			ArrayList<String> phoneNumbers = new ArrayList<String>();
			ArrayList<String> phoneTypes = new ArrayList<String>();
			for (String xmlPhone : xmlPhones) {
				phoneNumbers.add(unescapeXml(xmlPhone));
			}
			// Phone labels come from the LabelCollection inside each PhoneNumber. For example,
			// Voice plus Personal becomes "Voice Personal" and then HOME, and Cellular becomes
			// MOBILE.
			for (String xmlType : getNestedTagValues(contents, "LabelCollection", "PhoneNumber")) {
				phoneTypes.add(joinLabels(getTagValues(xmlType, "Label")));
			}
			// Numbers and labels are paired by index, so each Number needs a matching PhoneNumber
			// LabelCollection in the same order.
			for (int i = 0; i < phoneNumbers.size(); i++) {
				phones.add(new PhoneNumber(phoneNumbers.get(i), phoneTypes.get(i)));
			}
			// The prefix match lets the Notes element's attributes sit between the tag name and
			// ">".
			String notes = unescapeXml(getTagValue(contents, "Notes"));
			ArrayList<String> eventValues = new ArrayList<String>();
			ArrayList<String> eventTypes = new ArrayList<String>();
			// Values nested in Date elements are event dates. Url values were collected separately
			// above, and the parent tag keeps the two apart.
			for (String xmlEvent : getNestedTagValues(contents, "Value", "Date")) {
				eventValues.add(unescapeXml(xmlEvent));
			}
			for (String xmlType : getNestedTagValues(contents, "LabelCollection", "Date")) {
				eventTypes.add(joinLabels(getTagValues(xmlType, "Label")));
			}
			// Dates and labels pair by index; a wab:Birthday label becomes BIRTHDAY. Dates keep
			// the full ISO string that toIsoDate produced on export.
			for (int i = 0; i < eventValues.size(); i++) {
				events.add(new ContactEvent(eventTypes.get(i), eventValues.get(i)));
			}
			// Blank fields arrive as "" rather than null, because every scalar value passed
			// through unescapeXml.
			contacts.add(new Contact(displayName, firstName, middleName, lastName, phones, emails, ims, notes, events, websites, company, jobTitle, group, addresses));
		}
		// Runs once, after every file has been parsed into contacts.
		startSync();
	}
}
