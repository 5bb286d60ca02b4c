/*
 * Sends a lock's new name and firmware version for its DID to the server via LockApi.update with
 * the session token, and returns LockApi's result unchanged.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_UpdateLock extends Request {
	
	/* ***********************************************************
	 *                           Fields                          *
	 * ***********************************************************/
	public final String DID;
	/**
	 * Both strings are stored as given and only sent when execute runs.
	 */
	public final String name, FW_Ver;

	// ============================================================
	//                         constructor
	// ============================================================
	public Request_UpdateLock(Context context, String DID, String name,//
			String FW_Ver) {
		super(Operation.UPDATE_LOCK);
		this.DID = DID;
		this.name = name;
		this.FW_Ver = FW_Ver;
		
		initTransientFields(context);
	}

	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		// The token is read at execute time from the inherited mInfos.
		Result r = LockApi.update(mInfos.getToken(), this.DID, this.name,//
				this.FW_Ver);
		return r;
	}
}
