/*
 * Client record whose email and FID are read from private account fields, with FID converting the
 * UUID string through Bytes.toByteArray.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.util.Bytes;

public class Client {
	public int id;

	public String DID;
	private String account_uuid;
	private String account_email;

	public String email() {
		return account_email;
	}

	public byte[] FID() {
		return Bytes.toByteArray(account_uuid);
	}

	public int account;
	public int latest_seq_number;
	public boolean is_actived;
}
