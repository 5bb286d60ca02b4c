/*
 * Static wrappers around the account HTTP endpoints for registering an email, validating it with a
 * code, resending that code, checking an existing account, and fetching an auth token. A further
 * method obtains a push registration id. Each endpoint method builds form parameters or a query
 * string and calls the inherited post or get helper. It then maps the response status, and
 * sometimes the body text, to a Result, pairing it with parsed fields in ResultWithData where the
 * call returns data. No state is shared between calls.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.network.Https;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Deprecated
class RegisterApi extends Base {
	public static class ValidateData {
		public String OTAUsername;
		public String FID;
	}

	public static class ExistenceData {
		public String OTAUsername;
		public String email;
	}

	/**
	 * Only a 201 status counts as success; every other status, including client errors, is
	 * reported as CONNECTION_FAILED.
	 */
	public static Result register(String email, String fid) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("email", email);
		param.put("lang", "EN");
		Https.SimpleHttpResponse response = post("/api/account/register/", param);
		return (response.statusCode == STATUS_201_CREATED ? Result.SUCCESS : Result.CONNECTION_FAILED);
	}

	public static ResultWithData<ValidateData> validate(Context context, String email, String fid,
			String code, byte[] publicKey, String gcmRegId, String username, String password) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("email", email);
		param.put("code", code);
		param.put("password", password);
		// The public key bytes are sent as a hex string, not raw bytes.
		param.put("public_key", Bytes.toHexString(publicKey));
		param.put("push_token", gcmRegId);
		param.put("app_username", username);
		param.put("device_type", "Android");
		param.put("app_version", AppInfos.getAppVersionName(context));
		Https.SimpleHttpResponse response = post("/api/account/validate/", param);

		Result result;
		ValidateData data = null;
		// On 201 the body is parsed as JSON, and its username and uuid fields become OTAUsername
		// and FID.
		if (response.statusCode == STATUS_201_CREATED) {
			JsonObject json = com.melrato.keybutler.util.Json.toJsonObject(response.data);
			result = Result.SUCCESS;
			data = new ValidateData();
			data.OTAUsername = json.get("username").getAsString();
			data.FID = json.get("uuid").getAsString();
		} else {
			if (response.data.contains("Validation not correct")) {
				result = Result.REQUEST_DATA_INVALID;
			} else if (response.data.contains("Account already exists")) {
				result = Result.ABORT_ACTION;
			} else {
				result = Result.CONNECTION_FAILED;
			}
		}

		return new ResultWithData<RegisterApi.ValidateData>(result, data);
	}

	public static Result resendValidationCode(String email, String fid) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("email", email);
		param.put("lang", "EN");

		Https.SimpleHttpResponse response = post("/api/account/validate/send/", param);

		// This endpoint returns no body on success, so 204 rather than 201 is the expected status.
		return dumpResult(response, STATUS_204_NO_CONTENT);
	}

	public static ResultWithData<ExistenceData> checkExistence(String fid, String password, String gcmRegId) {
		String url = "/api/account/check_existence/";
		// The query is built by concatenation; only the password goes through encodeToUrl, while
		// the uuid and push token are appended as given.
		url += "?uuid=" + fid;
		url += "&password=" + encodeToUrl(password);
		url += "&push_token=" + gcmRegId;

		Https.SimpleHttpResponse response = get(url);
		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		ResultWithData<ExistenceData> resultData;
		if (result == Result.SUCCESS) {
			ExistenceData data = new ExistenceData();
			data.OTAUsername = dumpStringData(response, "username");
			data.email = dumpStringData(response, "email");

			resultData = new ResultWithData<RegisterApi.ExistenceData>(result, data);
		} else {
			// A 403 is reported as REQUEST_DATA_INVALID instead of the dumpResult outcome, so
			// callers can tell it apart from other failures.
			if( response.statusCode == 403) {
				resultData = new ResultWithData<RegisterApi.ExistenceData>(Result.REQUEST_DATA_INVALID, null);
			} else {
				resultData = new ResultWithData<RegisterApi.ExistenceData>(result, null);
			}
		}
		return resultData;
	}

	public static ResultWithData<String> getGcmRegistrationId(Context context) {
		try {
			// Play services availability chooses the push channel: GCM registration when
			// available, otherwise the JPush id, returned with Result.JPUSH so the caller knows
			// which service issued it.
			if (ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(MyApp.mContext)) {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				String gcmRegId = gcm.register("YOUR_GCM_SENDER_ID");
				if (gcmRegId != null && !gcmRegId.isEmpty()) {
					return new ResultWithData<String>(Result.SUCCESS, gcmRegId);
				}
			} else {
				String gcmRegId = JPushInterface.getRegistrationID(MyApp.mContext);
				if (gcmRegId != null && !gcmRegId.isEmpty()) {
					return new ResultWithData<String>(Result.JPUSH, gcmRegId);
				}
			}
		} catch (IOException e) {
			// An IOException from GCM registration, like a null or empty id from either service,
			// ends in CONNECTION_FAILED with null data.
			e.printStackTrace();
		}
		return new ResultWithData<String>(Result.CONNECTION_FAILED, null);
	}

	public static ResultWithData<String> getToken(String otaUserName, String fid, String password) {

		Map<String, String> param = new HashMap<String, String>();
		param.put("username", otaUserName);
		param.put("password", password);
		Https.SimpleHttpResponse response = post("/api/api-token-auth/", param);
		Result result = dumpResult(response,STATUS_200_SUCCESS);

		ResultWithData<String> resultData;

		// The token field is read only after a 200 status; otherwise the result carries null data.
		if (result == Result.SUCCESS) {
			String token = dumpStringData(response, "token");
			resultData = new ResultWithData<String>(result, token);
		} else {
			
			resultData = new ResultWithData<String>(result, null);
		}

		return resultData;
	}
}
