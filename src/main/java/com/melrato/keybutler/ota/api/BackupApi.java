/*
 * Backup calls: upload posts a caller-built map and expects an array of BackupResult, download
 * fetches one class's backup as raw text, and deleteLogs removes backed-up logs and reports how
 * many. Each starts from dumpResult and then refines the failure case by status code and body
 * text.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.quaretor.backup.BackupResult;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.Map;

public class BackupApi extends Base {

	/**
	 * On failure, a null response gives CONNECTION_FAILED, an "UNAUTHORIZED" status message
	 * BECOME_GHOST, 403 ABORT_ACTION, and anything else dumpResult's value, such as SERVER_CRASHED
	 * for 500.
	 */
	public static ResultWithData<BackupResult[]> upload(String token, Map<String, Object> map) {
		Https.SimpleHttpResponse response = post("/api/backup/", token, map);
		Result result = dumpResult(response, 200);

		ResultWithData<BackupResult[]> data = null;
		if (result == Result.SUCCESS) {
			BackupResult[] results = Json.toObject(response.data, BackupResult[].class);
			data = new ResultWithData<BackupResult[]>(result, results);
		} else {
			if (response == null) {
				data = new ResultWithData<BackupResult[]>(Result.CONNECTION_FAILED, null);
			} else if (response.statusMessage.contains("UNAUTHORIZED")) {
				data = new ResultWithData<BackupResult[]>(Result.BECOME_GHOST, null);
			} else if (response.statusCode == 403) {
				data = new ResultWithData<BackupResult[]>(Result.ABORT_ACTION, null);
			} else {
				data = new ResultWithData<BackupResult[]>(result, null);
			}
		}
		return data;
	}

	/**
	 * On 200 the body is returned unparsed; 403 maps to ABORT_ACTION.
	 */
	public static ResultWithData<String> download(String token, String className) {
		String url = "/api/backup/?class_name=" + className;

		Https.SimpleHttpResponse response = get(url, token);
		Result result = dumpResult(response, 200);
		if (result == Result.SUCCESS) {
			return new ResultWithData<String>(result, response.data);
		} else if (response != null && response.statusCode == 403) {
			return new ResultWithData<String>(Result.ABORT_ACTION, null);
		}
		return new ResultWithData<String>(result, null);
	}

	/**
	 * Reads "count" from the 200 body. A 409 with "Lock not found" gives REQUEST_DATA_INVALID and
	 * 403 ABORT_ACTION; other 409s and remaining cases fall through to dumpResult's value.
	 */
	public static ResultWithData<Integer> deleteLogs(String token, String DID) {
		Https.SimpleHttpResponse response = delete("/api/backup/log/", token);
		Result result = dumpResult(response, 200);
		ResultWithData<Integer> data = null;
		if (result == Result.SUCCESS) {
			int count = Json.toJsonObject(response.data).get("count").getAsInt();
			data = new ResultWithData<Integer>(result, count);
		} else {
			if (response == null) {
				// no connection: fall through to the generic failure result
			} else if (response.statusCode == 409) {
				if (response.data != null && response.data.contains("Lock not found")) {
					return new ResultWithData<Integer>(Result.REQUEST_DATA_INVALID, null);
				}
			} else if (response.statusCode == 403) {
				return new ResultWithData<Integer>(Result.ABORT_ACTION, null);
			}
			data = new ResultWithData<Integer>(result, null);

		}
		return data;
	}

}
