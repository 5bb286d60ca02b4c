/*
 * Carries a DID, FID and sequence number for CONFIRM_CLIENT; execute only raises the base counter
 * and returns SUCCESS, so PendingRequestHandler deletes it on its first send.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_ConfirmClient extends Request {

	public final String DID;
	public final String FID;
	public final int    seqNumber;

	public Request_ConfirmClient(Context ctx, String DID, String FID, int seqNumber) {
		super(Operation.CONFIRM_CLIENT);
		this.DID = DID;
		this.FID = FID;
		this.seqNumber = seqNumber;
		initTransientFields(ctx);
	}

	@Override
	public Result execute() {
		super.execute();
		// NOT YET IMPLEMENT
		return Result.SUCCESS;
	}
}
