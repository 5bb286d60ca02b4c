/*
 * Static wrappers for the server's utility endpoints: basic server information, a netcode request
 * made with a token and parameters, and the latest APK for the running version. Each call uses a
 * Base get or post helper, turns the HTTP response into a Result, and on success parses the JSON
 * body with Json into the returned data; failures carry null data.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.APK;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.net.HttpURLConnection;
import java.util.Map;

public class UtilityApi extends Base {

    public static ResultWithData<ServerInfo> getServerInfo() {

        String path = "/api/util/basic_info/";
        Https.SimpleHttpResponse httpResponse = get(path);
        // dumpResult is given HTTP_OK as the expected status, and the body is parsed only when the
        // Result is SUCCESS.
        Result result = dumpResult(httpResponse, HttpURLConnection.HTTP_OK);

        if (result == Result.SUCCESS) {
            ServerInfo info = Json.toObject(httpResponse.data, ServerInfo.class);
            return new ResultWithData<ServerInfo>(result, info);
        } else {
            return new ResultWithData<ServerInfo>(result, null);
        }
    }

    public static ResultWithData<String> getNetcode(String token, Map<String, Object> parameter) {

        Https.SimpleHttpResponse httpResponse = post("/api/util/netcode/", token, parameter);
        // Statuses are mapped here instead of through dumpResult: no response, or any status other
        // than 200, 400 or 403, becomes CONNECTION_FAILED, while 400 and 403 become
        // REQUEST_DATA_INVALID.
        if (httpResponse == null) {
            return new ResultWithData<String>(Result.CONNECTION_FAILED, null);
        }
        if (httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
            // The netcode is read from the top-level "netcode" string field of the JSON body.
            String netcode = Json.toJsonObject(httpResponse.data).get("netcode").getAsString();
            return new ResultWithData<String>(Result.SUCCESS, netcode);
        } else {
            if (httpResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                    httpResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                return new ResultWithData<String>(Result.REQUEST_DATA_INVALID, null);
            } else {
                return new ResultWithData<String>(Result.CONNECTION_FAILED, null);
            }
        }
    }

    public static ResultWithData<APK> checkApp(int majorVersion, int minorVersion, int buildNumber,
                                               boolean isNfcDevice) {

        // The query is built by hand; for version 1.2 build 30 on an NFC device the path becomes
        // /api/download/apk/latest/?major=1&minor=2&patch=30&nfc=True, with the build number sent
        // as patch.
        String path = "/api/download/apk/latest/";
        path += "?major=" + majorVersion;
        path += "&minor=" + minorVersion;
        path += "&patch=" + buildNumber;
        path += "&nfc=" + (isNfcDevice ? "True" : "False");

        Https.SimpleHttpResponse hr = get(path);
        Result result = dumpResult(hr, HttpURLConnection.HTTP_OK);

        if (result == Result.SUCCESS) {
            APK latestVersion = Json.toObject(hr.data, APK.class);
            return new ResultWithData<APK>(result, latestVersion);
        } else if (hr != null && hr.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            return new ResultWithData<APK>(Result.SUCCESS, null);
        } else {
            return new ResultWithData<APK>(result, null);
        }
    }
}
