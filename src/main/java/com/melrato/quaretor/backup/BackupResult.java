/*
 * Per-item outcome of an upload, matched back to a queued item by num.
 */
package com.melrato.quaretor.backup;

public class BackupResult {
    public int num;
    public String error;
    public String exception;
}
