/*
 * Records on the device that a lock was claimed; execute does nothing. The constructor looks up
 * the lock's name from the stored infos by DID. title is a fixed string, and the briefing shows
 * the time and the latest lock name.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_ClaimLock extends Event {
	public LocalEvent_ClaimLock(Context context, String DID) {
		initTransientFields(context);
		id = UUID.randomUUID().toString();
		operation = Operation.LOCAL_CLAIM_LOCK.name();
		created_epoch = ""+new Date().getTime()/1000;
		
		this.DID = DID;
		// The name is read once here and kept in lock_name, while the briefing shows
		// getLatestLockName instead.
		lock_name = mInfos.getLockNameByDID(DID);
	}

	@Override
	public void execute() {
		
	}

	@Override
	public String title() {
		return mContext.getString(R.string.lock_claimed);
	}

	@Override
	public String message() {
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setLock(getLatestLockName());
	}
}
