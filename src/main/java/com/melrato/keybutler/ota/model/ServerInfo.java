/*
 * Single-field holder; public_key stays null until set.
 */
package com.melrato.keybutler.ota.model;

/**
 * Server basic info.
 */
public class ServerInfo {
	public String public_key;
}
