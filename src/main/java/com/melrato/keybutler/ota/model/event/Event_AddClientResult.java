/*
 * Handles a client's reply to an admin's add-client request. execute() passes the reply to the
 * core database. Only on SUCCESS does it record the event id, add the event to the visible list,
 * mark it read, notify and refresh the UI. title(), message() and setBriefing() then render the
 * stored event.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_AddClientResult extends Event {

	@Override
	public void execute() {
		// Accepted only when the operation is exactly ADD_CLIENT_ACCEPTED; every other operation
		// counts as a rejection, for both the database call and the title.
		boolean accept = (getOperation() == Operation.ADD_CLIENT_ACCEPTED);
		byte[] FID = Bytes.toByteArray(sender_uuid);
		Result core = mCoreDB.adminGotAddClientResult(DID, FID, sender_email, accept, 
				getSeqNumber(), getRollNumber());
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
		return (getOperation() == Operation.ADD_CLIENT_ACCEPTED)?
				mContext.getString(R.string.client_key_delivered):
				mContext.getString(R.string.client_key_rejected);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setClient(sender_email, this.getLatestSenderName());
		b.setLock(this.getLatestLockName());
	}
}
