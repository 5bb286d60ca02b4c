/*
 * Plain holder of public fields with no checks; ModelUpdater matches on code_name.
 */
package com.melrato.keybutler.ota.model;

/**
 * A lock manufacturer; code_name is what Firmware.manufacturer_code_name refers to.
 */
public class Manufacturer {
	public String code_name;
	public String name;
	public String website;
}
