/*
 * Maps the status byte from Uplink.statusNumber to a failure kind; getByNumber needs an exact
 * match.
 */
package com.melrato.keybutler.ota.model;

/**
 * Failure statuses of an add-password push response, by the status byte of the uplink.
 */
public enum UplinkStatus {
	AddPasswordNoEntry(0x01),
	AddPasswordFIDCollision(0x02),
	AddPasswordUnsopportedLength(0x03),
	AddPasswordDuplicate(0x09);

	private final int number;

	private UplinkStatus(int number) {
		this.number = number;
	}

	/**
	 * Returns null for a status without a constant.
	 */
	public static UplinkStatus getByNumber(int n) {
		// For example, 0x09 gives AddPasswordDuplicate, while 0x00 and other unlisted bytes give
		// null.
		for (UplinkStatus item : UplinkStatus.values()) {
			if (item.number == n)
				return item;
		}
		return null;
	}
}
