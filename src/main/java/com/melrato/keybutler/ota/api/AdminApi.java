/*
 * Calls for managing a lock's clients: adding a client by lock DID and account email, sending it a
 * credential, marking it inactive, listing clients and syncing a lock's client list by uuids. Each
 * builds its request through Base, then turns the response into a Result, checking certain 409 and
 * 403 bodies before falling back to dumpResult.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melrato.keybutler.ota.model.Client;
import com.melrato.keybutler.ota.model.ClientSyncingResult;
import com.melrato.keybutler.ota.model.Credential;
import com.melrato.keybutler.ota.model.Operation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

public class AdminApi extends Base {

	/**
	 * Status 201 or 200 succeeds, and a 409 whose body says the client "has already been added"
	 * also counts as success, so repeating the call is harmless; any other 409, a 500 or no
	 * response gives CONNECTION_FAILED.
	 */
	public static Result createClient(String token, String DID, String email) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("DID", DID);
		map.put("account", email);
		Https.SimpleHttpResponse response = post("/api/client/", token, map);
		if (response == null) {
			return Result.CONNECTION_FAILED;
		}
		if (response.statusCode == 201) {
			return Result.SUCCESS;
		} else if (response.statusCode == 409) {
			if (response.data != null && response.data.contains("has already been added")) {
				return Result.SUCCESS;
			}
		} else if (response.statusCode == 200) {
            return Result.SUCCESS;
        }
		return Result.CONNECTION_FAILED;
	}

	/**
	 * Every credential field is sent as a string, client_type converted with Integer.toString
	 * because the map holds only strings; the operation is FIRST_CREDENTIAL when isFirstOne, else
	 * UPDATE_CREDENTIAL.
	 */
	public static Result sendCrendential(String token, Credential cred, String clientEmail, boolean isFirstOne) {
		Map<String, String> map = new HashMap<String, String>();

		map.put("DID", cred.DID);
		map.put("S2_DID_TID_Key", cred.S2_DID_TID_Key);
		map.put("DID_TID_SN", cred.DID_TID_SN);
		map.put("rolling_number", cred.rolling_number);
		map.put("seq_number", cred.seq_number);
		map.put("enc_access_right", cred.enc_access_right);
        map.put("enc_access_right_v2", cred.enc_access_right_v2);
        map.put("dec_access_right", cred.dec_access_right);
		map.put("message", cred.message);
		map.put("version", cred.version);
		map.put("client_email", clientEmail);
        map.put("client_type", Integer.toString(cred.client_type));

		if (isFirstOne) {
			map.put("operation", Operation.FIRST_CREDENTIAL.name());
		} else {
			map.put("operation", Operation.UPDATE_CREDENTIAL.name());
		}

		Https.SimpleHttpResponse response = post("/api/ota/", token, map);
		// A 409 saying "OTA already exists" is taken as success; otherwise only 201 succeeds.
		if (response != null && response.statusCode == 409 && response.data != null && response.data.contains("OTA already exists")) {
			return Result.SUCCESS;
		} else {
			return dumpResult(response, 201);
		}
	}

	/**
	 * Issued as a GET; for clientID 12, seq 4 and roll 9 the path is
	 * /api/client/12/alert_inactive/?seq_number=4&roll_number=9.
	 */
	public static Result deleteClient(String token, String clientID, int seqNumber, int rollingNumber) {
		String url = "/api/client/" + clientID + "/alert_inactive/";
		url += ("?seq_number=" + seqNumber);
		url += ("&roll_number=" + rollingNumber);

		return dumpResult(get(url, token), 200);
	}

	/**
	 * On 200 the body is parsed as a JSON array of Client; on any failure the data is null.
	 */
	public static ResultWithData<Client[]> getAllClients(String token) {
		Https.SimpleHttpResponse response = get("/api/client/", token);
		Result result = dumpResult(response, 200);

		ResultWithData<Client[]> data = null;
		if (result == Result.SUCCESS) {
			Client[] clients = Json.toObject(response.data, Client[].class);
			data = new ResultWithData<Client[]>(result, clients);
		} else {
			data = new ResultWithData<Client[]>(result, null);
		}
		return data;
	}

	public static ResultWithData<Client[]> getClientsByLock(String token, String DID) {
		// DID is percent-encoded, spaces as %20, before going into the lock__DID filter.
		DID = encodeToUrl(DID);
		Https.SimpleHttpResponse response = get("/api/client/?lock__DID=" + DID, token);
		Result result = dumpResult(response, 200);
		ResultWithData<Client[]> data = null;
		if (result == Result.SUCCESS) {
			Client[] clients = Json.toObject(response.data, Client[].class);
			data = new ResultWithData<Client[]>(result, clients);
		} else {
			data = new ResultWithData<Client[]>(result, null);
		}
		return data;
	}

	/**
	 * Builds {"DID": DID, "uuids": [...]}; a null FIDs array sends an empty list. A 403 whose body
	 * says "No such lock" is checked first and yields ABORT_ACTION; otherwise 200 is required and
	 * the body is parsed into ClientSyncingResult.
	 */
	public static ResultWithData<ClientSyncingResult> sync(String token, String DID, String[] FIDs) {
		JsonObject json = new JsonObject();
		JsonArray array = new JsonArray();
		if (FIDs != null) {
			for (String FID : FIDs) {
				JsonPrimitive item = new JsonPrimitive(FID);
				array.add(item);
			}
		}
		json.addProperty("DID", DID);
		json.add("uuids", array);

		Https.SimpleHttpResponse response = post("/api/client/sync/", token, json.toString());
		ResultWithData<ClientSyncingResult> data = null;
		if (response != null && response.statusCode == 403 && response.data != null && response.data.contains("No such lock")) {
			data = new ResultWithData<ClientSyncingResult>(Result.ABORT_ACTION, null);			
		} else {
			Result result = dumpResult(response, 200);
			if (result == Result.SUCCESS) {
				ClientSyncingResult r = Json.toObject(response.data, ClientSyncingResult.class);
				data = new ResultWithData<ClientSyncingResult>(result, r);
			} else {
				data = new ResultWithData<ClientSyncingResult>(result, null);		
			}
		}
		return data;
	}
}
