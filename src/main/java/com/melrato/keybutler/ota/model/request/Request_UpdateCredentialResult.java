/*
 * Reports to the server that a credential update was received. It sends the action URL, the
 * decoded access right and the credential's sequence and rolling numbers with the session token
 * through ClientApi.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_UpdateCredentialResult extends Request {
	
	/* ***********************************************************
	 *                           Fields                          *
	 * ***********************************************************/
	public final int seqNumber;
	public final int rollNumber;
	public final String actionUrl, accessRight;

	// ============================================================
	//                         constructor
	// ============================================================
	public Request_UpdateCredentialResult(Context context, String actionUrl,//
			Credential credential) {
		super(Operation.UPDATE_CREDENTIAL_RECEIVED);
		this.actionUrl = actionUrl;
		// Parsed in the constructor, so non-numeric text throws NumberFormatException before the
		// request exists; for example, "7" gives 7.
		this.rollNumber = Integer.parseInt(credential.rolling_number);
		this.seqNumber = Integer.parseInt(credential.seq_number);
		// Only these three values are kept from the credential; the Credential object itself is
		// not stored.
		this.accessRight = credential.dec_access_right;
		
		initTransientFields(context);
	}

	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		return ClientApi.reportCredentialUpdated(mInfos.getToken(), actionUrl,//
				this.accessRight, this.seqNumber, this.rollNumber);
	}
}
