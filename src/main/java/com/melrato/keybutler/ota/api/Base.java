/*
 * Shared request layer for the API classes: each helper prefixes a relative path with the chosen
 * backend domain, serialises map bodies through Json.toString and hands them to Https. dumpResult
 * then maps the response, or null, to a Result that the subclasses refine.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Base {

	/**
	 * Copied from Config.isProduction when Base is initialised; later changes to either field do
	 * not reach the other.
	 */
	public static boolean isProduction = Config.isProduction;
	static final String GCM_SENDER_ID  = "YOUR_GCM_SENDER_ID";
	static final int STATUS_200_SUCCESS = 200, STATUS_201_CREATED = 201, STATUS_204_NO_CONTENT = 204;

	/**
	 * Production uses the domain stored in Infos; otherwise the testbed constant.
	 */
	static String getDomain() {
		return isProduction ? Infos.singleton().getBackendDomain() : Config.BACKEND_DOMAIN_TESTBED;
	}
	
	static Https.SimpleHttpResponse get(String path) {
		return get(path, null);
	}

	static Https.SimpleHttpResponse get(String path, String token) {
		String fullUrl = getDomain() + path;
		Https.SimpleHttpResponse r = Https.get(fullUrl, token);
		return r;
	}

	static Https.SimpleHttpResponse getByAbsolutePath(String path, String token) {
        if (isProduction == false) {
            path = path.replace("https", "http");
        }
		Https.SimpleHttpResponse r = Https.get(path, token);
		return r;
	}

	static Https.SimpleHttpResponse post(String path, Map<String, ? extends Object> map) {
		return post(path, null, map);
	}

	static Https.SimpleHttpResponse post(String path, String json) {
		return post(path, null, json);	
	}

	static Https.SimpleHttpResponse post(String path, String token, Map<String, ? extends Object> map) {
        String fullUrl = getDomain() + path;
		String data = Json.toString(map);
		Https.SimpleHttpResponse r = Https.post(fullUrl, token, data);
		return r;
	}

	static Https.SimpleHttpResponse post(String path, String token, String json) {
        String fullUrl = getDomain() + path;
		Https.SimpleHttpResponse r = Https.post(fullUrl, token, json);
		return r;
	}

	static Https.SimpleHttpResponse delete(String path, String token) {
        String fullUrl = getDomain() + path;
		Https.SimpleHttpResponse r = Https.delete(fullUrl, token);
		return r;
	}

	static Https.SimpleHttpResponse put(String path, String token, Map<String, ? extends Object> map) {
        String fullUrl = getDomain() + path;
		String data = Json.toString(map);
		Https.SimpleHttpResponse r = Https.put(fullUrl, token, data);
		return r;
	}

    /**
     * Sent through Https.postWhileOverridingPatch instead of a direct PATCH call.
     */
    static Https.SimpleHttpResponse patch(String path, String token, Map<String, ? extends Object> map) {
        String fullUrl = getDomain() + path;
        String data = Json.toString(map);
        Https.SimpleHttpResponse r = Https.postWhileOverridingPatch(fullUrl, token, data);
        return r;
    }

	/**
	 * Only one code counts as success; with successCode 200, a 500 gives SERVER_CRASHED, while
	 * 201, 404 or null all give CONNECTION_FAILED.
	 */
	static Result dumpResult(Https.SimpleHttpResponse response, int successCode) {
        if (response == null) {
            return Result.CONNECTION_FAILED;
        } else if (response.statusCode == successCode) {
            return Result.SUCCESS;
        } else if (response.statusCode == 500) {
            return Result.SERVER_CRASHED;
        }
		return Result.CONNECTION_FAILED;
	}

	/**
	 * Any failure, such as a null response, a missing key or a non-string value, is printed and
	 * yields null.
	 */
	static String dumpStringData(Https.SimpleHttpResponse response, String dataKey) {
		String data = null;
		try {
			JsonObject obj = Json.toJsonObject(response.data);
			data = obj.get(dataKey).getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * URLEncoder writes spaces as "+", so they are rewritten as %20: "Front Door" becomes
	 * "Front%20Door"; a literal "+" is already encoded as %2B and stays untouched.
	 */
	static String encodeToUrl(String data) {
		try{
    		return URLEncoder.encode(data, "ISO-8859-1").replace("+", "%20");
    	} catch (UnsupportedEncodingException e) {
    		throw new RuntimeException("Should not happen.");
    	}
	}
}
