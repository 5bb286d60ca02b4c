/*
 * Fetches firmware and manufacturer data from the server. The two getLatestFirmware overloads call
 * Http directly, with no token, on a URL built from getDomain(). A 404 becomes a placeholder whose
 * version is NOT_FOUND, so callers can tell "no firmware for this model" apart from a failed
 * request, which returns null. The Context overload also broadcasts the raw response before
 * parsing it. The remaining methods use the token-based Https helpers from Base, check the status
 * with dumpResult and parse the body only on SUCCESS.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;
import android.content.Intent;

import com.melrato.keybutler.ota.model.Firmware;
import com.melrato.keybutler.ota.model.Manufacturer;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Http;
import com.melrato.keybutler.util.network.Https;

public class FirmwareApi extends Base {

	   public static final String TAG = FirmwareApi.class.getSimpleName();
	    private static final String PATH = "/api/firmware/";
	    private static final String FORMAT = "?format=json";

	    public static SimpleFirmware getLatestFirmware(String modelName,Context mContext) {
	        SimpleFirmware result = null;
	        Http.ServerResponse response;
	        Intent updateIntent = new Intent("com.android.http");
	        
	        // The model name is appended as given, e.g. model X1 gives getDomain() +
	        // /api/firmware/latest/X1?format=json.
	        String url = getDomain() + PATH + "latest/" + modelName + FORMAT;
	        response = Http.get(url);
	        if(response != null){
	        	// The broadcast carries the body and the status message; with no response, only an
	        	// empty Url_info is sent and there is no status extra.
	        	updateIntent.putExtra("Url_info", response.content);
	            updateIntent.putExtra("Url_info_status",response.statusMessage);	        	
	        }else
	        	updateIntent.putExtra("Url_info","");
	        
	        // The broadcast is sent before parsing, so receivers hear about every attempt,
	        // including non-200 statuses and a missing response.
	        mContext.sendBroadcast(updateIntent);
	        
	        // Any status other than 200 or 404, or no response at all, leaves result null.
	        if (response != null ) {
	            if (response.statusCode == 200) {
	                result = Json.toObject(response.content, SimpleFirmware.class);
	            } else if (response.statusCode == 404) {
	                result = firmwareNotFound(modelName);
	            }
	        }

	        return result;
	    }
	    
	    /**
	     * Performs the same lookup as the Context overload, without the broadcast.
	     */
	    public static SimpleFirmware getLatestFirmware(String modelName) {
	        SimpleFirmware result = null;
	        Http.ServerResponse response;
	        String url = getDomain() + PATH + "latest/" + modelName + FORMAT;
	        response = Http.get(url);

	        if (response != null) {
	            if (response.statusCode == 200) {
	                result = Json.toObject(response.content, SimpleFirmware.class);
	            } else if (response.statusCode == 404) {
	                result = firmwareNotFound(modelName);
	            }
	        }

	        return result;
	    }
	    
	    /**
	     * Builds the value returned on 404: the requested model, version NOT_FOUND and a null file
	     * URL, so there is nothing to download.
	     */
	    private static SimpleFirmware firmwareNotFound(String modelName) {
	        SimpleFirmware result = new SimpleFirmware();
	        result.model = modelName;
	        result.version = "NOT_FOUND";
	        result.file_url = null;

	        return result;
	    }

	public static ResultWithData<Firmware[]> getAllFirmwares(String token) {
		Https.SimpleHttpResponse response = get("/api/firmware/", token);

		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		if (result == Result.SUCCESS) {
			// The body is expected to be a JSON array, which is mapped directly onto Firmware[].
			Firmware[] firmwares = com.melrato.keybutler.util.Json.toObject(response.data, Firmware[].class);

			return new ResultWithData<Firmware[]>(result, firmwares);
		} else {
			return new ResultWithData<Firmware[]>(result, null);
		}
	}
	
	/**
	 * The version timestamp of the server's firmware and manufacturer lists.
	 */
	public static ResultWithData<Integer> getModelsTimestamp(String token) {
		Https.SimpleHttpResponse response = get("/api/firmware/meta/", token);

		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		if (result == Result.SUCCESS) {
			// Only the integer timestamp field of the meta object is read.
			int timestamp = Json.toJsonObject(response.data).get("timestamp").getAsInt();

			return new ResultWithData<Integer>(result, timestamp);
		} else {
			return new ResultWithData<Integer>(result, null);
		}
	}
	
	public static ResultWithData<Manufacturer[]> getAllManufacturers(String token) {
		Https.SimpleHttpResponse response = get("/api/manufacturer/", token);

		Result result = dumpResult(response,	STATUS_200_SUCCESS);

		if (result == Result.SUCCESS) {
			// As in getAllFirmwares, the body is parsed as a JSON array straight into
			// Manufacturer[].
			Manufacturer[] manufactures = com.melrato.keybutler.util.Json.toObject(response.data, Manufacturer[].class);

			return new ResultWithData<Manufacturer[]>(result, manufactures);
		} else {
			return new ResultWithData<Manufacturer[]>(result, null);
		}
	}
}
