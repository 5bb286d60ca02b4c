/*
 * Three-valued flag with a numeric code for backup records; fromBackup reverses the mapping.
 */
package com.melrato.keybutler.ota.model;

/**
 * A yes/no answer that may be missing (OTHER). backupCode is its is_accepted value in backups.
 */
public enum TriBoolean {
	TRUE(1),
	FALSE(2),
	OTHER(0);

	public final int backupCode;

	private TriBoolean(int backupCode) {
		this.backupCode = backupCode;
	}

	/**
	 * Unknown codes give OTHER.
	 */
	public static TriBoolean fromBackup(int code) {
		// For example, 1 gives TRUE, 2 gives FALSE, and 0 or any other code gives OTHER.
		for (TriBoolean item : TriBoolean.values()) {
			if (item.backupCode == code)
				return item;
		}
		return OTHER;
	}
}
