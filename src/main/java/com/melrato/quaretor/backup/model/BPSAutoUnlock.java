/*
 * Auto-unlock settings keyed by auto_DID, accepted by the uploader's createOrUpdate.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSAutoUnlock implements CreateOrUpdatable {

    public String auto_DID;
    public boolean is_on;
    public int threshold;
    public boolean is_vibrate;
    public int mode;

}
