/*
 * Static wrappers for device endpoints called with a user token: listing unread uplink records,
 * marking one record read, posting a downlink, and looking up the agent for a device ID. Responses
 * go through dumpResult with HTTP_OK as the expected status, and JSON bodies are parsed with Json
 * into model arrays or objects.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Agent;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class WifiApi extends Base {

    public static ResultWithData<Uplink[]> getUplinkData(String token) {

        // The is_read=False filter limits the list to records the server still marks unread.
        String path = "/api/device/uplink-data/?is_read=False";
        Https.SimpleHttpResponse httpResponse = get(path, token);
        Result result = dumpResult(httpResponse, HttpURLConnection.HTTP_OK);

        if (result == Result.SUCCESS) {
            Uplink[] uplinks = Json.toObject(httpResponse.data, Uplink[].class);
            return new ResultWithData<Uplink[]>(result, uplinks);
        } else {
            return new ResultWithData<Uplink[]>(result, null);
        }
    }

    public static Result setEventAsRead(String token, int id) {

        // The PATCH body sets only is_read to true, on the record whose id is placed in the path.
        Map<String, Boolean> mapping = new HashMap<String, Boolean>();
        mapping.put("is_read", true);

        String path = "/api/device/uplink-data/" + id + "/";
        Https.SimpleHttpResponse httpResponse = patch(path, token, mapping);
        return dumpResult(httpResponse, HttpURLConnection.HTTP_OK);
    }

    public static Result sendDownlinkData(String token, Downlink downlink) {

        String path = "/api/device/downlink-data/";

        Https.SimpleHttpResponse httpResponse = post(path, token, Json.toString(downlink));
        Result result = dumpResult(httpResponse, HttpURLConnection.HTTP_OK);
        // With no response there is no status or body to inspect, so the dumpResult outcome is
        // returned unchanged.
        if (httpResponse == null) {
            return result;
        }

        // Body text overrides the status mapping: a 403 whose body contains "Not valid owner", or
        // any response whose body contains "invalid code" whatever its status, becomes
        // ABORT_ACTION.
        if (httpResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN &&
                httpResponse.data.contains("Not valid owner")) {
            result = Result.ABORT_ACTION;
        }

        if (httpResponse.data.contains("invalid code")) {
            result = Result.ABORT_ACTION;
        }

        return result;
    }

    public static ResultWithData<Agent> getAgent(String token, String DID) {

        String path = "/api/device/query-agent/?DID=" + DID;
        Https.SimpleHttpResponse httpResponse = get(path, token);
        Result result = dumpResult(httpResponse, HttpURLConnection.HTTP_OK);
        if (result == Result.SUCCESS) {
            Agent agent = Json.toObject(httpResponse.data, Agent.class);
            return new ResultWithData<Agent>(result, agent);
        } else {
            return new ResultWithData<Agent>(result, null);
        }
    }
}
