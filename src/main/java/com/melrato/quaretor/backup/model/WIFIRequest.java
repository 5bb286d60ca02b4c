/*
 * Data holder for a timed Wi-Fi request. Its operation is kept in the server's string form and
 * exposed as a WIFIOperation, converted through fromServerOp on read and serverOp on write.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.keybutler.ota.model.WIFIOperation;

public class WIFIRequest implements CreateOrUpdatable{
    public String DID;
    public int seq;
    public int start_date;
    public int end_date;
    public int roll;
    public int status;
    public int serial;
    private String operation;

    public WIFIOperation getOperation() { return WIFIOperation.fromServerOp(operation); }

    public void setOperation(WIFIOperation op) { operation = op.serverOp; }
}
