/*
 * Upload entry for the createLock operation, bundling a lock with its admin, client and their
 * accounts under one backup number.
 */
package com.melrato.quaretor.backup;

import com.melrato.quaretor.backup.model.BPSAccount;
import com.melrato.quaretor.backup.model.BPSAdmin;
import com.melrato.quaretor.backup.model.BPSClient;
import com.melrato.quaretor.backup.model.BPSLock;

public class LockItem implements Item {

    public final String op = "createLock";
    public int num;
    public BPSAdmin admin;
    public BPSAccount admin_account;
    public BPSLock lock;
    public BPSClient client;
    public BPSAccount client_account;

}
