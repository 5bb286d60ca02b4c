/*
 * Latest DID_FID_SN recorded for a DID and FID pair, accepted by createOrUpdate.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSLatestSnFid implements CreateOrUpdatable {

    public String DID;
    public String FID;
    public String DID_FID_SN;

}
