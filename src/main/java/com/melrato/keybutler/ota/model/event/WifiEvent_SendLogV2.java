/*
 * Records a lock log entry received over Wi-Fi that needs a notification, using the caller's
 * timestamp as the creation time. The log event is stored by its number in type. title and
 * setBriefing both turn that number back into a LogEvent and use its title with the lock and
 * client names. execute does nothing.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.LogEvent;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.util.Dates;

import java.util.UUID;

public class WifiEvent_SendLogV2 extends Event {
	public WifiEvent_SendLogV2(Context context, Uplink uplink, String lockName, String clientName, String timestamp, LogEvent event) {
		initTransientFields(context);
		// Only log events that need a notification may become events. Any other one throws before
		// any field is set apart from the transient ones.
		if(event.needNotification() == false) {
			throw new RuntimeException("invalid state");
		}
				
		id = UUID.randomUUID().toString();
		operation = Operation.WIFI_SEND_LOG_V2.name();
		created_epoch = timestamp;
		
		DID = uplink.DID;
		lock_name = lockName;
		sender_name = clientName;
		// The number is stored instead of the LogEvent, so LogEvent.getByNumber must map it back.
		type = event.number();
	}

	@Override
	public void execute() {
	}

	@Override
	public String title() {
		LogEvent e = LogEvent.getByNumber(type);
		return e.title(mContext, lock_name, sender_name);
	}

	@Override
	public String message() {
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		LogEvent e = LogEvent.getByNumber(type);
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setLock(getLatestLockName());		
		// The details repeat the same text as the title.
		b.setDetails(e.title(mContext, lock_name, sender_name));		
	}

}
