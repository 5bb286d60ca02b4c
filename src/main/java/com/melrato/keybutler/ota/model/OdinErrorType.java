package com.melrato.keybutler.ota.model;

/**
 * Error kinds an event may carry; none is defined yet.
 */
public enum OdinErrorType {
}
