/*
 * Stand-in for Base64 of the BlinkUp vendor SDK (com.drarevel.blinkup), which no package registry
 * serves. The same decoding as android.util.Base64.
 */
package com.drarevel.blinkup;

public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
