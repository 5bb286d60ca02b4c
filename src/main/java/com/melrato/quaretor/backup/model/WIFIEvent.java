/*
 * Backup form of an app Event for a Wi-Fi related record, converted both ways like BPSEvent. It
 * carries version and an int type, but no message or accept state. toEvent returns null for an
 * unrecognised operation string, and signIn then skips the record.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

public class WIFIEvent implements CreateOrUpdatable, Deletable {

    public String uuid;
    public String operation;
    public int create_date;
    public boolean is_read;
    public String DID;
    public String lock_name;
    public String FID;
    public String user_name;
    public String user_email;
    public String version;
    public int type;

    public Event toEvent() {
        // A null from fromBackup ends the conversion here and the record is dropped by signIn.
        Operation op = Operation.fromBackup(operation);
        if (op == null) return null;
        Event event = new Event_Unknown();
        event.id = uuid;
        event.operation = op.name();
        event.created_epoch = "" + create_date;
        event.isReadOnApp = is_read;
        event.DID = DID;
        event.lock_name = lock_name;
        event.sender_uuid = FID;
        event.sender_name = user_name;
        event.sender_email = user_email;
        event.version = version;
        // type is copied unchanged both ways, so fromEvent gives back the same int.
        event.type = type;
        return event;
    }

    public static WIFIEvent fromEvent(Event event) {
        WIFIEvent wifiEvent = new WIFIEvent();
        wifiEvent.uuid = event.id;
        wifiEvent.operation = event.getOperation().backupOp;
        // Fractional epochs are truncated, and a string that does not parse as a number throws
        // NumberFormatException.
        wifiEvent.create_date = (int) Double.parseDouble(event.created_epoch);
        wifiEvent.is_read = event.isReadOnApp;
        wifiEvent.DID = event.DID;
        wifiEvent.lock_name = event.lock_name;
        wifiEvent.FID = event.sender_uuid;
        wifiEvent.user_name = event.sender_name;
        wifiEvent.user_email = event.sender_email;
        wifiEvent.version = event.version;
        // Mirrors toEvent: type and version come back as they were stored.
        wifiEvent.type = event.type;
        return wifiEvent;
    }

}
