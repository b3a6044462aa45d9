/*
 * Holds the five text parts of a postal address, which are never null, and builds from them the
 * postal code and city line.
 */
package com.bratator.FacilotabS.util;

/**
 * Postal address of a contact or an account. Fields start as empty strings and a null value is
 * ignored by the setters, as the parsers pass null for a missing attribute.
 */
public class StructAddressPostal {

	private String address = "";

	private String address2 = "";

	private String city = "";

	private String codePostal = "";

	private String country = "";

	public StructAddressPostal() {
	}

	public StructAddressPostal(StructAddressPostal _other) {
		copy(_other);
	}

	public void copy(StructAddressPostal _other) {
		// Strings are immutable, so sharing the other object's references leaves the two objects
		// independent. A null other throws here.
		address = _other.address;
		address2 = _other.address2;
		city = _other.city;
		codePostal = _other.codePostal;
		country = _other.country;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		if(address!=null)
			this.address = address;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		if(address2!=null)
			this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		if(city!=null)
			this.city = city;
	}

	public String getCodePostal() {
		return codePostal;
	}

	public void setCodePostal(String codePostal) {
		if(codePostal!=null)
			this.codePostal = codePostal;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		if(country!=null)
			this.country = country;
	}

	/**
	 * The place sent to the geocoder for the weather, e.g. "75001 Paris". Empty when neither the
	 * postal code nor the city is known.
	 */
	public String getFormatAddressCPCity() {
		// The trim drops the joining space when one side is empty, so a city alone gives just the
		// city name.
		return (codePostal + " " + city).trim();
	}
}
