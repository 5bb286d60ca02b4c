/*
 * Plain data holder for a Wi-Fi and gateway state record: every field is public and is read or
 * written directly, and the class adds no behavior beyond marking itself CreateOrUpdatable.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;

public class WIFIInfo implements CreateOrUpdatable{
    public String token;
    public String plan_id;
    public boolean is_paired;
    public boolean is_ssid_set;
    public boolean is_on;
    public String ssid;
    public String password;
    public boolean is_on_changed;
    public String imp_mac_address;
    public boolean gateway_paired_by_others;
    public boolean is_gateway;
    public String gateway_model_name;
    public String gateway_firmware_version;
    public String imp_device_id;
    public String auto_DID;
    public String imp_code_version;
    public int last_connected;
    public int request_serial;
}
