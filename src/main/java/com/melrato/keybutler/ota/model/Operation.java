/*
 * Lists the operations exchanged with the server and stored in backups. Each constant's backup
 * name is its own constant name, and fromBackup turns such a string back into the constant.
 */
package com.melrato.keybutler.ota.model;

/**
 * Event and request operations. The constant names are the server's operation strings.
 */
public enum Operation {
	CLAIM_LOCK,
	UPDATE_LOCK,
	ADD_CLIENT,
	FIRST_CREDENTIAL,
	ADD_CLIENT_ACCEPTED,
	ADD_CLIENT_REJECTED,
	UPDATE_CREDENTIAL,
	UPDATE_CREDENTIAL_RECEIVED,
	DELETE_CLIENT,
	DELETE_CLIENT_RECEIVED,
	ADD_LOG,
	UPDATE_ACCOUNT,
	CONFIRM_CLIENT,
	CONFIRM_CLIENT_RESULT,
	SUSPEND_RESTORE,
	SUSPEND_RESTORE_RECEIVED,
	BECOME_GHOST,
	CLIENT_BECOME_GHOST_ON_SERVER,
	CLIENT_BECOME_GHOST_ON_APP,
	SYNC_CLIENTS,
	CHECK_APP,
	LOCK_QUERY,
	LOCAL_CLAIM_LOCK,
	LOCAL_AUTO_UNLOCK,
	LOCAL_DENOUNCE_LOCK,
	LOCAL_CLIENT_BECOME_GHOST_ON_SERVER,
	WIFI_SEND_LOG_V2,
	WIFI_ADD_PASSWORD;

	/** The operation's name in backup records; the same as the server's. */
	public final String backupOp;

	/**
	 * Constant names double as the stored strings, so renaming a constant changes what is written
	 * and read.
	 */
	private Operation() {
		backupOp = name();
	}

	/**
	 * Returns null when no operation matches, including for a null argument.
	 */
	public static Operation fromBackup(String backupOp) {
		for (Operation item : Operation.values()) {
			// The match is exact and case-sensitive.
			if (item.backupOp.equals(backupOp))
				return item;
		}
		return null;
	}
}
