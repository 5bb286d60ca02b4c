/*
 * Records an automatic unlock attempt made on the device so it can appear in the event list;
 * execute does nothing. The constructor fills the fields a server event would carry, using a
 * random id and a creation time in epoch seconds. setError marks the attempt as failed, so title
 * reports the BLE error instead of success.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class LocalEvent_AutoUnlock extends Event {
	public LocalEvent_AutoUnlock(Context context, String DID, String lockName) {
		initTransientFields(context);
		id = UUID.randomUUID().toString();
		operation = Operation.LOCAL_AUTO_UNLOCK.name();
		// Milliseconds divided by 1000 as a long give whole seconds, stored as a string; for
		// example, 5999 ms becomes "5".
		created_epoch = ""+new Date().getTime()/1000;
		
		this.DID = DID;
		lock_name = lockName;
	}
	
	public void setError(BleErrorType error) {
		this.bleErrorType = error;
	}
	
	@Override
	public void execute() {
		
	}

	@Override
	public String title() {
		String title ;
		// A null bleErrorType means success, and the lock name is inserted into the success
		// string; otherwise the error type builds the title.
		if(bleErrorType == null)
			title = String.format(mContext.getString(R.string.AutoUnlock_Success), lock_name);
		else
			title = bleErrorType.title(mContext, lock_name);

		return title;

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
