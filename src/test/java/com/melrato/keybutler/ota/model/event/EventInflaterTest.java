/*
 * Runs fixed server event JSON through EventInflater.inflateFromServer and checks which Event
 * subclass each operation string yields, and which fields are copied onto it. setUp must run
 * before each test so that the storage singletons find an application context. Every case builds
 * its JSON with serverJson and changes only the id and the operation, so the same field values can
 * be checked on any result.
 */
package com.melrato.keybutler.ota.model.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.KeyButlerTestRunner;
import com.melrato.keybutler.ota.model.EventType;
import com.melrato.keybutler.ota.model.Operation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Server event JSON becomes the event class of its operation; an unknown operation an Event_Unknown. */
@RunWith(KeyButlerTestRunner.class)
public class EventInflaterTest {

    /**
     * Application context from Robolectric, passed to every inflate call and also set as MyApp's
     * context.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The storage singletons read MyApp's context; IsAppRun keeps CoreDB from opening the setup screen.
        MyApp.mContext = mContext;
        MyApp.IsAppRun = true;
    }

    /**
     * Every field except id and operation is fixed; created_epoch, seq_number and roll_number
     * arrive as JSON strings, not numbers, and DID and sender_uuid are hex strings.
     */
    private static String serverJson(String id, String operation) {
        return "{\"id\":\"" + id + "\",\"operation\":\"" + operation + "\","
                + "\"created_epoch\":\"1500000000.75\",\"seq_number\":\"12\",\"roll_number\":\"3\","
                + "\"DID\":\"0102030405060708090a0b0c0d0e0f10\","
                + "\"action_url\":\"https://backend.example/api/ota/5/\","
                + "\"sender_uuid\":\"a1b2c3d4e5f60718293a4b5c6d7e8f90\",\"sender_email\":\"admin@example.com\","
                + "\"lock_name\":\"Front door\",\"message\":\"TRUE\",\"valid\":true,\"is_read\":false}";
    }

    @Test
    public void inflatesEachOperationToItsEventClass() {
        Event first = EventInflater.inflateFromServer(mContext, serverJson("7", "FIRST_CREDENTIAL"));
        assertTrue(first instanceof Event_FirstCredential);
        assertSame(Operation.FIRST_CREDENTIAL, first.getOperation());
        assertSame(EventType.OTA, first.getType());
        assertEquals("7", first.id);
        assertEquals("0102030405060708090a0b0c0d0e0f10", first.DID);
        assertEquals(12, first.getSeqNumber());
        assertEquals(3, first.getRollNumber());
        assertEquals("https://backend.example/api/ota/5/", first.action_url);
        assertTrue(first.valid);
        // The epoch of 1500000000.75 seconds comes back as 1500000000000 ms, so the fractional
        // 0.75 is dropped rather than kept as 750 ms.
        assertEquals(1500000000000L, first.getSortingDate().getTime());
        // idForDB joins a type label to the id, giving "OTA 7" here and "WIFI 12" for the wifi
        // event below.
        assertEquals("OTA 7", first.idForDB());

        // ADD_CLIENT_REJECTED maps to Event_AddClientResult, so one class serves more than one
        // operation.
        assertTrue(EventInflater.inflateFromServer(mContext, serverJson("8", "ADD_CLIENT_REJECTED"))
                instanceof Event_AddClientResult);
        assertTrue(EventInflater.inflateFromServer(mContext, serverJson("9", "UPDATE_CREDENTIAL"))
                instanceof Event_UpdateCredential);
        Event reply = EventInflater.inflateFromServer(mContext, serverJson("10", "CONFIRM_CLIENT_RESULT"));
        assertTrue(reply instanceof Event_ConfirmCientResult);
        assertEquals("TRUE", reply.message);
        // From the same JSON, LOCAL_AUTO_UNLOCK yields a LOCAL event type rather than OTA.
        assertSame(EventType.LOCAL,
                EventInflater.inflateFromServer(mContext, serverJson("11", "LOCAL_AUTO_UNLOCK")).getType());
        Event wifi = EventInflater.inflateFromServer(mContext, serverJson("12", "WIFI_ADD_PASSWORD"));
        assertTrue(wifi instanceof WifiEvent_AddPassword);
        assertEquals("WIFI 12", wifi.idForDB());

        // A known operation without its own class, and one the app does not know.
        Event sync = EventInflater.inflateFromServer(mContext, serverJson("13", "SYNC_CLIENTS"));
        // Compares the exact class rather than using instanceof, so a subclass of Event_Unknown
        // would fail here.
        assertSame(Event_Unknown.class, sync.getClass());
        assertSame(Operation.SYNC_CLIENTS, sync.getOperation());
        Event unknown = EventInflater.inflateFromServer(mContext, serverJson("14", "SOMETHING_NEW"));
        assertSame(Event_Unknown.class, unknown.getClass());
        assertEquals("14", unknown.id);
        // An unrecognised operation string still inflates and keeps its id, but asking it for its
        // Operation throws IllegalArgumentException.
        try {
            unknown.getOperation();
            fail("an unknown operation has no Operation");
        } catch (IllegalArgumentException expected) {
        }
    }
}
