/*
 * Queries the server for one lock's info by its DID string. On success, it copies the server's
 * login hash into the local device table, but only when no hash is stored for that DID yet.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.api.LockApi;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;

public class Request_QueryLock extends Request {

	/**
	 * Unlike the fields of the other requests, this one is neither final nor set only once, so it
	 * can be reassigned after construction.
	 */
	public String DID_Str;
	
	// ============================================================
	//                         constructor
	// ============================================================
	public Request_QueryLock(Context context, String inDID_Str) {
		super(Operation.LOCK_QUERY);
		DID_Str = inDID_Str; 
		initTransientFields(context);
	}

	// ============================================================
	//                         execute
	// ============================================================
	@Override
	public Result execute() {
		super.execute();
		ResultWithData<LockInfo> rd = LockApi.query(mInfos.getToken(), DID_Str);
		Result r = null;
		// Success is tested by the enum constant's name, which matches only the SUCCESS constant.
		if (rd.result.name().equals("SUCCESS")) {
			// store the server's login hash only if none is stored yet
			String DID_LoginHash = Infos.singleton().getDID_LoginHash(DID_Str);
			// An existing local hash is never overwritten here. The write happens only when the
			// stored hash is empty and the server sent one that is non-null and non-empty.
			if (DID_LoginHash.equals("") && rd.data.login_hash!= null &&!rd.data.login_hash.equals("") ) {
				ContentValues data_device = new ContentValues();
				data_device.put("DID_LoginHash",rd.data.login_hash);
				// Updates the tbDeviceList row whose DID_Str matches this request. Only the
				// DID_LoginHash column is set.
				Infos.singleton().W_db_Open("Update","DID_Str=? ", new String[] { DID_Str }, mContext, false, data_device, "tbDeviceList");
			}
			r = rd.result;
		}
		return r;
	}

}
