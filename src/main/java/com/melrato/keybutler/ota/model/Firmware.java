/*
 * Firmware description record. It holds identity and split version numbers, start and end
 * versions, boolean capability flags, auto-locking delay and code digit and length bounds, an
 * access_right string and a download URL.
 */
package com.melrato.keybutler.ota.model;

public class Firmware {
    public int id;
	public String description;
	public String model_name;
	public String model_code_name;
	public String manufacturer_code_name;
	/**
	 * The version is split into major, minor and patch integers, while start_version and
	 * end_version stay strings.
	 */
	public int version_major;
	public int version_minor;
	public int version_patch;
    public String start_version;
    public String end_version;
	
	public boolean ble;
	public boolean wifi;
	public boolean gateway;
	public boolean nfc_card;
	public boolean nfc_phone;	
	public boolean code;
	public boolean channel_mode;
	public String netcode_type;
	public boolean emergency_open;
    public String keypad_illumination;
	public boolean remote_instant_locking;
	public boolean remote_instant_unlocking;
	public boolean remote_schedule_unlocking;
	public boolean ble_dual_antenna;
	public boolean ble_auto_unlock;
	public boolean ble_manual_locking;
	public boolean lock_down;
	public boolean double_auth;
	public boolean touch_random_digits;
	public boolean touch_ignore_prefix;
    public boolean locking_status_led;
    public boolean no_disturb;
    public boolean mute;
    public String auto_locking_type;
    /**
     * Each min/max pair bounds one setting, such as the auto-locking delay or the digits and
     * length of a code.
     */
    public int auto_locking_delay_min;
    public int auto_locking_delay_max;
    public int code_min_digit;
    public int code_max_digit;
    public int code_min_length;
    public int code_max_length;
    public String access_right;

    public String file_url;

    @Deprecated
    public boolean net_code;
}
