/*
 * Handles a client's confirmation that a key was deleted. The sender uuid is converted to FID and
 * passed with DID, seq and roll numbers to the core database. SUCCESS records, shows and notifies
 * the event; ABORT_ACTION records it silently; WRITING_FAILED records nothing; any other result
 * throws.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_DeleteClientResult extends Event {

	@Override
	public void execute() {
		byte[] FID = Bytes.toByteArray(sender_uuid);
		Result core = mCoreDB.adminGotDeleteCredentialResultFromClient(DID, FID, getSeqNumber(), getRollNumber());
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
		return mContext.getString(R.string.client_key_deleted);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		// The sender is shown as the client whose key was deleted.
		b.setClient(sender_email, this.getLatestSenderName());
		b.setLock(this.getLatestLockName());
	}
}
