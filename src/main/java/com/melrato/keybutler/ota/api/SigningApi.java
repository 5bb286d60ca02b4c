/*
 * Handles account sign-up, sign-in and sign-out against the server, and keeps the older
 * registration calls as deprecated methods. signUp and signIn serialize their whole data object to
 * JSON and, on success, parse the body into a PrivateAccount. Recognised error texts become
 * REQUEST_DATA_INVALID, with the matching text copied into the result's extra field so the caller
 * can tell which check failed. sendValidationCode posts to validate/send/ and signUp to validate/,
 * the same endpoints the deprecated code flow uses. Unlike RegisterApi, most methods here first
 * check for a null response and report it as CONNECTION_FAILED.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.PrivateAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SignInData;
import com.melrato.keybutler.ota.model.SignUpData;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SigningApi extends Base {
	/**
	 * Deprecated holder for the username and uuid that validate parses.
	 */
	@Deprecated
	public static class ValidateData {
		public String OTAUsername;
		public String FID;
	}

	/**
	 * Deprecated holder for the username and email that checkExistence reads.
	 */
	@Deprecated
	public static class ExistenceData {
		public String OTAUsername;
		public String email;
	}

	public static ResultWithData<String> getGcmRegistrationId(Context context) {
		try {
			// GCM is tried only when Google Play Services reports SUCCESS; otherwise the JPush id
			// is returned with the JPUSH result.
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
			e.printStackTrace();
			// Fall back to JPush when GCM registration fails
			try {
				// Unlike RegisterApi's version, a GCM IOException still tries JPush here; any
				// exception from that attempt is ignored, and the method ends with
				// CONNECTION_FAILED.
				String gcmRegId = JPushInterface.getRegistrationID(MyApp.mContext);
				if (gcmRegId != null && !gcmRegId.isEmpty()) {
					return new ResultWithData<String>(Result.JPUSH, gcmRegId);
				}
			} catch ( Exception e1 ) {
			
			}
		}
		return new ResultWithData<String>(Result.CONNECTION_FAILED, null);
	}

	public static Result sendValidationCode(String email) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("email", email);
		param.put("lang", "EN");
		// Besides the fixed EN language, this request sends k3=true, which the deprecated
		// resendValidationCode does not.
		param.put("k3", "true");
		Https.SimpleHttpResponse response = post("/api/account/validate/send/", param);
		// A null response is caught here before dumpResult; success is 204 No Content.
		return response == null ? Result.CONNECTION_FAILED : dumpResult(response, STATUS_204_NO_CONTENT);
	}

	public static ResultWithData<PrivateAccount> signUp(SignUpData param) {
		String jsonString = Json.toString(param);
		// The body is the JSON form of SignUpData rather than form parameters, unlike the
		// deprecated validate.
		Https.SimpleHttpResponse response = post("/api/account/validate/", jsonString);
		PrivateAccount data = null;
		Result result;
		String extra = null;

		if ( response == null ) {
			result = Result.CONNECTION_FAILED;
		} else if ( response.statusCode == 201) {
			result = Result.SUCCESS;
			data = Json.toObject(response.data, PrivateAccount.class);
		} else if ( response.data.equals("Validation not exists")
				|| response.data.equals("Validation not correct")
				|| response.data.equals("Validation expired") ) {
			// signUp compares the whole body with equals, so only a body that is exactly one of
			// those texts becomes REQUEST_DATA_INVALID; extra keeps that text for the caller.
			result = Result.REQUEST_DATA_INVALID;
			extra = response.data;
		} else {
			// Any other non-201 status is reported as CONNECTION_FAILED with no extra.
			result = Result.CONNECTION_FAILED;
		}
		return new ResultWithData<PrivateAccount>(result, data, extra);
	}

	public static ResultWithData<PrivateAccount> signIn(SignInData param) {
		String jsonString = Json.toString(param);
		Https.SimpleHttpResponse response = post("/api/account/sign_in/", jsonString);
		PrivateAccount data = null;
		Result result;
		String extra = null;

		if ( response == null ) {
			result = Result.CONNECTION_FAILED;
		} else if ( response.statusCode == 200) {
			result = Result.SUCCESS;
			// signIn succeeds on 200, whereas signUp needs 201.
			data = Json.toObject(response.data, PrivateAccount.class);
		} else if ( response.data.contains("Validation not exists")
				|| response.data.contains("Validation not correct")
				|| response.data.contains("Validation expired")
				|| response.data.contains("Not valid password") ) {
			// signIn uses contains, so a body that wraps one of these texts inside other content
			// still matches.
			result = Result.REQUEST_DATA_INVALID;
			// extra takes the first text that matches, in this order; e.g. a body containing both
			// Validation expired and Not valid password gives Validation expired.
			if ( response.data.contains("Validation not exists") ) {
				extra = "Validation not exists";
			} else if ( response.data.contains("Validation not correct") ) {
				extra = "Validation not correct";
			} else if ( response.data.contains("Validation expired")) {
				extra = "Validation expired";
			} else if ( response.data.contains("Not valid password")) {
				extra = "Not valid password";
			} else if ( response.data.contains("Not valid protocol version")) {
				extra = "Not valid protocol version"; 
			}
		} else {
			// Other failures, including error bodies with no recognised text, give
			// CONNECTION_FAILED with no extra.
			result = Result.CONNECTION_FAILED;
		}
		return new ResultWithData<PrivateAccount>(result, data, extra);
	}

	public static Result signOut(String token) {
		Map<String, String> param = new HashMap<String, String>();
		// An empty parameter map is posted, so the token alone identifies the session to end.
		Https.SimpleHttpResponse response  = post("/api/account/sign_out/", token, param );
		if ( response == null ) {
			return Result.CONNECTION_FAILED;
		} else { 
			// The status message is checked first, and one containing UNAUTHORIZED gives
			// BECOME_GHOST; after that, 204 means SUCCESS and anything else CONNECTION_FAILED.
			return 	 response.statusMessage.contains("UNAUTHORIZED") ? Result.BECOME_GHOST : (response.statusCode == STATUS_204_NO_CONTENT ? Result.SUCCESS : Result.CONNECTION_FAILED);
		}
	}

	// -- deprecated methods --

	@Deprecated
	public static ResultWithData<ValidateData> validate(Context context, String email, String fid,
			String code, byte[] publicKey, String gcmRegId, String username, String password) {
		// Sends the same request as RegisterApi.validate, but a null response is reported as
		// CONNECTION_FAILED before the status is read.
		Map<String, String> param = new HashMap<String, String>();
		param.put("email", email);
		param.put("code", code);
		param.put("password", password);
		param.put("public_key", Bytes.toHexString(publicKey));
		param.put("push_token", gcmRegId);
		param.put("app_username", username);
		param.put("device_type", "Android");
		param.put("app_version", AppInfos.getAppVersionName(context));
		Https.SimpleHttpResponse response = post("/api/account/validate/", param);

		Result result;
		ValidateData data = null;
		if ( response == null ) {
			result = Result.CONNECTION_FAILED;
		} else if (response.statusCode == STATUS_201_CREATED) {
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

		return new ResultWithData<ValidateData>(result, data);
	}

	@Deprecated
	public static Result register(String email, String fid) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("email", email);
		param.put("lang", "EN");
		Https.SimpleHttpResponse response = post("/api/account/register/", param);
		// A null response is folded into CONNECTION_FAILED together with every non-201 status.
		return (response != null && response.statusCode == STATUS_201_CREATED ? Result.SUCCESS : Result.CONNECTION_FAILED);
	}

	@Deprecated
	public static Result resendValidationCode(String email, String fid) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("email", email);
		param.put("lang", "EN");

		Https.SimpleHttpResponse response = post("/api/account/validate/send/", param);

		// Unlike sendValidationCode, no k3 flag is sent and the response goes straight to
		// dumpResult without a null check.
		return dumpResult(response, STATUS_204_NO_CONTENT);
	}

	@Deprecated
	public static ResultWithData<String> getToken(String otaUserName, String fid, String password) {

		Map<String, String> param = new HashMap<String, String>();
		param.put("username", otaUserName);
		param.put("password", password);
		// Posts the username and password as form parameters; the token field of a 200 body is
		// returned as data.
		Https.SimpleHttpResponse response = post("/api/api-token-auth/", param);
		Result result = dumpResult(response,STATUS_200_SUCCESS);

		ResultWithData<String> resultData;

		if (result == Result.SUCCESS) {
			String token = dumpStringData(response, "token");
			resultData = new ResultWithData<String>(result, token);
		} else {

			resultData = new ResultWithData<String>(result, null);
		}

		return resultData;
	}

	@Deprecated
	public static ResultWithData<ExistenceData> checkExistence(String fid, String password, String gcmRegId) {
		String url = "/api/account/check_existence/";
		url += "?uuid=" + fid;
		url += "&password=" + password;
		url += "&push_token=" + gcmRegId;

		Https.SimpleHttpResponse response = get(url);
		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		ResultWithData<ExistenceData> resultData;
		// The null check comes after dumpResult, so a missing response keeps whatever result
		// dumpResult gave it.
		if ( response == null ) {
			resultData = new ResultWithData<ExistenceData>(result, null);
		}
		else if (result == Result.SUCCESS) {
			ExistenceData data = new ExistenceData();
			data.OTAUsername = dumpStringData(response, "username");
			data.email = dumpStringData(response, "email");

			resultData = new ResultWithData<ExistenceData>(result, data);
		} else {
			// A 403 maps to REQUEST_DATA_INVALID; other failures keep dumpResult's status.
			if( response.statusCode == 403) {
				resultData = new ResultWithData<ExistenceData>(Result.REQUEST_DATA_INVALID, null);
			} else {
				resultData = new ResultWithData<ExistenceData>(result, null);
			}
		}
		return resultData;
	}
}
