/*
 * Sends a lock's suspend or restore state for one account to the server as an event. execute looks
 * up stored SuspendRestoreData by DID, FID, roll and sequence. If none is found, it returns
 * ABORT_ACTION without any network call. Otherwise makeEvent packs the data into an Event_Unknown,
 * and EventApi.addEvent posts it with the session token.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.Event_Unknown;
import com.melrato.keybutler.util.Bytes;

public class Request_SuspendRestore extends Request {

	public final String DID, FID;
	/**
	 * These act as the lookup key for the stored data and also become the event's roll_number and
	 * seq_number.
	 */
	public final int roll, seq;
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_SuspendRestore(Context context, String DID,
			String FID, int roll, int seq) {
		super(Operation.SUSPEND_RESTORE);
		
		this.DID = DID;
		this.FID = FID;
		this.roll = roll;
		this.seq = seq;
		
		initTransientFields(context);
	}

	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		
		SuspendRestoreData data = mInfos.getSuspendRestoreData(DID,//
				FID, roll, seq);
		if(data == null) {
			return Result.ABORT_ACTION;
		}
		
		Event e = makeEvent(data);
		
		return EventApi.addEvent(mInfos.getToken(), e);
	}

	/**
	 * The message is a state prefix followed by the encrypted payload as hex text. The prefix is
	 * "01" when suspended and "00" otherwise.
	 */
	private Event makeEvent(SuspendRestoreData data) {
		String s = data.isSuspended ? "01": "00";
		String message = s + Bytes.toHexString(data.encryptedData);
		
		Event e = new Event_Unknown();
		// operation is the one set in the constructor, SUSPEND_RESTORE, and its enum name is what
		// gets sent.
		e.operation = operation.name();
		e.DID = this.DID;
		// The numbers become decimal strings by concatenation; for example, roll 3 and seq 12 give
		// "3" and "12".
		e.roll_number = roll + "";
		e.seq_number = seq + "";
		// The FID is sent as the event's account_uuid.
		e.account_uuid = this.FID;
		e.timestamp_in_millis = data.timestampInMillis;
		e.message = message;
		e.version = "2";
		
		return e;
	}

	// ============================================================
	//                   type : SuspendRestoreData
	// ============================================================
	public static class SuspendRestoreData {
		/**
		 * timestampInMillis becomes the event timestamp, isSuspended picks the message prefix, and
		 * encryptedData follows that prefix as hex.
		 */
		public long timestampInMillis;
		public boolean isSuspended;
		public byte[] encryptedData;
	}
}
