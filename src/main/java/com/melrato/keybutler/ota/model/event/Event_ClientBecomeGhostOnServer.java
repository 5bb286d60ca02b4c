/*
 * Marks the sender as a ghost on the server in the core database. On SUCCESS it records and
 * notifies the event. ABORT_ACTION records it silently, WRITING_FAILED leaves it unrecorded and
 * other results throw.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

public class Event_ClientBecomeGhostOnServer extends Event {

	@Override
	public void execute() {
		Result core = mCoreDB.clientBecomeGhostOnServer(Bytes.toByteArray(sender_uuid));
		if (core == Result.SUCCESS) {
			mEventKeeper.add(id);
			// The visible list gets a separate LocalEvent built from the sender's uuid, name and
			// email, not this event itself.
			Event e = new LocalEvent_ClientBecomeGhostOnServer(mContext, sender_uuid, sender_name, sender_email);
			mVisibleEventKeeper.add(e);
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
		return mContext.getString(R.string.client_become_ghost);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setClient(sender_email, this.getLatestSenderName());
		b.setDetails(b.getString(R.string.client_become_ghost_content));
	}
}
