/*
 * Enumerates access-count choices: no limit, or one time only.
 */
package com.melrato.keybutler.accessright.model;

public enum Count {
    NO_LIMIT,
    ONE_TIME,
    ;
}
