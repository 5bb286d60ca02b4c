/*
 * Handles notice that another party has reclaimed a lock. execute() saves the lock's local name,
 * tells the core database, and on SUCCESS records, shows and notifies the event. The saved name is
 * what message() and setBriefing() display.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Checker;
import com.melrato.keybutler.util.Dates;

public class Event_ClaimLock extends Event {
	public String oldLockName = null;
	@Override
	public void execute() {
		
		/* The lock name is taken from the local db. */
		oldLockName = mInfos.getLockNameByDID(DID);		
		// The name is read before the core call, so the name shown later is the one stored when
		// the event ran.
		Result core = mCoreDB.adminsLockReclaimedByOthers(DID, roll_number);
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
		return mContext.getString(R.string.lock_reclaimed_by_others);
	}

	@Override
	public String message() {
		
		// Gives an empty message when no name was found, so a null name yields "".
		return (Checker.isNotNullOrEmpty(oldLockName))?
				mContext.getString(R.string.lock_name) + ": " + oldLockName : "";
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setDetails(b.getString(R.string.lock_reclaimed_by_others_content));
		if(Checker.isNotNullOrEmpty(oldLockName))b.setLock(oldLockName);
	}
}
