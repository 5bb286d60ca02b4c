/*
 * Holds one uplink record and extracts its status byte from the hex payload.
 */
package com.melrato.keybutler.ota.model;

/**
 * One uplink frame from the Wi-Fi module, as hex in data.
 */
public class Uplink {
	public int id;
	public String DID;
	public String data;
	public int create_date;

	/**
	 * The status byte of a push response, hex characters 36..37 of data.
	 */
	public int statusNumber() {
		// Two hex digits read in base 16, so "1f" gives 31. Data shorter than 38 characters throws
		// StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
		return Integer.parseInt(data.substring(36, 38), 16);
	}
}
