/*
 * Sends an admin's changed credential for one client of a lock. execute fetches the lock's clients
 * from the server and checks that one of them has this request's FID. It then sends the credential
 * with the final flag false. On SUCCESS, it records the server's answer in mCoreDB with the DID,
 * the FID bytes and the credential's sequence and rolling numbers. The first step that fails
 * supplies the returned result.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;

public class Request_UpdateCredential extends Request {

	public final String email;
	/**
	 * Hex text; getClient matches it against each server client's FID as hex, and it is converted
	 * back to bytes for the local update.
	 */
	public final String FID;
	public final Credential credential;
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_UpdateCredential(Context context, String email,//
			Credential cred, String FID) {
		super(Operation.UPDATE_CREDENTIAL);
		this.email = email;
		this.FID = FID;
		this.credential = cred;
		
		initTransientFields(context);
	}
	
	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();

		// The lock is taken from the credential itself rather than from a separate field.
		String DID = credential.DID;
		Result r;
		
		/* Get client of DID, FID */
		ResultWithData<Client[]> rd = AdminApi.getClientsByLock(mInfos.getToken(),//
				DID);
		if(rd.result != Result.SUCCESS) {
			r = rd.result;
		} else {
			// The client found is used only to confirm that the FID belongs to this lock.
			Client client = this.getClient(rd.data);
			if(client == null) {
				r = Result.REQUEST_DATA_INVALID;
			} else {
				// send credential to server
				r = AdminApi.sendCrendential(mInfos.getToken(),//
						credential, this.email, false);
				// The credential's seq_number and rolling_number are parsed as decimal ints, so
				// non-numeric text throws NumberFormatException out of execute.
				if(r == Result.SUCCESS) {
					// Admin update the credential -> got server's response
					r = mCoreDB.adminGotUpdateCredentialResultFromServer(DID,//
							Bytes.toByteArray(FID), //
							Integer.parseInt(credential.seq_number),
							Integer.parseInt(credential.rolling_number));
				}
			}
		}
		return r;
	}
	
	/**
	 * Linear scan that returns the first client whose FID as hex equals this.FID, or null when
	 * none matches. The match is an exact, case-sensitive string comparison.
	 */
	private Client getClient(Client[] clients) {
		Client client = null;
		for(Client c: clients) {
			String clientFID = Bytes.toHexString(c.FID());
			if(clientFID.equals(this.FID)) {
				client = c;
				break;
			}
		}
		return client;
	}
}
