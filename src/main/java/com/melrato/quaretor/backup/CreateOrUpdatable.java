/*
 * Marker for model types that BackupUploader.createOrUpdate and Event.toCreateOrUpdatable accept.
 */
package com.melrato.quaretor.backup;

public interface CreateOrUpdatable {
}
