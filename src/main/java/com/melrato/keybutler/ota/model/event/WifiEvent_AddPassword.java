/*
 * Reports a failed attempt to add a password to a lock over Wi-Fi, built from an uplink plus the
 * lock and client names. The uplink's status number is stored, and setBriefing maps it back to an
 * UplinkStatus to pick a detail text. The title always uses the failure string with the client and
 * lock names. execute does nothing.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.UplinkStatus;
import com.melrato.keybutler.util.Dates;

import java.util.Date;
import java.util.UUID;

public class WifiEvent_AddPassword extends Event {
	public WifiEvent_AddPassword(Context context, Uplink uplink, String lockName, String clientName) {
		initTransientFields(context);
		id = UUID.randomUUID().toString();
		operation = Operation.WIFI_ADD_PASSWORD.name();
		created_epoch = ""+new Date().getTime()/1000;
		
		DID = uplink.DID;
		lock_name = lockName;
		sender_name = clientName;
		// status keeps the numeric form so it can be stored with the event and converted back with
		// UplinkStatus.getByNumber.
		status = uplink.statusNumber();
	}
	@Override
	public void execute() {
	}
	@Override
	public String title() {
		String result = String.format(mContext.getString(R.string.WifiAddPasswordFail), sender_name, lock_name);
		return result;
	}
	@Override
	public String message() {
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setLock(getLatestLockName());
		// details starts empty, so statuses with no case below produce empty details.
		String details = new String();
		UplinkStatus upStatus = UplinkStatus.getByNumber(status);
		// Only the four add-password failure statuses have their own text; any other status falls
		// to default and leaves details empty.
		switch (upStatus) {
		case AddPasswordNoEntry:
			details = mContext.getString(R.string.AddPasswordNoEntry);
			break;
		case AddPasswordFIDCollision:
			details = mContext.getString(R.string.AddPasswordFIDCollision);
			break;
		case AddPasswordUnsopportedLength:
			details = mContext.getString(R.string.AddPasswordUnsopportedLength);
			break;
		case AddPasswordDuplicate:
			details = mContext.getString(R.string.AddPasswordDuplicate);
			break;
		default:
			break;
		}
		b.setDetails(details);
	}

}
