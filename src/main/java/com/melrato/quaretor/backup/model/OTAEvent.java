/*
 * Backup form of an app Event that also refers to a credential. toEvent and fromEvent match
 * BPSEvent's conversions, without version and url. fromEvent keeps only the credential's uuid.
 * toEvent copies the credential field as it stands, and credential_uuid is not used there.
 */
package com.melrato.quaretor.backup.model;

import com.melrato.quaretor.backup.CreateOrUpdatable;
import com.melrato.quaretor.backup.Deletable;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

public class OTAEvent implements CreateOrUpdatable, Deletable {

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
    public int is_accepted;
    public final Credential credential = null;
    public String credential_uuid;

    public Event toEvent() {
        // Unknown operation strings give null, and signIn then skips the record.
        Operation op = Operation.fromBackup(operation);
        if (op == null) return null;
        Event event = new Event_Unknown();
        event.id = uuid;
        event.operation = op.name();
        // Whole seconds are turned into a decimal string, the form fromEvent parses back.
        event.created_epoch = "" + create_date;
        event.isReadOnApp = is_read;
        event.DID = DID;
        event.lock_name = lock_name;
        event.sender_uuid = FID;
        event.sender_name = user_name;
        event.sender_email = user_email;
        event.message = message;
        // The stored int code is turned back into a TriBoolean.
        event.isAccepted = TriBoolean.fromBackup(is_accepted);
        event.credential = credential;
        return event;
    }

    public static OTAEvent fromEvent(Event event) {
        OTAEvent otaEvent = new OTAEvent();
        otaEvent.uuid = event.id;
        otaEvent.operation = event.getOperation().backupOp;
        // The double-to-int cast truncates toward zero, and values above int range become
        // Integer.MAX_VALUE.
        otaEvent.create_date = (int) Double.parseDouble(event.created_epoch);
        otaEvent.is_read = event.isReadOnApp;
        otaEvent.DID = event.DID;
        otaEvent.lock_name = event.lock_name;
        otaEvent.FID = event.sender_uuid;
        otaEvent.user_name = event.sender_name;
        otaEvent.user_email = event.sender_email;
        otaEvent.message = event.message;
        // With no accept state, is_accepted keeps its default of 0.
        if (event.isAccepted != null) {
            otaEvent.is_accepted = event.isAccepted.backupCode;
        }
        // Only the credential's uuid is kept; with no credential, credential_uuid stays null.
        if (event.credential != null) {
            otaEvent.credential_uuid = event.credential.uuid;
        }
        return otaEvent;
    }

}
