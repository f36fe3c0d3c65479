/*
 * Holds one instant-messaging entry: an address, a type label and a protocol code. One constructor
 * takes the code as given, while the other derives it from the type name, ignoring case. Equality
 * and hashing both go through toString, "(type)address", so the code is never compared.
 */
package com.example.contactmanager;

/**
 * Wrapper class containing relevant data about instant messaging services.
 */
public class InstantMessage {

	private String address = "";
	private String type = "";
	private String code = "";

	/**
	 * Creates new InstantMessage object, with given address, protocol number,
	 * and (user-submitted) type.
	 * 
	 * @param address
	 *            String
	 * @param code
	 *            String
	 * @param type
	 *            String
	 */
	public InstantMessage(String address, String code, String type) {

		this.address = address;
		this.code = code;
		// A null type is replaced by "CUSTOM" after assignment.
		this.type = type;

		// If protocol type is undefined
		if (type == null)
			this.type = "CUSTOM";
	}

	/**
	 * Creates new InstantMessage object, with given address and (user-submitted)
	 * type.
	 * 
	 * @param address
	 *            String
	 * @param type
	 *            String
	 */
	public InstantMessage(String address, String type) {
		// type must not be null, since equalsIgnoreCase is called on it. The code is derived from
		// it: for example "skype" gives "3", and an unknown name gives "-1".
		this.address = address; // Instant messaging address
		this.type = type; // Instant messaging type
		// Setting protocol code based on type
		if (type.equalsIgnoreCase("AIM"))
			this.code = "0";
		else if (type.equalsIgnoreCase("MSN"))
			this.code = "1";
		else if (type.equalsIgnoreCase("YAHOO"))
			this.code = "2";
		else if (type.equalsIgnoreCase("SKYPE"))
			this.code = "3";
		else if (type.equalsIgnoreCase("QQ"))
			this.code = "4";
		else if (type.equalsIgnoreCase("GOOGLE TALK"))
			this.code = "5";
		else if (type.equalsIgnoreCase("ICQ"))
			this.code = "6";
		else if (type.equalsIgnoreCase("JABBER"))
			this.code = "7";
		else if (type.equalsIgnoreCase("NET MEETING"))
			this.code = "8";
		else
			this.code = "-1";
	}

	public String getAddress() {
		return address;
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	@Override
	protected Object clone() {
		// Goes through the three-argument constructor, so the code is copied as is rather than
		// derived again.
		return new InstantMessage(address, code, type);
	}

	/**
	 * Compares two InstantMessage objects based on their string representation
	 * 
	 * @return boolean
	 */
	@Override
	public boolean equals(Object aThat) {
		// Status will be true only if the two InstantMessage objects are identical
		boolean status = aThat instanceof InstantMessage && this.toString().equals(aThat.toString());
		// Two entries with the same type and address are equal even when their codes differ.
		return status;
	}

	/**
	 * Hash of the string representation
	 * 
	 * @return int
	 */
	@Override
	public int hashCode() {
		// Hashes the same string that equals compares, so equal entries get equal hashes.
		return (this.toString().hashCode());
	}

	/**
	 * Return the instant messaging entry as a String. Type shown in
	 * parenthesis is the user-submitted type.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		String text = "";
		text += "(" + type + ")"; // User-submitted type
		text += address;
		return text;
	}

}
