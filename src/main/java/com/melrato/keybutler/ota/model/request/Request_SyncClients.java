/*
 * Synchronises one lock's client list with the server. execute reads the locally known FIDs for
 * the DID and sends them with the token through AdminApi.sync. On SUCCESS, it hands the server's
 * ClientSyncingResult and the roll number to mCoreDB.adminSyncClients and returns that result. A
 * failed server call is returned as-is, and the local database is left untouched.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;

public class Request_SyncClients extends Request {
	
	/* ***********************************************************
	 *                           Fields                          *
	 * ***********************************************************/
	public final String DID;
	/**
	 * Not sent to the server; it is only passed to the local sync step.
	 */
	public final int rollNumber;
	
	/* ***********************************************************
	 *                          Methods                          *
	 * ***********************************************************/
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_SyncClients(Context context, String DID, int rollNumber) {
		super(Operation.SYNC_CLIENTS);
		this.DID = DID;
		this.rollNumber = rollNumber;
		
		initTransientFields(context);
	}

	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		// The FIDs are read when execute runs, so clients changed between construction and
		// execution are included.
		String[] FIDs = mInfos.getFIDsByDID(DID);
		ResultWithData<ClientSyncingResult> rd = AdminApi.sync(mInfos.getToken(),//
				DID, FIDs);
		Result r = null;
		if(rd.result != Result.SUCCESS) {
			r = rd.result;
		} else {
			// rd.data is read only on the success path.
			ClientSyncingResult syncResult = rd.data;
		
			r = mCoreDB.adminSyncClients(DID, syncResult, rollNumber);
		}
		return r;
	}

}
