/*
 * Admin record from the backup, also carried inside LockItem; it has no operation marker.
 */
package com.melrato.quaretor.backup.model;

public class BPSAdmin {

    public String DID_FID_Key;
    public String auto_FID;
    public String auto_DID;
    public String DID_FID_SN;
    public boolean is_name_changed;

}
