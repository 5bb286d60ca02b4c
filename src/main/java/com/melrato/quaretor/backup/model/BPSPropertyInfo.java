/*
 * Property change record naming a table, property and instance, with sync flags for lock and user.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;

public class BPSPropertyInfo implements CreateOrUpdatable, Deletable {

    public long modified_in_millis;
    public boolean require_sync_to_lock;
    public boolean require_sync_to_user;
    public String table_name;
    public String property_name;
    public String instance_id;
    /**
     * Starts as an empty string, unlike the other string fields, which start as null.
     */
    public String instance_id_2 = "";

}
