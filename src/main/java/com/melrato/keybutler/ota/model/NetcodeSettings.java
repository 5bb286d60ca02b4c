/*
 * Holds the inputs of a netcode request and turns them into the key-value map sent to the server,
 * plus a one-line summary text.
 */
package com.melrato.keybutler.ota.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a netcode request.
 */
public class NetcodeSettings {
	public int category;
	public int type;
	public int start;
	public int durationDay;
	public int durationHour;
	public int pairingTime;
	public String timezone;
	public String DID;
	public String macAddress;
	public String firmwareVersion;

	public Map<String, Object> toApiData() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Keys are snake_case except DID. The ints are boxed as Integer, and null strings are kept
		// as null values.
		map.put("category", category);
		map.put("type", type);
		map.put("start", start);
		map.put("duration_day", durationDay);
		map.put("duration_hour", durationHour);
		map.put("timezone", timezone);
		map.put("DID", DID);
		map.put("pairing_time", pairingTime);
		map.put("mac_address", macAddress);
		map.put("firmware_version", firmwareVersion);
		return map;
	}

	public String getSummary() {
		// Durations are joined as days and hours; for example, durationDay 2 and durationHour 5
		// print as duration=2d5h.
		return "category=" + category + ", type=" + type + ", start=" + start
				+ ", duration=" + durationDay + "d" + durationHour + "h, timezone=" + timezone
				+ ", DID=" + DID + ", pairingTime=" + pairingTime + ", mac=" + macAddress
				+ ", firmware=" + firmwareVersion;
	}
}
