/*
 * The callers shown here compare against SUCCESS only, so there any other constant takes the
 * failure path.
 */
package com.melrato.keybutler.ota.model;

/**
 * Outcome of a server call or a local write. JPUSH is a success whose push id came from JPush.
 */
public enum Result {
	SUCCESS,
	CONNECTION_FAILED,
	SERVER_CRASHED,
	REQUEST_DATA_INVALID,
	ABORT_ACTION,
	BECOME_GHOST,
	WRITING_FAILED,
	JPUSH
}
