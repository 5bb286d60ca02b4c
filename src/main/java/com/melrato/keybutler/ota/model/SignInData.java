/*
 * Plain request holder of public string fields, all null until set.
 */
package com.melrato.keybutler.ota.model;

/**
 * Body of the sign-in request; null fields are not sent.
 */
public class SignInData {
	public String email;
	public String password;
	public String push_token;
	public String app_version;
	public String code;
	public String push_service;
}
