/*
 * Plain request holder. Unlike the strings, the two booleans can never be null and default to
 * false.
 */
package com.melrato.keybutler.ota.model;

/**
 * Body of the sign-up request; null fields are not sent.
 */
public class SignUpData {
	public String email;
	public String code;
	public String password;
	public String push_token;
	public String app_username;
	public String app_version;
	public String push_service;
	public boolean backup;
	public boolean custom_password;
}
