/*
 * Marker for model types that may be queued with BackupUploader.delete.
 */
package com.melrato.quaretor.backup;

public interface Deletable {
}
