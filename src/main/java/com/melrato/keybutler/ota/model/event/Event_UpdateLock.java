/*
 * Refreshes a lock's stored details after a server update event. execute fetches the sender's
 * public account by email, then queries the lock by DID with the stored token, and passes both
 * with the roll number to the core database. If either query fails or the write returns
 * WRITING_FAILED, nothing is recorded. Otherwise the event is kept and marked read, but it is not
 * added to the visible events, and title, message and briefing are all empty.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Event_UpdateLock extends Event {
	
	@Override
	public void execute() {		
		// Query admin information.
		ResultWithData<PublicAccount> rd1 = AccountApi.getPublicInfo(sender_email);
		if(rd1.result==Result.SUCCESS) {
			PublicAccount accountInfo = rd1.data;
			
			ResultWithData<LockInfo> rd2 = LockApi.query(mInfos.getToken(), DID);
			if(rd2.result == Result.SUCCESS) {
				LockInfo lockInfo = rd2.data;
				Result core = mCoreDB.updateLock(lockInfo, accountInfo, getRollNumber());
				// Every result other than WRITING_FAILED, including ABORT_ACTION and unexpected
				// codes, records the event and marks it read.
				if(core!=Result.WRITING_FAILED) {
					if(core!=Result.SUCCESS){
						core = Result.ABORT_ACTION;
					}
					mEventKeeper.add(id);
					trySetEventAsRead(id);
				}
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
