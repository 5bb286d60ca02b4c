/*
 * Handles a server notice that this client's credential changed. execute fetches the new
 * credential using the stored token and action_url, then writes it to the local core database. On
 * success it queues a Request_UpdateCredentialResult reply, records and shows the event, notifies
 * and refreshes the UI. The fetched credential stays in the credential field, which setBriefing
 * reads to decide how to build the access right summary. If the fetch fails, nothing is recorded
 * or marked read.
 */
package com.melrato.keybutler.ota.model.event;

import quaretor.server.xml.ParamConvert;

import com.melrato.ble.lime.MyApp;
import com.melrato.ble.lime.R;
import com.melrato.keybutler.accessright.NDK_Summary;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.controller.BriefingController;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.model.request.Request_UpdateCredentialResult;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Dates;

import nfc.api.AccessRight;
import nfc.api.general_fun.String_Byte;

public class Event_UpdateCredential extends Event{
	
	@Override
	public void execute() {
		ResultWithData<Credential> rd = ClientApi.getCredential(mInfos.getToken(), action_url);
		if(rd.result==Result.SUCCESS) {
			credential = rd.data;
			// The credential field is set before this write because setBriefing reads it later.
			Result core = mCoreDB.clientUpdateCredential(credential);
			if(core == Result.SUCCESS) {
				// Only a successful local write queues the reply to the server, which carries
				// action_url and the credential that was written.
				Request req = new Request_UpdateCredentialResult(mContext, action_url, credential);
				mPendingRequestMaker.put(req);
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
				return;
			}
			else {
				throw new IllegalArgumentException();					
			}
			
			// This runs after every handled branch except WRITING_FAILED, so the event is
			// kept and marked read once the fetch and the local write complete.
			mEventKeeper.add(id);
			trySetEventAsRead(id);
		}
	}

	@Override
	public String title() {
		return mContext.getString(R.string.key_updated);
	}

	@Override
	public String message() {
		return lockTitleAndName();
	}

	@Override
	public void setBriefing(BriefingController b) {
		b.setTime(Dates.toString(getSortingDate(), "yyyy-MM-dd HH:mm"));
		b.setAdmin(sender_email, getLatestSenderName());
		b.setLock(getLatestLockName());

        // Code locks get a summary built locally from the credential's decrypted access right;
        // other locks ask AccessRight, passing the lock DID and this device's FID.
        boolean IsCodeLock = false;
        try {
            if(credential.DID != null) {
                IsCodeLock = new ParamConvert(MyApp.mContext).IsCodeLock(credential.DID);
            }
            if(!IsCodeLock) {
                AccessRight accessRightObj = new AccessRight(MyApp.mContext);
                String FID_Str = Infos.singleton().getFid();
                String summary = accessRightObj.AccessRightInfo(DID ,FID_Str);
                b.setAccessRight(summary);
            }
            else {
                String DeAccess_Str = credential.dec_access_right;
                // The hex string is turned into bytes before NDK_Summary builds the text.
                byte[] byte_DeAccess = String_Byte.HextoByteArray(DeAccess_Str);

                NDK_Summary NDK_Obj = new NDK_Summary();
                String summary = NDK_Obj.MakeSummary(byte_DeAccess, credential.DID);
                b.setAccessRight(summary);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
