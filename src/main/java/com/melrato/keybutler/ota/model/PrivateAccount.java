/*
 * Plain holder of public fields with no checks or accessors; backup defaults to false.
 */
package com.melrato.keybutler.ota.model;

/**
 * The own account, from the sign-in and sign-up replies.
 */
public class PrivateAccount {
	public String email;
	public String uuid;
	public String app_username;
	public String token;
	public boolean backup;
}
