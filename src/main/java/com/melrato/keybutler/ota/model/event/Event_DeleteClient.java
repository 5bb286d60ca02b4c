/*
 * Handles an admin deleting a key. execute() removes the credential for DID from the core database
 * and, on SUCCESS, queues a delete-result request back. It then records, shows and notifies the
 * event.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.request.Request_DeleteClientResult;
import com.melrato.keybutler.util.Dates;

public class Event_DeleteClient extends Event {

	@Override
	public void execute() {
		Result core = mCoreDB.clientDeleteCredential(DID, getSeqNumber(), getRollNumber());
		if (core == Result.SUCCESS) {
			// The reply reuses action_url and the same seq and roll numbers, and it is queued
			// before the event is recorded.
			Request_DeleteClientResult req = new Request_DeleteClientResult(mContext,
					action_url, getSeqNumber(), getRollNumber());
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
		return mContext.getString(R.string.key_deleted);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		// The sender is shown as the admin here, not as a client.
		b.setAdmin(sender_email, this.getLatestSenderName());
		b.setLock(this.getLatestLockName());
	}
}
