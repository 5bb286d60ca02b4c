/*
 * Handles a client's reply to a suspend or restore. The core database gets DID, the sender uuid,
 * seq, roll, the timestamp and the flag. SUCCESS records, shows and notifies the event;
 * ABORT_ACTION records it silently; WRITING_FAILED records nothing; other results throw.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Dates;

public class Event_SuspendRestoreResult extends Event {

	@Override
	public void execute() {
		Result core = mCoreDB.adminGotSuspendRestoreResult(DID, sender_uuid, 
				getSeqNumber(), getRollNumber(), timestamp_in_millis, isSuspended());
		if (core == Result.SUCCESS) {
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
				mContext.getString(R.string.client_key_suspended):
				mContext.getString(R.string.client_key_restored);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setClient(sender_email, this.getLatestSenderName());
		b.setLock(this.getLatestLockName());
	}

	/**
	 * Same rule as the admin-side event: a message starting with "01" means suspended and any
	 * other two leading characters mean restored. A shorter message makes substring throw.
	 */
	private boolean isSuspended() {
		return message.substring(0, 2).equals("01");
	}
}
