/*
 * Round-trips events through the backup records that toCreateOrUpdatable chooses by operation: an
 * OTAEvent for CONFIRM_CLIENT_RESULT and a BPSEvent for the local operations. Each record goes
 * through Json.toString and Json.toObject, so fields the JSON mapping drops would show up as
 * failures. The event helper fills every field the checks read.
 */
package com.melrato.quaretor.backup.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;
import com.melrato.keybutler.util.Json;

import org.junit.Test;
import org.junit.runner.RunWith;

/** OTA and local events to their backup records (as JSON) and back: operations and accept answers. */
@RunWith(KeyButlerTestRunner.class)
public class EventBackupFormTest {

    /**
     * Builds an Event_Unknown with fixed fields; created_epoch has a fraction (.7) so that the
     * tests can see it dropped.
     */
    private static Event event(String id, Operation op, TriBoolean accepted) {
        Event e = new Event_Unknown();
        e.id = id;
        e.operation = op.name();
        e.created_epoch = "1500000000.7";
        e.DID = "0102030405060708090a0b0c0d0e0f10";
        e.lock_name = "Front door";
        e.sender_uuid = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
        e.sender_name = "Ann";
        e.isReadOnApp = true;
        e.isAccepted = accepted;
        return e;
    }

    @Test
    public void otaAndLocalEventsSurviveTheirBackupForm() {
        // toCreateOrUpdatable returns Object, so the record's type is checked before it is cast
        // through JSON.
        Object ota = event("u-1", Operation.CONFIRM_CLIENT_RESULT, TriBoolean.FALSE).toCreateOrUpdatable();
        assertTrue(ota instanceof OTAEvent);
        OTAEvent otaRecord = Json.toObject(Json.toString(ota), OTAEvent.class);
        assertEquals("CONFIRM_CLIENT_RESULT", otaRecord.operation);
        // "1500000000.7" becomes 1500000000: the fraction is cut off, not rounded up to
        // 1500000001.
        assertEquals(1500000000, otaRecord.create_date);
        Event otaBack = otaRecord.toEvent();
        assertSame(Operation.CONFIRM_CLIENT_RESULT, otaBack.getOperation());
        assertSame(TriBoolean.FALSE, otaBack.isAccepted);
        assertEquals("u-1", otaBack.id);
        // On the way back the epoch is the whole seconds as a string, with no fraction.
        assertEquals("1500000000", otaBack.created_epoch);
        assertEquals("a1b2c3d4e5f60718293a4b5c6d7e8f90", otaBack.sender_uuid);
        assertTrue(otaBack.isReadOnApp);

        Object local = event("u-2", Operation.LOCAL_AUTO_UNLOCK, TriBoolean.TRUE).toCreateOrUpdatable();
        assertTrue(local instanceof BPSEvent);
        Event localBack = Json.toObject(Json.toString(local), BPSEvent.class).toEvent();
        assertSame(Operation.LOCAL_AUTO_UNLOCK, localBack.getOperation());
        assertSame(TriBoolean.TRUE, localBack.isAccepted);
        assertEquals("Front door", localBack.lock_name);

        // An unanswered event and a record written without an answer both read back as OTHER.
        BPSEvent unanswered = BPSEvent.fromEvent(event("u-3", Operation.LOCAL_CLAIM_LOCK, TriBoolean.OTHER));
        // OTHER is kept through the record, not turned into FALSE.
        assertSame(TriBoolean.OTHER, unanswered.toEvent().isAccepted);
        BPSEvent bare = new BPSEvent();
        // A bare record carries only the backup form of the operation's name (backupOp), so
        // toEvent must map it back to the operation and default the answer to OTHER.
        bare.operation = Operation.LOCAL_DENOUNCE_LOCK.backupOp;
        assertSame(TriBoolean.OTHER, bare.toEvent().isAccepted);

        // A record whose operation this app does not know is dropped.
        OTAEvent foreign = new OTAEvent();
        foreign.operation = "SOMETHING_NEW";
        // toEvent gives null for an unknown operation instead of throwing.
        assertNull(foreign.toEvent());
    }

    /** The creation time keeps its seconds in both backup forms. */
    @Test
    public void creationTimeKeepsItsSeconds() {
        Event e = event("u-4", Operation.CONFIRM_CLIENT_RESULT, TriBoolean.TRUE);
        // 1500000063 is 1 minute and 3 seconds after a whole minute (1500000000 divides by 60), so
        // any rounding to minutes would give 1500000060.
        e.created_epoch = "1500000063";
        assertEquals(1500000063, OTAEvent.fromEvent(e).create_date);
        assertEquals(1500000063, BPSEvent.fromEvent(e).create_date);
    }
}
