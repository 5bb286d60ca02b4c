/*
 * Stand-in for BlinkupPacket of the BlinkUp vendor SDK (com.drarevel.blinkup), which no package registry
 * serves. The packet holds the launching intent's text extras (mode, network details, siteid, token) as
 * key=value lines, sorted by key.
 */
package com.drarevel.blinkup;

import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.TreeSet;

public class BlinkupPacket {
    private final byte[] data;

    private BlinkupPacket(byte[] data) {
        this.data = data;
    }

    /**
     * Null when the intent has no mode, as nothing can be sent then.
     */
    public static BlinkupPacket createFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.getString("mode") == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<String>(extras.keySet())) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("apiKey")) {
                text.append(key).append('=').append(value).append('\n');
            }
        }
        return new BlinkupPacket(text.toString().getBytes(Charset.forName("UTF-8")));
    }

    byte[] getData() {
        return data;
    }
}
