/*
 * Maps each Wi-Fi operation to the string the server uses for it; fromServerOp scans the constants
 * and returns null when none matches.
 */
package com.melrato.keybutler.ota.model;

public enum WIFIOperation {
	ReqmoteUnlock("WIFIOperation_RemoteUnlockV2"),
	CancelRemoteUnlock("WIFIOperation_CancelRemoteUnlock");


	public String serverOp;

	private WIFIOperation(String str) {
		serverOp = str;
	}

	public static WIFIOperation fromServerOp(String serverOp) {
		for (WIFIOperation item : WIFIOperation.values()) {
			if (item.serverOp.equals(serverOp))
				return item;
		}
		return null;
	}
}
