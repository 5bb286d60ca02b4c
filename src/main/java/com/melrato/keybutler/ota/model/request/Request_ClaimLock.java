/*
 * Claims lock DID for the admin on the server in three steps. First it fetches the server's public
 * key. Next it builds the claiming data from Infos with that key and sends the claim. Last it
 * queues a lock update and stores the lock's login hash in CoreDB. Any failing step returns its
 * result at once, so PendingRequestHandler keeps the request and a retry starts again from the
 * first step.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.api.UtilityApi;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.ota.storage.Infos;

public class Request_ClaimLock extends Request {

	public final String DID;
	public final boolean showNotification;

	public Request_ClaimLock(Context context, String DID, boolean showNotification) {
		super(Operation.CLAIM_LOCK);
		this.DID = DID;
		this.showNotification = showNotification;
		initTransientFields(context);
	}

	@Override
	public Result execute() {
		super.execute();

		// Step #1 : Get Server Information
		ResultWithData<ServerInfo> rd_serverInfo = UtilityApi.getServerInfo();
		if (rd_serverInfo.result != Result.SUCCESS) {
			return rd_serverInfo.result;
		}
		
		// Step #2 : Claim Lock
		ServerInfo server = rd_serverInfo.data;
		final byte[] serverPublicKey = server.public_key.getBytes();
		final LockClaimingData data = this.mInfos.getLockClaimingData(DID, serverPublicKey);
		// Without a key there is nothing to claim; ABORT_ACTION makes PendingRequestHandler delete
		// the request instead of trying again.
		if (data.DID_FID_SEQ_KEY == null) {
			return Result.ABORT_ACTION;
		}
		ResultWithData<Integer> rd_claimLock = LockApi.claim(mInfos.getToken(), DID, data);
		if(rd_claimLock.result != Result.SUCCESS) {
			return rd_claimLock.result;
		}

		// Step #3 : get lock information and store it
		String fw_version = Infos.singleton().getFW_Version(DID);
		String lock_name = Infos.singleton().getLockNameByDID(DID);
		Request_UpdateLock update_lock = new Request_UpdateLock(mContext, DID, lock_name, fw_version);
		PendingRequestMaker pendingMaker = PendingRequestMaker.singleton(mContext);
		// The update is queued, not run: PendingRequestHandler iterates the list it read before
		// this pass, so the update is sent on a later one.
		pendingMaker.put(update_lock);

		final String DID_LoginHash;
		int Transaction_Number=0;
		ResultWithData<LockInfo> rd_lock = LockApi.query(mInfos.getToken(), DID);
		if(rd_lock.result != Result.SUCCESS) {
			// The claim result is stored even when the query fails, with an empty login hash and
			// transaction number 0.
			mCoreDB.adminGotClaimLockResult(DID, Transaction_Number, data.rollingNumber, "");
			return rd_lock.result;
		}
		else
		{
			DID_LoginHash = rd_lock.data.login_hash;
			mCoreDB.adminGotClaimLockResult(DID, Transaction_Number, data.rollingNumber, DID_LoginHash);
			
		}
		return Result.SUCCESS;
	}
	
	/**
	 * Values Infos gathers for a claim; a null DID_FID_SEQ_KEY means no claim can be made, and
	 * rollingNumber is later passed to CoreDB.
	 */
	public static class LockClaimingData {
		public final int rollingNumber;
		public final byte[] DID_FID_SEQ_KEY;
		public final String name;
		public final byte[] pairingTime;
		public final byte[] macAddress;
		public final String country;

		public LockClaimingData(int retNumber, byte[] key, String name, byte[] pairingTime, byte[] macAddress, String country) {
			this.rollingNumber = retNumber;
			this.DID_FID_SEQ_KEY = key;
			this.name = name;
			this.pairingTime = pairingTime;
			this.macAddress = macAddress;
			this.country = country;
		}
	}
}
