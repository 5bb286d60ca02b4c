/*
 * Applies an admin's suspend or restore of a key. execute() passes the flag and encrypted data
 * from message, with seq, roll and timestamp, to the core database. On SUCCESS it queues a result
 * request carrying those values and records, shows and notifies the event. ABORT_ACTION records it
 * silently, WRITING_FAILED records nothing, and other results throw.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.Request_SuspendRestoreResult;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_SuspendRestore extends Event {

	@Override
	public void execute() {
		Result core = mCoreDB.clientSuspendRestore(DID, 
				getSeqNumber(), getRollNumber(), 
				timestamp_in_millis, getEncryptedData(), isSuspended());
		if (core == Result.SUCCESS) {
			Request_SuspendRestoreResult req = new Request_SuspendRestoreResult(mContext,
					DID, sender_uuid, getRollNumber(), getSeqNumber(), timestamp_in_millis, isSuspended());
			mPendingRequestMaker.put(req);
			mEventKeeper.add(id);
			mVisibleEventKeeper.add(this);
			trySetEventAsRead(id);
			sendNotification();
			refreshUIForAll(mContext);
		}else if (core == Result.ABORT_ACTION) {
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		}else if (core == Result.WRITING_FAILED) {
			// Do nothing.
		}else{throw new IllegalArgumentException();}
	}

	@Override
	public String title() {
		return (isSuspended())? 
				mContext.getString(R.string.key_suspended):
				mContext.getString(R.string.key_restored);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setAdmin(sender_email, this.getLatestSenderName());
		b.setLock(this.getLatestLockName());
	}
	
	/**
	 * The first two characters of message carry the flag: "01" means suspended and anything else
	 * means restored. message must be at least two characters long or substring throws.
	 */
	private boolean isSuspended() {
		return message.substring(0, 2).equals("01");
	}
	
	/**
	 * Everything after the two-character flag: "01A0B1" yields the bytes converted from "A0B1".
	 */
	private byte[] getEncryptedData() {
		return Bytes.toByteArray(message.substring(2, message.length()));
	}
}
