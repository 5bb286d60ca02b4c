/*
 * Maker channel and alert settings, accepted by createOrUpdate and downloaded into the params
 * array.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;

public class BPSParameter implements CreateOrUpdatable {

    public String maker_channel_key;
    public boolean maker_channel_self_unlocking;
    public boolean maker_channel_access_denied;
    public boolean alert_card_deleting;

}
