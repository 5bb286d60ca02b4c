/*
 * Calls the lock administration endpoints: claiming a lock with its pairing data, updating its
 * name and firmware version, and querying its stored info. Each call sends the lock's DID together
 * with the token. Byte-array claiming fields are sent as hex strings through Bytes.toHexString.
 * claim separates several server error texts from a plain failure and maps each to its own Result.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.LockInfo;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.request.Request_ClaimLock;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

/*
 * /api/lock_admin/
 */
public class LockApi extends Base {

	public static ResultWithData<Integer> claim(String token, String lockId, Request_ClaimLock.LockClaimingData data) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("DID", lockId);
		// The rolling number is sent as its decimal string form.
		param.put("rolling_number", data.rollingNumber + "");
		param.put("key", Bytes.toHexString(data.DID_FID_SEQ_KEY));
		param.put("name", data.name);
		param.put("pairing_time", Bytes.toHexString(data.pairingTime));
		param.put("mac_address", Bytes.toHexString(data.macAddress));
		param.put("country", data.country );

		String path = "/api/lock_admin/claim/";
		Https.SimpleHttpResponse response = post(path, token, param);

		Result httpResult = dumpResult(response, STATUS_201_CREATED);
		ResultWithData<Integer> result;

		if (httpResult == Result.SUCCESS) {
			JsonObject json = Json.toJsonObject(response.data);
			// On 201 the server returns its latest sequence number, which becomes the result's
			// data.
			int seq = json.get("latest_seq_number").getAsInt();
			result = new ResultWithData<Integer>(httpResult, seq);
		} else {
			// Invalid key or rolling number aborts; a duplicate rolling number counts as success
			if(response != null && (response.data.contains("Not valid key")
					|| response.data.contains("Not valid rolling number"))) {
				result = new ResultWithData<Integer>(Result.ABORT_ACTION, null);
			} else if(response != null && response.data.contains("Duplicate rolling number")) {
				// The data is 0 here because no sequence number is parsed from the error body.
				result = new ResultWithData<Integer>(Result.SUCCESS, 0);
			} else {
				// Any other failure keeps dumpResult's status and carries no data.
				result = new ResultWithData<Integer>(httpResult, null);
			}
		}
		
		return result;
	}

	public static Result update(String token, String lockId, String name, String FW_Ver) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("DID", lockId);
		param.put("name", name);
		param.put("firmware_version", FW_Ver);

		String path = "/api/lock_admin/update/";
		// Unlike claim, update expects 200 rather than 201.
		Https.SimpleHttpResponse response = post(path, token, param);

		return dumpResult(response, STATUS_200_SUCCESS);
	}

	public static ResultWithData<LockInfo> query(String token, String lockId) {
		String path = "/api/lock_admin/query/";
		// The DID goes into the query string as given, e.g. DID ABC gives
		// /api/lock_admin/query/?DID=ABC.
		path += "?DID=" + lockId;

		Https.SimpleHttpResponse response = get(path, token);
		Result result = dumpResult(response, STATUS_200_SUCCESS);

		if (result == Result.SUCCESS) {
			// The body maps directly onto LockInfo.
			LockInfo lockInfo = Json.toObject(response.data, LockInfo.class);
			return new ResultWithData<LockInfo>(result, lockInfo);
		} else {
			return new ResultWithData<LockInfo>(result, null);
		}
	}
}
