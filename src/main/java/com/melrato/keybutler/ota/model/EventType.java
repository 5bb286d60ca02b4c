/*
 * Enumerates the event channels OTA, LOCAL and WIFI.
 */
package com.melrato.keybutler.ota.model;

public enum EventType {
	OTA, LOCAL, WIFI
}
