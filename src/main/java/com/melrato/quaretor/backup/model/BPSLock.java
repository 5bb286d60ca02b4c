/*
 * Lock record in the backup. It is Updatable and Deletable but not Creatable, so generic create
 * does not accept it; new locks go up inside a LockItem through createLock. It carries settings,
 * version, status and change flags, and the downloader fills its locks array with it.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.Deletable;
import com.melrato.quaretor.backup.Updatable;

public class BPSLock implements Updatable, Deletable {

    /**
     * String names for lock properties. Most equal a field name, but "dst" covers the several dst_
     * fields and has no field of its own.
     */
    public static class PropertyName {
        public static final String auto_locking_delay = "auto_locking_delay";
        public static final String is_channel_mode = "is_channel_mode";
        public static final String is_mute = "is_mute";
        public static final String code_free_mode = "code_free_mode";
        public static final String dst = "dst";
        public static final String keypad_illum = "keypad_illum";
        public static final String day_lock_out = "day_lock_out";
        public static final String is_locking_status_led_enabled = "is_locking_status_led_enabled";
        public static final String feature_selection = "feature_selection";
        public static final String is_lock_down_enabled = "is_lock_down_enabled";
        public static final String netcode_mode = "netcode_mode";
    }

    public String DID;
    public String nick_name;
    public String name;
    public String mac_address;
    public int auto_locking_delay;
    /**
     * A BPSLock built with new starts with netcode_mode 1, not 0.
     */
    public int netcode_mode = 1;
    public boolean is_channel_mode;
    public boolean is_mute;
    public int roll;
    public String code_free_mode;
    public String country;
    public boolean is_card_enabled;
    public boolean is_netcode_enabled;
    public boolean is_code_enabled;
    public int create_date;
    public int dst_start_month;
    public int dst_start_day;
    public int dst_start_hour;
    public int dst_end_month;
    public int dst_end_day;
    public boolean dst_enable;
    public boolean dst_use_default;
    public String keypad_illum;
    public int keypad_illum_start;
    public int keypad_illum_end;
    public String day_lock_out;
    public boolean is_all_clients_inherited;
    public String firmware_version;
    /**
     * Both version strings start as "06" on a new instance; firmware_version has no default.
     */
    public String start_version = "06";
    public String end_version = "06";
    public boolean is_name_changed;
    /**
     * These flags sit beside the values they name and are sent as plain booleans.
     */
    public boolean is_mute_changed;
    public boolean is_channel_mode_changed;
    public boolean is_netcode_mode_changed;
    public String last_log_sn;
    public boolean is_hidden;
    public boolean is_claimed;
    public boolean is_cancelling_emergency_open;
    public boolean is_lock_down_enabled;
    public boolean is_locking_status_led_enabled;
    public int battery_status;
    public int battery_updated;

}
