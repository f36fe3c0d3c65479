/*
 * Holds one postal address as six strings plus a numeric type code derived from the type label.
 * Null constructor arguments become empty strings, the has* checks treat "" as absent, and
 * toString prints only present fields. Equality and hashing both use that printed text.
 */
package com.example.contactmanager;

public class ContactAddress {

	/**
	 * Every field starts as "" so a null argument leaves an empty string, and the has* checks and
	 * toString never see null.
	 */
	private String addressType = "", street = "", city = "", zip = "", state = "", country = "";
	/**
	 * Stays "0" when the type is null or is not one of the three labels below.
	 */
	private String typeCode = "0";
	
	public ContactAddress(String addressType, String street, String city, String zip, String state, String country) {
		
		if (street != null) this.street = street;
		if (city != null) this.city = city;
		if (zip != null) this.zip = zip;
		if (state != null) this.state = state;
		if (country != null) this.country = country;
		
		if (addressType != null) {
			
			// Matching is exact and case-sensitive: "HOME" gives "1", "WORK" "2", "OTHER" "3";
			// "home" keeps "0".
			this.addressType = addressType;
			
			// Parse the address type
			if (addressType.equals("HOME")) typeCode = "1";
			else if (addressType.equals("WORK")) typeCode = "2";
			else if (addressType.equals("OTHER")) typeCode = "3";
		}
	}

	/**
	 * @return the typeCode
	 */
	public String getTypeCode() {
		return typeCode;
	}

	/**
	 * @return the addressType
	 */
	public String getAddressType() {
		return addressType;
	}

	/**
	 * @return the street
	 */
	public String getStreet() {
		return street;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @return the zip
	 */
	public String getZip() {
		return zip;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}
	
	/**
	 * Equality compares the toString texts. Addresses with the same type and the same
	 * non-empty fields compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		
		boolean equals = false;
		
		// Empty fields are left out of the text, so an address with a null city equals one with an
		// empty city.
		if (o instanceof ContactAddress && this.toString().equals(o.toString())) equals = true;
		
		return equals;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}
	
	public boolean hasStreet() {
		return !street.equals("");
	}
	
	@Override
	public int hashCode() {
		// Uses the same text as equals, so equal addresses always share a hash code.
		return this.toString().hashCode();
	}

	public boolean hasCity() {
		return !city.equals("");
	}
	
	public boolean hasZip() {
		return !zip.equals("");
	}
	
	public boolean hasState() {
		return !state.equals("");
	}
	
	public boolean hasCountry() {
		return !country.equals("");
	}
	
	/**
	 * Type "HOME" with only city "Paris" set prints "(HOME)\r\nCITY - Paris"; a null type prints
	 * "()".
	 */
	public String toString() {
		
		StringBuilder s = new StringBuilder();
		s.append("("+ addressType +")");
		
		if (this.hasStreet()) s.append("\r\nSTREET - "+ street);
		if (this.hasCity()) s.append("\r\nCITY - "+ city);
		if (this.hasZip()) s.append("\r\nZIP CODE - "+ zip);
		if (this.hasState()) s.append("\r\nSTATE - "+ state);
		if (this.hasCountry()) s.append("\r\nCOUNTRY - "+ country);
		
		return s.toString();
	}
}
