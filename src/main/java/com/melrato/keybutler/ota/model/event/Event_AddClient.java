/*
 * An add-client event with empty title and message and no briefing; execute records its id as
 * handled and reports it read.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;

public class Event_AddClient extends Event {
	
	@Override
	public String title() {
		return "";
	}

	@Override
	public String message() {
		return "";
	}

	@Override
	public void setBriefing(BriefingController briefingController) {
		
	}

	@Override
	public void execute() {
		mEventKeeper.add(this.id);
		trySetEventAsRead(this.id);
	}
	
}
