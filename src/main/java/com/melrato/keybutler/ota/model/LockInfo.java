/*
 * Lock identity record. The constructor sets DID, name and MAC address, and login_hash stays null
 * until assigned.
 */
package com.melrato.keybutler.ota.model;

public class LockInfo {
	public String DID;
	public String name;
	public String mac_address;
	public String login_hash;

	public LockInfo(String did, String name, String macAddress) {
		this.DID = did;
		this.name = name;
		this.mac_address = macAddress;
	}
}
