/*
 * On the admin side, handles a client's report that its updated credential was applied. execute
 * passes the lock DID, the sender's FID bytes and the event's sequence and roll numbers to the
 * core database. It then records, shows and notifies according to the result. setBriefing shows
 * the client, the lock and an access right summary; for code locks that summary comes from the
 * message field.
 */
package com.melrato.keybutler.ota.model.event;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.NDK_Summary;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Dates;

import nfc.api.AccessRight;

public class Event_UpdateCredentialResult extends Event{
	@Override
	public void execute() {
		// This event is only registered to admin
		byte[] sender_fid = Bytes.toByteArray(sender_uuid);
		Result core = mCoreDB.adminGotUpdateCredentialResultFromClient(DID, sender_fid, getSeqNumber(), getRollNumber());
		if(core == Result.SUCCESS) {
			mEventKeeper.add(id);
			mVisibleEventKeeper.add(this);
			trySetEventAsRead(id);
			sendNotification();
			refreshUIForAll(mContext);
		}
		else if(core == Result.ABORT_ACTION) {
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		}
		else if(core == Result.WRITING_FAILED) {
		}
		else {
			// Any other result is unexpected and thrown.
			throw new IllegalArgumentException();		
		}
	}

	@Override
	public String title() {
		return mContext.getString(R.string.client_key_updated);
	}

	@Override
	public String message() {
		return clientTileAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setClient(sender_email, getLatestSenderName());
		b.setLock(getLatestLockName());
        boolean IsCodeLock = false;

        if(DID != null) {
            IsCodeLock = new ParamConvert(MyApp.mContext).IsCodeLock(DID);
        }

        // Non-code locks get their summary from AccessRight using DID and this device's FID.
        // Exceptions from these calls are not caught here and reach the caller.
        if(!IsCodeLock) {
            AccessRight accessRightObj = new AccessRight(MyApp.mContext);
            String FID_Str = Infos.singleton().getFid();
            String summary = accessRightObj.AccessRightInfo(DID ,FID_Str);
            b.setAccessRight(summary);
        }
        else{
            // The event message carries the decrypted access right
        	byte[] decAccessRight = Bytes.toByteArray(message);

            NDK_Summary NDK_Obj = new NDK_Summary();
            String summary = NDK_Obj.MakeSummary(decAccessRight, DID);
            b.setAccessRight(summary);
        }
	}

}
