/*
 * Removes a client from lock DID on the server, then records the deletion in CoreDB; the server
 * identifies the client by its numeric id, so that id is first looked up by FID in the lock's
 * client list.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Bytes;

public class Request_DeleteClient extends Request {

	public final String DID;
	public final byte[] FID;
	public final int    seqNumber;
	public final int 	rollNumber;

	public Request_DeleteClient(Context ctx, String DID, byte[] FID, int seqNumber, int roll) {
		super(Operation.DELETE_CLIENT);
		this.DID = DID;
		this.FID = FID;
		this.seqNumber = seqNumber;
		this.rollNumber = roll;
		initTransientFields(ctx);
	}

	@Override
	public Result execute() {
		super.execute();
		
		// 1. Get client_id by (DID, FID)
		ResultWithData<Client[]> rd = AdminApi.getClientsByLock(mInfos.getToken(), DID);
		if(rd.result != Result.SUCCESS) {
			return rd.result;
		}
		Client c = getClientByFID(rd.data, Bytes.toHexString(FID));
		if(c == null) {
			// No matching FID gives REQUEST_DATA_INVALID, which PendingRequestHandler stores back
			// and tries again until the generation limit is passed.
			return Result.REQUEST_DATA_INVALID;
		}
		
		// 2. Delete client
		Result result = AdminApi.deleteClient(mInfos.getToken(), Integer.toString(c.id), seqNumber, rollNumber);
		if(result == Result.SUCCESS) {
			// On server success the CoreDB result becomes the return value, so the request is
			// deleted only if the local record also succeeds.
			Result core = mCoreDB.adminGotDeleteCredentialResultFromServer(DID, FID, seqNumber, rollNumber);
			result = core;
		}
		return result;
	}
}
