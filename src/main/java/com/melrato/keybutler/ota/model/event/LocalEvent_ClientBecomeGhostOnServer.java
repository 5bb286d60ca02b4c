/*
 * Records that a client became a ghost on the server. The client's FID, name and email are kept as
 * the sender so the event list and briefing can show that client. execute does nothing, and the
 * briefing adds a fixed explanatory text.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_ClientBecomeGhostOnServer extends Event {
	public LocalEvent_ClientBecomeGhostOnServer(Context context, String FID, String name, String email) {
		initTransientFields(context);
		id = UUID.randomUUID().toString();
		operation = Operation.LOCAL_CLIENT_BECOME_GHOST_ON_SERVER.name();
		created_epoch = ""+new Date().getTime()/1000;
		
		// The client's FID goes into sender_uuid, the field the other events use for the sender's
		// id.
		sender_uuid = FID;
		sender_name = name;
		sender_email = email;
	}

	@Override
	public void execute() {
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
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setClient(sender_email, getLatestSenderName());
		// The detail text comes from the controller's getString, not from this event's context.
		b.setDetails(b.getString(R.string.client_become_ghost_content));
	}
}
