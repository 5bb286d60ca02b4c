/*
 * Client-side credential fetch and status reports: getCredential and the two report calls that
 * take a URL treat it as an absolute address, while reportAddClientResult builds a relative path.
 * All of them issue GETs and map the status through dumpResult.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

public class ClientApi extends Base {

	public static ResultWithData<Credential> getCredential(String token, String url) {
		Https.SimpleHttpResponse response = getByAbsolutePath(url, token);
		Result result = dumpResult(response, 200);

		ResultWithData<Credential> data;
		if (result == Result.SUCCESS) {
			Credential c = Json.toObject(response.data, Credential.class);
			data = new ResultWithData<Credential>(result, c);
		} else {
			data = new ResultWithData<Credential>(result, null);
		}
		return data;
	}

	public static Result reportAddClientResult(String token, int clientId, int seqNumber, int rollingNumber, boolean accept) {
		String url = "/api/client/" + clientId + "/";
		// For clientId 7, seq 3, roll 5 and accept true the path is
		// /api/client/7/set_active/?seq_number=3&roll_number=5; rejecting uses set_inactive/ and
		// adds an operation parameter.
		url += (accept ? "set_active/" : "set_inactive/");
		url += ("?seq_number=" + seqNumber);
		url += ("&roll_number=" + rollingNumber);
		url +=  (accept ? "" : "&operation=" + Operation.ADD_CLIENT_REJECTED);
		return dumpResult(get(url, token), 200);
	}

	/**
	 * url must end with "/" because set_received/ is appended directly; success here is 204, not
	 * 200.
	 */
	public static Result reportCredentialUpdated(String token, String url, String accessRight, int seqNumber, int rollNumber) {
		url += "set_received/";
		url += ("?seq_number=" + seqNumber);
		url += ("&roll_number=" + rollNumber);
		url += "&access_right=" + accessRight;
		return dumpResult(getByAbsolutePath(url, token), 204);
	}

	/**
	 * actionUrl is the whole base address, and only query parameters are added; success needs 200.
	 */
	public static Result reportClientDeleted(String token, String actionUrl, int seqNumber, int rollingNumber) {
		String url = actionUrl;
		url += ("?seq_number=" + seqNumber);
		url += ("&roll_number=" + rollingNumber);
		url += "&operation=" + Operation.DELETE_CLIENT_RECEIVED;
		return dumpResult(getByAbsolutePath(url, token), 200);
	}

}
