/*
 * Records the event and marks it read with no database work; it has no title, message or briefing.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;

public class Event_ConfirmClient extends Event {

	public Event_ConfirmClient() {}
	
	@Override
	public void execute() {
		mEventKeeper.add(id);
		trySetEventAsRead(id);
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
