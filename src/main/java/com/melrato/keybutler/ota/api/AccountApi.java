/*
 * Account calls against the backend, built on Base's post and get helpers, with HTTP outcomes
 * mapped to Result values. Lookups post an email or uuid list to the account search endpoint and
 * turn returned accounts into PublicAccount objects. update, changePassword and changeBackup all
 * post to the account update endpoint with the caller's token, and update also stores the returned
 * login hash, number and time through Infos.
 */
package com.melrato.keybutler.ota.api;

import android.content.ContentValues;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.model.PublicAccount;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.AppInfos;
import com.melrato.keybutler.util.Bytes;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi extends Base {

	/**
	 * Success needs status 200 and exactly one entry in "accounts"; zero or several entries give
	 * REQUEST_DATA_INVALID with null data. Only email, FID, username and customPassword are
	 * filled.
	 */
	public static ResultWithData<PublicAccount> getPublicInfo(String email) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		List<String> list = new ArrayList<String>();
		list.add(email);
		map.put("emails", list);

		Https.SimpleHttpResponse response = post("/api/account/search/", map);
		Result result = dumpResult(response, 200);
		PublicAccount data = null;
		if (result == Result.SUCCESS) {
			JsonArray array = Json.toJsonObject(response.data).get("accounts").getAsJsonArray();
			if (array != null && array.size() == 1) {
				JsonObject o = array.get(0).getAsJsonObject();
				data = new PublicAccount();
				data.email = email;
				data.FID = o.get("uuid").getAsString();
				data.username = o.get("app_username").getAsString();
				data.customPassword = o.get("custom_password").getAsBoolean();
			} else {
				result = Result.REQUEST_DATA_INVALID;
			}
		}

		return new ResultWithData<PublicAccount>(result, data);
	}

    /**
     * Same search endpoint keyed by "uuids"; every returned account, in server order, becomes a
     * PublicAccount with public_key converted by Bytes.toByteArray and the version range copied.
     * The array may be shorter than FIDs if fewer accounts come back.
     */
    public static ResultWithData<PublicAccount[]> getPublicInfoByFIDs(String[] FIDs) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        // Fixed-size list view over the caller's array; it is only serialised here.
        List<String> list = Arrays.asList(FIDs);
        map.put("uuids", list);

        Https.SimpleHttpResponse response = post("/api/account/search/", map);
        Result result = dumpResult(response, 200);
        PublicAccount[] data = null;
        if (result == Result.SUCCESS) {
            Response res = Json.toObject(response.data, Response.class);

            List<PublicAccount> infos = new ArrayList<>();
            for (Account a : res.accounts) {
                PublicAccount info = new PublicAccount();
                info.email = a.email;
                info.FID = a.uuid;
                info.publicKey = Bytes.toByteArray(a.public_key);
                info.username = a.app_username;
                info.start_version = a.start_version;
                info.end_version = a.end_version;
                info.customPassword = a.custom_password;
                infos.add(info);
            }
            data = infos.toArray(new PublicAccount[0]);
        }

        return new ResultWithData<PublicAccount[]>(result, data);
    }

	/**
	 * The login-hash update runs whenever any response arrives, even one with a non-200 status,
	 * before the status is mapped.
	 */
	public static Result update(String token, String gcmRegId, String appUserName) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("push_token", gcmRegId);
        map.put("app_username", appUserName);
		String Info = AppInfos.getAppVersionName(MyApp.mContext);
		map.put("app_version", Info);
		Https.SimpleHttpResponse response = post("/api/account/update/", token, map);
        if (response != null) {
            UpdateLoginHash(response.data);
        }
		return dumpResult(response, 200);
	}

	public static Result changePassword(String token, String password) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("password", password);
		Https.SimpleHttpResponse response = post("/api/account/update/", token, map);
		return dumpResult(response, 200);
	}

	/**
	 * Maps the outcome itself: an "UNAUTHORIZED" status message wins over the code and gives
	 * BECOME_GHOST, 403 gives ABORT_ACTION, and every other code, 500 included, is
	 * CONNECTION_FAILED.
	 */
	public static Result changeBackup(String token, boolean backup) {
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		map.put("backup", backup);
		Https.SimpleHttpResponse response = post("/api/account/update/", token, map);

		if (response == null) {
			return Result.CONNECTION_FAILED;
		}
		if (response.statusMessage.contains("UNAUTHORIZED")) {
			return Result.BECOME_GHOST;
		} else if (response.statusCode == 200) {
			return Result.SUCCESS;
		} else if (response.statusCode == 403) {
			return Result.ABORT_ACTION;
		}
		return Result.CONNECTION_FAILED;
	}

	/**
	 * 204 means success, 404 maps to REQUEST_DATA_INVALID, and anything else or no response to
	 * CONNECTION_FAILED.
	 */
	public static Result forgotPassword(String email) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		map.put("lang", "EN");
		Https.SimpleHttpResponse response = post("/api/account/password/forgot/", map);
		if (response == null) {
			return Result.CONNECTION_FAILED;
		} else if (response.statusCode == 204) {
			return Result.SUCCESS;
		} else if (response.statusCode == 404) {
			return Result.REQUEST_DATA_INVALID;
		} else {
			return Result.CONNECTION_FAILED;
		}
	}

	/**
	 * Returns the raw HTTP status, or 0 when no response came back; both values are URL-encoded
	 * into the query.
	 */
	public static int confirmPassword(String email, String password) {
		String url = "/api/account/password/confirm/?email=" + encodeQueryValue(email)
				+ "&password=" + encodeQueryValue(password);
		Https.SimpleHttpResponse response = get(url);
		return response == null ? 0 : response.statusCode;
	}

	/**
	 * Null becomes an empty value; form encoding turns a space into "+" and "a@b" into "a%40b".
	 * UTF-8 is required on every Java platform, so the catch is not expected to run.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Reads account.simple_login_hash, login_number and login_time; a missing key throws
     * JSONException, which is printed, and nothing is stored. A blank number or time also skips
     * the write.
     */
    private static void UpdateLoginHash(String data) {
        JSONObject j_data = null;
        try {
            j_data = new JSONObject(data);

            JSONObject j_data1 = j_data.getJSONObject("account");

            String simple_hash = j_data1.getString("simple_login_hash");
            String login_no = j_data1.getString("login_number");
            String login_time = j_data1.getString("login_time");
            if (login_no == null || login_no.equals("") || login_time == null || login_time.equals(""))
                return;
            ContentValues data_cont = new ContentValues();
            data_cont.put("LoginSimpleHash", simple_hash);
            // Both values go through Integer.parseInt, so they must be decimal integer strings.
            data_cont.put("LoginNO", Integer.parseInt(login_no));
            data_cont.put("LoginTime", Integer.parseInt(login_time));
                            // Handed to Infos with "Update" and table "tbParam" as columns
                            // LoginSimpleHash, LoginNO and LoginTime.
                            Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data_cont, "tbParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Fields named after the snake_case keys of one search result entry.
	 */
	private static class Account {
		String uuid;
		String email;
		String public_key;
		boolean custom_password;
		String app_username;
		int start_version;
		int end_version;
	}

    /**
     * Top-level shape of the search response: an "accounts" array.
     */
    private static class Response {
        Account[] accounts;
    }
}
