/*
 * Reports to the server whether adding a client was accepted or rejected, with its client id,
 * sequence number and rolling number.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddClientResult extends Request {

	public final int clientId;
	public final int seqNumber;
	public final int rollNumber;

	public Request_AddClientResult(Context ctx, int clientId, int seqNumber, int rollNumber, boolean isAccepted) {
		// The accepted flag is not kept as a field; it is encoded in the operation, which both
		// execute and RequestInflater read.
		super(isAccepted ? Operation.ADD_CLIENT_ACCEPTED : Operation.ADD_CLIENT_REJECTED);
		this.clientId = clientId;
		this.seqNumber = seqNumber;
		this.rollNumber = rollNumber;
		initTransientFields(ctx);
	}

	@Override
	public Result execute() {
		super.execute();
		String token = mInfos.getToken();
		boolean isAccepted = operation == Operation.ADD_CLIENT_ACCEPTED;
		return ClientApi.reportAddClientResult(token, clientId, seqNumber, rollNumber, isAccepted);
	}
}
