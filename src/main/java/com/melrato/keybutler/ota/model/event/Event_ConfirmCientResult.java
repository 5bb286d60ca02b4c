/*
 * Turns a client's reply to a confirm-client check into a ConfirmClientResult and passes it to the
 * core database. The event is recorded and marked read on SUCCESS or ABORT_ACTION only; other
 * results are ignored, and nothing is shown.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.ConfirmClientResult;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.TriBoolean;

public class Event_ConfirmCientResult extends Event {

	@Override
	public void execute() {
		// The message text is read as a TriBoolean: TRUE means the client says he is the client,
		// FALSE that he is not, and anything else maps to OTHER.
		TriBoolean clientReply = TriBoolean.valueOf(message);
		ConfirmClientResult result = 
				(clientReply == TriBoolean.TRUE)?
						ConfirmClientResult.CLIENT_REPLY_THAT_HE_IS_CLIENT : 
				(clientReply == TriBoolean.FALSE)?
						ConfirmClientResult.CLIENT_REPLY_THAT_HE_IS_NOT_CLIENT : 
				ConfirmClientResult.OTHER;
		Result r = mCoreDB.adminGotConfirmClientResult(DID, sender_uuid, getSeqNumber(), result);
		if (r == Result.SUCCESS || r == Result.ABORT_ACTION) {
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
