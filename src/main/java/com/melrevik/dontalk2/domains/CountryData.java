/*
 * Holds a country name, country code, ISO code and header name as strings, with a getter and
 * setter for each and no validation.
 */
package com.melrevik.dontalk2.domains;

public class CountryData {
	private String countryName;
	private String countryCode;
	private String isoCode;
	private String headerName;

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getIsoCode() {
		return isoCode;
	}

	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	public String getHeaderName() {
		return headerName;
	}

	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}
}
