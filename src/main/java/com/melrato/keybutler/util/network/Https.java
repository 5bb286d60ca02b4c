/*
 * Sends GET, POST, PUT, DELETE and PATCH-override requests over HttpURLConnection and returns the
 * status code, message and body as a SimpleHttpResponse. A non-null token adds an "Authorization:
 * Token <token>" header. Each public method opens its URL through a matching prepare*Connection
 * helper and connects. Methods with a body then write it as UTF-8, makeResponse reads the reply,
 * and finally disconnects. Any exception is printed and turned into null, so null means the
 * exchange did not complete, while an HTTP error status still comes back as a response; the
 * overloads without a token send no Authorization header.
 */
package com.melrato.keybutler.util.network;

import android.os.Build;

import com.melrato.keybutler.util.debug.MyLog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class Https {
	
	/**
	 * The defaults -1 and "" stay only if makeResponse never fills them; data also stays "" when
	 * reading the body fails.
	 */
	public static class SimpleHttpResponse {
		public int statusCode = -1;
		public String statusMessage = "";
		public String data = "";
	}
	
	/**
	 * Charset name used both to encode request bodies and to decode replies.
	 */
	private static final String UTF_8 = "UTF-8";
	
	private static final String TAG = Https.class.getSimpleName();
	
	public static SimpleHttpResponse get(String url, String token) {
		MyLog.d(TAG, "GET from " + url);
		
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = prepareGetConnection(u, token);
			// connect and the reads in makeResponse block the calling thread until the server
			// answers or the connection fails.
			conn.connect();
			
			SimpleHttpResponse response = makeResponse(conn);
			
			return response;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				// Runs on both the success and the exception path, after makeResponse has read the
				// whole reply into a String.
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	public static SimpleHttpResponse get(String url) {
		return get(url, null);
	}
	
	public static SimpleHttpResponse post(String url, String token, String data) {
		MyLog.d(TAG, "POST to " + url);
		MyLog.d(TAG, "POST data = " + data);
		
		HttpURLConnection conn = null;		
		try {
			URL u = new URL(url);
			// The byte count, not the character count, goes into the fixed length: "é" is one char
			// but two UTF-8 bytes.
			byte[] dataBytes = data.getBytes(UTF_8);
			conn = preparePostConnection(u, token, dataBytes.length);
			conn.connect();			
			// Writes after connect; exactly dataBytes.length bytes must go out to match
			// setFixedLengthStreamingMode.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(dataBytes);
			dos.close();
					
			
			SimpleHttpResponse response = makeResponse(conn);
			
			return response;
			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	public static SimpleHttpResponse post(String url, String data) {
		return post(url, null, data);
	}
	
	public static SimpleHttpResponse delete(String url, String token) {
		MyLog.d(TAG, "DELETE from " + url);
		
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = prepareDeleteConnection(u, token);
			conn.connect();
			
			SimpleHttpResponse response = makeResponse(conn);
			
			return response;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	public static SimpleHttpResponse put(String url, String token, String data) {
		MyLog.d(TAG, "PUT to " + url);
		MyLog.d(TAG, "PUT data = " + data);
		
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			// Same flow as post: encode to UTF-8, fix the length, write, then read the reply.
			byte[] dataBytes = data.getBytes(UTF_8);
			conn = preparePutConnection(u, token, dataBytes.length);
			conn.connect();			
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(dataBytes);
			dos.close();
			
			SimpleHttpResponse response = makeResponse(conn);
			
			return response;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unused")
	public static SimpleHttpResponse postWhileOverridingPatch(String url, String token, String data) {
		MyLog.d(TAG, "POST(PATCH) to " + url);
		MyLog.d(TAG, "POST(PATCH) data = " + data);
		
		HttpURLConnection conn = null;		
		try {
			URL u = new URL(url);
			byte[] dataBytes = data.getBytes(UTF_8);
			conn = preparePostConnectionWhileOverridingPatch(u, token, dataBytes.length);
			conn.connect();			
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(dataBytes);
			dos.close();
					
			SimpleHttpResponse response = makeResponse(conn);
			
			return response;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return null;
	}
	
	private static void preventEOFException(HttpURLConnection conn) {
		// In Android 4.0 or upper, an EOFException will be thrown when 
		// we post a JSON to Restful server using "Keep-Alive"(default),
		// and such exception will not happen if "Close" is used. 
		if (Build.VERSION.SDK_INT > 13) {
		    conn.setRequestProperty("Connection", "close");
		}
	}
	
	private static HttpURLConnection prepareGetConnection(URL u, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();		
		
		conn.setRequestMethod("GET");		
		conn.setDoInput(true);
		conn.setDoOutput(false);	
		preventEOFException(conn);				
		if (token != null) {
			// The token gets the "Token " prefix: token "abc" is sent as "Authorization: Token
			// abc".
			conn.setRequestProperty("Authorization", "Token " + token);
		}
		
		return conn;
	}
	
	private static HttpURLConnection preparePostConnection(URL u, String token, int dataLength) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();		
		
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setDoInput(true);
		conn.setDoOutput(true);	
		// Fixed-length streaming sends Content-Length up front and streams the body without
		// buffering it, so writing any other number of bytes makes the request fail.
		conn.setFixedLengthStreamingMode(dataLength);
		conn.setUseCaches(false);
		preventEOFException(conn);
		if (token != null) {
			conn.setRequestProperty("Authorization", "Token " + token);
		}
		
		return conn;
	}
	
	private static HttpURLConnection prepareDeleteConnection(URL u, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();		
		
		conn.setRequestMethod("DELETE");		
		conn.setDoInput(true);
		conn.setDoOutput(false);
		preventEOFException(conn);
		if (token != null) {
			conn.setRequestProperty("Authorization", "Token " + token);
		}
		
		return conn;
	}
	
	/**
	 *	PUT is very similar to POST but with a few differences:
	 *	EX: if you request a uri like PUT http://example.org/abc123 you 
	 *	are implying that your intention is to create (if it is new) or 
	 *	replace (if it already exists) a resource that lives at the uri
	 *	http://example.org/abc123. In POST there is no such implication.
	 */
	private static HttpURLConnection preparePutConnection(URL u, String token, int dataLength) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();		
		
		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setDoInput(true);
		conn.setDoOutput(true);	
		conn.setFixedLengthStreamingMode(dataLength);
		conn.setUseCaches(false);
		preventEOFException(conn);	
		if (token != null) {
			conn.setRequestProperty("Authorization", "Token " + token);
		}
		
		return conn;
	}
	
	/**
	 * While overriding PATCH, this is POST in connection with special request header.
	 */
	@SuppressWarnings("unused")
	private static HttpURLConnection preparePostConnectionWhileOverridingPatch(URL u, String token, int dataLength) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();		
		
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		conn.setDoInput(true);
		conn.setDoOutput(true);	
		conn.setFixedLengthStreamingMode(dataLength);
		conn.setUseCaches(false);
		preventEOFException(conn);
		if (token != null) {
			conn.setRequestProperty("Authorization", "Token " + token);
		}
		
		return conn;
	}
	
	private static SimpleHttpResponse makeResponse(HttpURLConnection conn) throws IOException {
		SimpleHttpResponse res = new SimpleHttpResponse();
		
		res.statusCode = conn.getResponseCode();
		res.statusMessage = conn.getResponseMessage();
		
		try {
			// Integer division maps 200..299 to 2, so only 2xx replies are read from the normal
			// stream and every other code is read from the error stream.
			boolean success = res.statusCode / 100 == 2;
			InputStream in = success ? new BufferedInputStream(conn.getInputStream()) : 
				new BufferedInputStream(conn.getErrorStream());
			// A failure while reading is printed and leaves data as "", while the status already
			// read is kept.
			res.data = IOUtils.toString(in, UTF_8);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only 500 is logged at error level; every other code goes to the debug log.
		if (res.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			MyLog.e(TAG, "Status code = " + res.statusCode);
		}
		else {
			MyLog.d(TAG, "Status code = " + res.statusCode);
		}
		
		MyLog.d(TAG, "Data = " + res.data);
		
		return res;
	}
}
