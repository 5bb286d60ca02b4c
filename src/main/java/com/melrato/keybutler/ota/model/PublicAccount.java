/*
 * Plain holder of public fields; the two version ints default to zero and publicKey to null until
 * set.
 */
package com.melrato.keybutler.ota.model;

/**
 * Public data of an account, from the account search.
 */
public class PublicAccount {
	public String email;
	public String FID;
	public String username;
	public boolean customPassword;
	public byte[] publicKey;
	public int start_version;
	public int end_version;
}
