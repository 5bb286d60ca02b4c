/*
 * Temporary key record; the uploader can create or delete it but not update it.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.Creatable;
import com.melrato.quaretor.backup.Deletable;

public class BPSTempKey implements Creatable, Deletable {

    public String DID_TID_SN;
    public String DID_TID_Key;
    public String auto_DID;

}
