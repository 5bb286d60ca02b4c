/*
 * Refreshes the sender's public account data: execute() fetches it by sender email and writes it
 * to the core database.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Event_UpdateAccount extends Event {

	@Override
	public void execute() {
		ResultWithData<PublicAccount> rd = AccountApi.getPublicInfo(this.sender_email);
		if (rd.result == Result.SUCCESS) {
			PublicAccount info = rd.data;
			Result core = mCoreDB.updateAccount(info);
			// Any result but WRITING_FAILED, ABORT_ACTION included, records the event; a failed
			// fetch or write leaves it unrecorded.
			if (core != Result.WRITING_FAILED) {
				mEventKeeper.add(this.id);
				trySetEventAsRead(this.id);
			}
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
