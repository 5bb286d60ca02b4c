/*
 * Does no work in execute(), so the event is never recorded or marked read. It shows the unknown
 * text as both title and message.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;

public class Event_Unknown extends Event {

	@Override
	public void execute() {}

	@Override
	public String title() {
		return mContext.getString(R.string.unknown);
	}

	@Override
	public String message() {
		return mContext.getString(R.string.unknown);
	}

	@Override
	public void setBriefing(BriefingController b) {
		
	}
}
