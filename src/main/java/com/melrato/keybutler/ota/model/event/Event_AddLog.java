/*
 * Handles a lock-log event. execute() downloads the log at action_url, writes it to the core
 * database and keeps the stored copy in the log field, which then drives the sorting date and the
 * epoch string. Only an unlock log for a client whose notification setting is TRUE becomes visible
 * and raises a notification; other logs are recorded and marked read silently.
 */
package com.melrato.keybutler.ota.model.event;

import com.melrato.ble.lime.R;
import com.melrato.keybutler.ota.api.LogApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

import java.util.Date;

public class Event_AddLog extends Event {
	/**
	 * Null until a download succeeds. It is set first to the downloaded log and then, on SUCCESS,
	 * replaced by the log the core database returns.
	 */
	public Log log;

	@Override
	public void execute() {
		ResultWithData<Log> rd = LogApi.getLogByPath(
				mInfos.getToken(), 
				action_url);
		// If the download fails nothing happens, so the event is neither recorded nor marked read.
		if (rd.result == Result.SUCCESS) {
			log = rd.data;
			ResultWithData<Log> core = mCoreDB.adminUpdateLog(
					DID,
					Bytes.toByteArray(sender_uuid),
					log._ID, log.EVENT_CODE, log.TIME_STAMP,
					log.LOG_SERIAL_NUMBER, log.version, log.battery_status,
					getRollNumber());
			if (core.result == Result.SUCCESS) {
				this.log = core.data;
				// Seconds since the epoch as a string: 1700000000123 ms becomes "1700000000".
				created_epoch = (log.getDate().getTime() / 1000) + "";
				mEventKeeper.add(id);
				trySetEventAsRead(id);
				// Only TRUE turns it on; FALSE and OTHER both keep the log out of the visible
				// list.
				boolean isClientSettingOn = (mInfos.showNotification(DID, sender_uuid) == TriBoolean.TRUE);
				boolean isUnlocking = log.isUnlock();
				if (isUnlocking && isClientSettingOn) {
					mVisibleEventKeeper.add(this);
					sendNotification();
					refreshUIForAll(mContext);	 
				}
			}
			else if (core.result == Result.ABORT_ACTION) {
				mEventKeeper.add(id);
				trySetEventAsRead(id);
			}else if (core.result == Result.WRITING_FAILED) {
				// Do nothing.
			} else {
				throw new IllegalArgumentException();
			}
		}
	}

	@Override
	public Date getSortingDate() {
		// Falls back to the base date until a log has been fetched.
		if (log == null) return super.getSortingDate();
		else return log.getDate();
	}

	@Override
	public String title() {
		return String.format(mContext.getString(R.string.xxx_is_unlocked), getLatestLockName());
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setClient(sender_email, this.getLatestSenderName());
		b.setLock(this.getLatestLockName());
	}
	
}
