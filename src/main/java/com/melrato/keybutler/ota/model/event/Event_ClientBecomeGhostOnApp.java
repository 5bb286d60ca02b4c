/*
 * Passes the sender's uuid to the core database's ghost-on-app update. The event is recorded and
 * marked read on SUCCESS or ABORT_ACTION, and any other result is ignored without throwing. It has
 * no title, message or briefing.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Bytes;

public class Event_ClientBecomeGhostOnApp extends Event {

	@Override
	public void execute() {
		Result core = mCoreDB.clientBecomeGhostOnApp(Bytes.toByteArray(sender_uuid));
		if (core == Result.SUCCESS || core == Result.ABORT_ACTION) {
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		}
	}

	@Override
	public String title() {
		return "";
	}

	@Override
	public String message() {
		return "";
	}

	@Override
	public void setBriefing(BriefingController b) {
		
	}

}
