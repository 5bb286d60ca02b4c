/*
 * Pushes the current user name and GCM registration id to the server with the session token. All
 * three values are read from mInfos when execute runs, and the constructor stores only the
 * operation tag.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_UpdateAccount extends Request {
	
	/* ***********************************************************
	 *                          Methods                          *
	 * ***********************************************************/
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_UpdateAccount(Context context) {
		super(Operation.UPDATE_ACCOUNT);
		
		initTransientFields(context);
	}

	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		// Because the name is read here, a name changed before execution is the one uploaded.
		String name = mInfos.getUserName();
		Result r = AccountApi.update(mInfos.getToken(), mInfos.getGcmRegistrationId(),//
				name);
		return r;
	}

}
