/*
 * Mutable hour-of-day and minute pair with public fields and no range checks.
 */
package com.melrato.keybutler.accessright.model;

public class Time {
	public int hourOfDay;
	public int min;
}
