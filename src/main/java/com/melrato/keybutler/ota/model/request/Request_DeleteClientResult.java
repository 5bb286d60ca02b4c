/*
 * Reports to the server that a client was deleted. execute runs the base step, then passes the
 * stored action URL, sequence number and roll number with the session token to ClientApi and
 * returns its result.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_DeleteClientResult extends Request {
	
	/* ***********************************************************
	 *                           Fields                          *
	 * ***********************************************************/
	public final int seqNumber;
	public final int rollNumber;
	public final String actionUrl;
	
	/* ***********************************************************
	 *                          Methods                          *
	 * ***********************************************************/
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_DeleteClientResult(Context context, String actionUrl,//
			int seqNumber, int rollNumber) {
		// The operation tag is fixed here, so every instance carries DELETE_CLIENT_RECEIVED
		// whatever arguments it gets.
		super(Operation.DELETE_CLIENT_RECEIVED);
		this.actionUrl = actionUrl;
		this.seqNumber = seqNumber;
		this.rollNumber = rollNumber;
		
		// Called last, after all three fields are assigned. This class keeps no field for the
		// context itself.
		initTransientFields(context);
	}

	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		// The token is read from the inherited mInfos when execute runs, not when the request is
		// built.
		return ClientApi.reportClientDeleted(mInfos.getToken(), actionUrl, //
				seqNumber, rollNumber);
	}
}
