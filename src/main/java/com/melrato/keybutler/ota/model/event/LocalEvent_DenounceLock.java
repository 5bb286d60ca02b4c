/*
 * Records on the device that a lock was denounced, keeping its DID and the name the caller passes
 * in rather than looking the name up. title inserts that name into a formatted string. execute
 * does nothing, and the briefing shows only the time and the lock.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_DenounceLock extends Event {
	public LocalEvent_DenounceLock(Context context, String DID, String lockName) {
		initTransientFields(context);
		id = UUID.randomUUID().toString();
		operation = Operation.LOCAL_DENOUNCE_LOCK.name();
		created_epoch = ""+new Date().getTime()/1000;
		
		this.DID = DID;
		lock_name = lockName;
	}

	@Override
	public void execute() {
	}

	@Override
	public String title() {
		// This uses the stored lock_name, whereas the briefing shows getLatestLockName.
		return String.format(mContext.getString(R.string.DenounceLock), lock_name);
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
