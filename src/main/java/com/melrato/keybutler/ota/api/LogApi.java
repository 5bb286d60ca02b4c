/*
 * Posts lock log records to the server and reads one back. createLog sends every field as a string
 * parameter under the key names the server expects, and only 201 Created counts as success.
 * getLogByPath fetches with getByAbsolutePath rather than the get used by the other readers, and
 * parses a 200 body into Log.
 */
package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Log;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;
import java.util.Map;

public class LogApi extends Base{

	public static Result createLog(String token,String did, String log_id, String event_code, String time_stamp, String serial, String version, String battery_status, String admin_fid,String roll_number,String did_fid_sn) {
		
		Map<String, String> param = new HashMap<String, String>();
		param.put("version", version);
        param.put("DID", did);
        // Keys mix upper and lower case and are sent exactly as written, so renaming one changes
        // what the server receives.
        param.put("_ID", log_id);
        param.put("EVENT_CODE", event_code);
        param.put("TIME_STAMP", time_stamp );
        param.put("LOG_SERIAL_NUMBER", serial);
        param.put("battery_status", battery_status);
        param.put("admin_fid", admin_fid);
        param.put("roll_number", roll_number);
        param.put("DID_FID_SN", did_fid_sn);
        String path  = "/api/log/";
		Https.SimpleHttpResponse response = post(path, token, param);

		return dumpResult(response, STATUS_201_CREATED);
		
	}
	
	public static ResultWithData<Log> getLogByPath(String token, String path) {
		Https.SimpleHttpResponse response = getByAbsolutePath(path, token);
		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		if (result == Result.SUCCESS) {
			// The body is parsed only on SUCCESS; on any other result the data is null.
			Log log = Json.toObject(response.data, Log.class);
			
			return new ResultWithData<Log>( result, log);
		} else {
			return new ResultWithData<Log>(result, null);		
		}
	}
	
	
}
