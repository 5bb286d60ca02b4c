/*
 * Acknowledges a received suspend or restore by posting an event tagged SUSPEND_RESTORE_RECEIVED.
 * The event carries the DID, the FID as account_uuid, roll and sequence as strings, and the given
 * timestamp, with version "2". Unlike Request_SuspendRestore, it reads no stored data and sends no
 * encrypted payload.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;

public class Request_SuspendRestoreResult extends Request {

	public final String DID, FID;
	public final int roll, seq;
	public final long timestampInMillis;
	/**
	 * This flag is the event's only content beyond its identifiers and timestamp.
	 */
	public final boolean isSuspended;
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_SuspendRestoreResult(Context context, String DID,
			String FID, int roll, int seq,
			long timestampInMillis, boolean isSuspended) {
		super(Operation.SUSPEND_RESTORE_RECEIVED);
		this.DID = DID;
		this.FID = FID;
		this.roll = roll;
		this.seq = seq;
		this.timestampInMillis = timestampInMillis;
		this.isSuspended = isSuspended;
		
		initTransientFields(context);
	}

	@Override
	public Result execute() {
		super.execute();
		Event e = makeEvent();
		return EventApi.addEvent(mInfos.getToken(), e);
	}

	private Event makeEvent() {
		Event e = new Event_Unknown();
		e.operation = operation.name();
		e.DID = this.DID;
		e.roll_number = roll + "";
		e.seq_number = seq + "";
		e.account_uuid = this.FID;
		e.timestamp_in_millis = this.timestampInMillis;
		// The message is only the state prefix: true gives "01", false gives "00", with nothing
		// after it.
		e.message = this.isSuspended ? "01": "00";
		e.version = "2";
		return e;
	}
}
