/*
 * Offers a newly granted credential to the user. execute() downloads it from action_url and, on
 * success, shows and notifies the event. The user's choice goes through reportResult(), which
 * stores the credential when accepted, queues the answer for the server and updates or removes the
 * visible entry. setBriefing() builds the access summary, with a separate path for code locks, and
 * shows the choice buttons until an answer is given.
 */
package com.melrato.keybutler.ota.model.event;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.NDK_Summary;
import com.melrato.keybutler.accessright.SummaryMaker;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.TriBoolean;
import com.melrato.keybutler.ota.model.request.Request_AddClientResult;
import com.melrato.keybutler.util.Dates;

import nfc.api.general_fun.String_Byte;

public class Event_FirstCredential extends Event {

	@Override
	public void execute() {
		ResultWithData<Credential> rd = ClientApi.getCredential(
				mInfos.getToken(), 
				action_url);
		// A failed download leaves credential unset and the event unrecorded.
		if (rd.result == Result.SUCCESS) {
			this.credential = rd.data;
			mEventKeeper.add(id);
			mVisibleEventKeeper.add(this);
			trySetEventAsRead(id);
			sendNotification();
			refreshUIForAll(mContext);
		}
	}

	/**
	 * Needs the credential from a successful execute(). The accepted and read flags are set first,
	 * so they stay changed in memory even if the database write fails.
	 */
	public Result reportResult(boolean accept) {
		
		this.isAccepted = (accept)? TriBoolean.TRUE : TriBoolean.FALSE;
		this.isReadOnApp = true;
		
		// Starts as SUCCESS, so a rejection skips the database write and still queues the reply
		// with accept false.
		Result core = Result.SUCCESS;
		LockInfo lockInfo = new LockInfo(
				DID, lock_name, credential.mac_address);
		if (accept) {
			core = mCoreDB.clientGotFirstCredential(
					credential, lockInfo, 
					sender_uuid, sender_name, sender_email);
		}
		if (core == Result.SUCCESS) {
			Request_AddClientResult request = new Request_AddClientResult(mContext,
					credential.client, credential.seqNumber(), credential.rollNumber(), accept);
			mPendingRequestMaker.put(request);
			mVisibleEventKeeper.update(this);
		}else if (core == Result.ABORT_ACTION) {
			// ABORT_ACTION drops the entry from the visible list instead of updating it. The badge
			// refresh below runs for every result that does not throw.
			mVisibleEventKeeper.delete(this);
		}else if (core == Result.WRITING_FAILED) {
			// Do nothing.
		}else{throw new IllegalArgumentException();}
		refreshUIForBadgeNumbers(mContext);
		return core;
	}
	
	@Override
	public String title() {
		return mContext.getString(R.string.new_key_confirm);
	}

	@Override
	public String message() {
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		/* Code-lock support */
		boolean IsCodeLock = false;
		if(credential.DID!= null) {
			ParamConvert Xml_Convert = new ParamConvert (MyApp.mContext);
			IsCodeLock = Xml_Convert.IsCodeLock( credential.DID )  ;
		}
		
		String summary = null;
		// Non-code locks get their summary from the parsed access data. Code locks go by
		// client_type: 1 gives the one-time text, 2 the technician text, and any other value
		// converts dec_access_right from hex for NDK_Summary.
		if( IsCodeLock!=true ){
			AccessData accessData = mInfos.parseAccess(credential);
			summary = new SummaryMaker(b.getActivity(), accessData).make();
		}else{
			String DeAccess_Str = credential.dec_access_right;		
			int AR_Type = credential.client_type;
			
			if( AR_Type == 1) {
				summary = MyApp.mContext.getResources().getString(R.string.one_time);
			}else if ( AR_Type == 2 ) {
				summary = MyApp.mContext.getResources().getString(R.string.AR_Technician);
			}else {
				byte[] byte_DeAccess = String_Byte.HextoByteArray( DeAccess_Str );
				NDK_Summary ndk_Summary = new NDK_Summary ( );
				summary = ndk_Summary.MakeSummary(byte_DeAccess, credential.DID ) ;
			}
		}
		
		b.setTime(Dates.toString(this.getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setAdmin(sender_email, getLatestSenderName());
		b.setLock(this.getLatestLockName());
		b.setAccessRight(summary);
		b.setMessage(credential.message);
		// OTHER means no choice has been made yet, so the first-credential buttons are shown; TRUE
		// or FALSE shows the stored outcome instead.
		if (isAccepted == TriBoolean.OTHER) {
			b.showFirstCredentialButtons();
		} else if (isAccepted == TriBoolean.TRUE) {
			String result = b.getString(R.string.accepted);
			b.setResult(result);
		} else if (isAccepted == TriBoolean.FALSE) {
			String result = b.getString(R.string.rejected);
			b.setResult(result);
		}
	}
}
