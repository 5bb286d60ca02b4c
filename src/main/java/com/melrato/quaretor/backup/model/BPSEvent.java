/*
 * Backup form of an app Event with conversions both ways. toEvent builds the app object for signIn
 * and returns null when the operation string is not recognised. fromEvent builds this record from
 * an Event, turning the epoch string into whole seconds and the accept state into an int code.
 * odin_error_type and ble_error_type are not copied in either direction.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

public class BPSEvent implements CreateOrUpdatable, Deletable {

    public String uuid;
    public String operation;
    public int create_date;
    public boolean is_read;
    public String DID;
    public String lock_name;
    public String FID;
    public String user_name;
    public String user_email;
    public String message;
    public String version;
    public int is_accepted;
    public String url;
    public String odin_error_type;
    public String ble_error_type;

    public Event toEvent() {
        // An unrecognised operation string gives null here, and signIn then skips the record.
        Operation op = Operation.fromBackup(operation);
        if (op == null) return null;
        // The Event is always an Event_Unknown; the operation is stored as the enum name, not the
        // backup string.
        Event event = new Event_Unknown();
        event.id = uuid;
        event.operation = op.name();
        // Seconds become a decimal string, so 1500000000 becomes "1500000000", the form fromEvent
        // parses back.
        event.created_epoch = "" + create_date;
        event.isReadOnApp = is_read;
        event.DID = DID;
        event.lock_name = lock_name;
        event.sender_uuid = FID;
        event.sender_name = user_name;
        event.sender_email = user_email;
        event.message = message;
        event.version = version;
        event.action_url = url;
        // The int code is mapped back through TriBoolean.fromBackup, the reverse of backupCode in
        // fromEvent.
        event.isAccepted = TriBoolean.fromBackup(is_accepted);
        return event;
    }

    public static BPSEvent fromEvent(Event event) {
        BPSEvent bpsEvent = new BPSEvent();
        bpsEvent.uuid = event.id;
        // The backup string comes from the Operation's backupOp, the reverse of fromBackup in
        // toEvent.
        bpsEvent.operation = event.getOperation().backupOp;
        // The epoch string may carry a fraction, so it is parsed as a double and then truncated;
        // "1500000000.7" becomes 1500000000. A non-numeric value throws.
        bpsEvent.create_date = (int) Double.parseDouble(event.created_epoch);
        bpsEvent.is_read = event.isReadOnApp;
        bpsEvent.DID = event.DID;
        bpsEvent.lock_name = event.lock_name;
        bpsEvent.FID = event.sender_uuid;
        bpsEvent.user_name = event.sender_name;
        bpsEvent.user_email = event.sender_email;
        bpsEvent.message = event.message;
        bpsEvent.version = event.version;
        bpsEvent.url = event.action_url;
        // With no accept state, is_accepted keeps its default of 0.
        if (event.isAccepted != null) {
            bpsEvent.is_accepted = event.isAccepted.backupCode;
        }
        return bpsEvent;
    }

}
