/*
 * Latest roll and seq pair for a DID and FID, accepted by createOrUpdate.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSLatestRollSeq implements CreateOrUpdatable {

    public String DID;
    public String FID;
    public int roll;
    public int seq;

}
