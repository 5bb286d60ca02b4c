/*
 * Client record in the backup. The uploader's createOrUpdate and delete accept it, and the
 * downloader fills its clients array with it.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;

public class BPSClient implements CreateOrUpdatable, Deletable {

    /**
     * String names for a few client properties; each value equals the name of the field it
     * matches.
     */
    public static class PropertyName {
        public static final String dec_access_right = "dec_access_right";
        public static final String is_suspended = "is_suspended";
        public static final String state = "state";
    }

    public String DID_TID_Key;
    public String auto_FID;
    public String auto_DID;
    public String DID_FID_SN;
    public String DID_FID_Key;
    public int create_date;
    public String enc_access_right;
    public String dec_access_right;
    public int state;
    public boolean is_suspended;
    public String enc_suspend_value;
    public boolean one_time_used;
    public boolean update_access_right;

}
