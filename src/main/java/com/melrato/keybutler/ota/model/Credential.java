/*
 * Serializable credential record whose fields are mostly strings. seqNumber and rollNumber parse
 * the numeric ones, logging a warning and returning 0 when Checker.isInt rejects the string.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.util.Checker;
import com.melrato.keybutler.util.debug.MyLog;

import java.io.Serializable;

public class Credential implements Serializable {
	/**
	 * Kept fixed so instances passed through a Bundle, as SummaryController reads them with
	 * getSerializable, deserialize against this class.
	 */
	private static final long serialVersionUID = 4776306678899975511L;
	private static final String TAG = Credential.class.getSimpleName();

	public String uuid;
	public String DID;
	public String DID_TID_SN;
	public String seq_number;
	public String rolling_number;
	public String version;
	public String enc_access_right;
	public String dec_access_right;

	/**
	 * These start as empty strings rather than null, unlike the fields above.
	 */
	public String S2_DID_TID_Key = "";
	public String enc_access_right_v2 = "";
	public String message="";
	public String mac_address;
	public String login_hash = "";
	public int client;
	public int client_type;

	public int seqNumber() {
		int result;
		// A rejected string also yields 0, so a 0 result can't be told apart from a real sequence
		// number of 0.
		if (Checker.isInt(seq_number)) {
			result = Integer.parseInt(seq_number);
		} else {
			MyLog.w(TAG, "invalid seqNumber");
			result = 0;
		}
		return result;
	}

	public int rollNumber() {
		int result;
		if (Checker.isInt(rolling_number)) {
			result = Integer.parseInt(rolling_number);
		} else {
			MyLog.w(TAG, "invalid rollNumber");
			result = 0;
		}
		return result;
	}
}
