/*
 * Performs a blocking HTTP GET with the Apache HttpClient and packs the status code, reason phrase
 * and body into a ServerResponse. Any exception is printed and gives null instead of a response.
 */
package com.melrato.keybutler.util.network;

import com.melrato.keybutler.util.debug.MyLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Http {
	public static final String TAG = Http.class.getSimpleName();
	
	/**
	 * The fields keep 0 and "default" until makeResponse fills them; content stays "default" for
	 * any status that is not 200 or that has no entity.
	 */
	public static class ServerResponse {
		public int statusCode = 0;
		public String statusMessage = "default";
		public String content = "default";
	}
	
	public static ServerResponse get(String url) {
		ServerResponse response = null;
		
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse httpResponse = client.execute(request);
			response = makeResponse(httpResponse);				
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	private static ServerResponse makeResponse(HttpResponse response) throws ParseException, IOException {
		ServerResponse res = new ServerResponse();
		
		res.statusCode = response.getStatusLine().getStatusCode();
		res.statusMessage = response.getStatusLine().getReasonPhrase();			
		
		// The body is read only for exactly 200, so other 2xx codes such as 201 or 204 return no
		// content.
		if (res.statusCode == 200) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				res.content = EntityUtils.toString(entity);
			}
		}
		
		MyLog.i(TAG, "status code = " + res.statusCode);
		MyLog.i(TAG, "status message = " + res.statusMessage);
		MyLog.i(TAG, "content = " + res.content);
		
		return res;
	}
	
	private Http() {
		
	}
}
