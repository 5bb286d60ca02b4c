/*
 * Marker for model types that may be queued with BackupUploader.update.
 */
package com.melrato.quaretor.backup;

public interface Updatable {
}
