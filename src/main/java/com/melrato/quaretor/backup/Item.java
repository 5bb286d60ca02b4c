/*
 * Marker type for entries in BackupUploader's item list; GeneralItem and LockItem implement it.
 */
package com.melrato.quaretor.backup;

public interface Item {
}
