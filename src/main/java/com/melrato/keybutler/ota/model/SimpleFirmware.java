/*
 * Plain holder of three strings, each null until filled.
 */
package com.melrato.keybutler.ota.model;

/**
 * Latest firmware of one model.
 */
public class SimpleFirmware {
	public String model;
	public String version;
	public String file_url;
}
