/*
 * Marker for model types that may be queued with BackupUploader.create.
 */
package com.melrato.quaretor.backup;

public interface Creatable {
}
