/*
 * Uploads one lock log entry: the constructor keeps every value as a string, and execute passes
 * them unchanged and in the same order to LogApi.createLog, with the token read at send time.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.api.LogApi;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;

public class Request_AddLog extends Request {

	public final String DID;
	public final String logId;
	public final String eventCode;
	public final String timeStamp;
	public final String serialNumber;
	public final String version;
	public final String battery_status;
	public final String admin_fid;
	public final String rollNumber;
	public final String DID_FID_SN;

	/**
	 * No field is checked or converted here, so whatever format the caller gives timeStamp,
	 * battery_status and the rest is what the server receives.
	 */
	public Request_AddLog(Context ctx, String DID, String logId, String eventCode, String timeStamp,
				String serialNumber, String version,
				String battery_status, String admin_fid, String rollNumber, String DID_FID_SN) {
		super(Operation.ADD_LOG);
		this.DID = DID;
		this.logId = logId;
		this.eventCode = eventCode;
		this.timeStamp = timeStamp;
		this.serialNumber = serialNumber;
		this.version = version;
		this.battery_status = battery_status;
		this.admin_fid = admin_fid;
		this.rollNumber = rollNumber;
		this.DID_FID_SN = DID_FID_SN;
		
		initTransientFields(ctx);
	}

	@Override
	public Result execute() {
		super.execute();
		return LogApi.createLog(mInfos.getToken(), DID, logId, eventCode, timeStamp, serialNumber, 
											version, battery_status, admin_fid, rollNumber, DID_FID_SN);
	}
}
