/*
 * Holds custom permission name strings as constants for code in this package.
 */
package com.melrato.ble.lime;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melrato.keybutler.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE="com.melrato.ble.quaretor.permission.JPUSH_MESSAGE";
    }
}
