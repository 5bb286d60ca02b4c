/*
 * Queued request that asks the server, through AdminApi.createClient, to add a client with the
 * given email to lock DID; the token is read when execute runs, not when the request is made.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddClient extends Request {

	public final String DID;
	public final String email;

	public Request_AddClient(Context ctx, String DID, String email) {
		super(Operation.ADD_CLIENT);
		this.DID = DID;
		this.email = email;
		initTransientFields(ctx);
	}

	@Override
	public Result execute() {
		super.execute();
		return AdminApi.createClient(mInfos.getToken(), DID, email);
	}
}
