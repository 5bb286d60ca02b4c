/*
 * Registers a lock's first credential in two steps. execute adds the client for the credential's
 * DID and email through a nested Request_AddClient. Only when that returns SUCCESS does it send
 * the credential to the server via AdminApi, with the final flag set to true. Any other result
 * from the add step is returned unchanged and nothing is sent.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_FirstCredential extends Request {
	
	/* ***********************************************************
	 *                           Fields                          *
	 * ***********************************************************/
	public final String email;
	public final Credential credential;
	
	/* ***********************************************************
	 *                          Methods                          *
	 * ***********************************************************/
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_FirstCredential(Context context, String email,//
			Credential cred) {
		super(Operation.FIRST_CREDENTIAL);
		this.email = email;
		this.credential = cred;
		
		initTransientFields(context);
	}
	
	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		// Holds the result of whichever step ran last: the add result when adding fails, otherwise
		// the send result.
		Result r = null;
		
		// add this client and its credential
		r = new Request_AddClient(mContext, credential.DID, email).execute();
		
		// if success
		if(r == Result.SUCCESS) {
			// send credential to server
			r = AdminApi.sendCrendential(mInfos.getToken(), credential, //
					email, true);
		}
		// Example: if adding the client yields anything other than SUCCESS, that value comes back
		// here and the credential is never sent.
		return r;
	}

}
