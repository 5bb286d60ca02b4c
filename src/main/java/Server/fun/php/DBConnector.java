/*
 * Sends device identifiers (DID_Str, SN_Str) as URL-encoded form POSTs to fixed PHP endpoints on
 * one server. It either fires a request and reports success, or returns the response body as a
 * string. The public methods only build the name/value list and pick the endpoint, while sendData
 * and sendData_GetData do the HTTP work with a new DefaultHttpClient per call. Errors never
 * propagate: they are logged through LogShow and turned into false, "" or "Error", depending on
 * the method.
 */
package Server.fun.php;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import nfc.api.general_fun.LogShow;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class DBConnector {

	/**
	 * Static and shared by all callers and threads. QueryData, AddData and UpdateData replace it
	 * with a new list on every call, whereas executeQuery and DelData build a local list that
	 * shadows it.
	 */
	static ArrayList<NameValuePair> nameValuePairs;
	
	/**
	 * Posts the same pair to the same endpoint as QueryData, but a failure yields "" rather than
	 * "Error". QuesryData_Server treats that empty string as not valid.
	 */
	public static String executeQuery(String DID_Str, String SN_Str) {

		String result = "";
		try {
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);
			nameValuePairs.add(new BasicNameValuePair("DID_Str", DID_Str));
			nameValuePairs.add(new BasicNameValuePair("SN_Str", SN_Str));

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(
					"http://203.0.113.10/php_getData.php");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, "utf-8"), 8);

			StringBuilder sb = new StringBuilder();

			String line = null;
			// readLine drops line terminators, so a multi-line body is joined without separators:
			// "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			is.close();
			result = sb.toString();

		} catch (Exception e) {
			LogShow.Log_Show("log_tag", e.toString());
		}
		return result;

	}
	public static String QueryData(String DID_Str, String SN_Str) throws JSONException {
		nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("DID_Str", DID_Str));
		nameValuePairs.add(new BasicNameValuePair("SN_Str", SN_Str));

		return sendData_GetData(nameValuePairs,
				"http://203.0.113.10/php_getData.php");
	}
	public static boolean AddData(String DID_Str, String SN_Str)
			throws JSONException {
		nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("DID_Str", DID_Str));
		nameValuePairs.add(new BasicNameValuePair("SN_Str", SN_Str));
		// AddData always sends Flag "1"; UpdateData lets the caller choose the Flag value.
		nameValuePairs.add(new BasicNameValuePair("Flag", "1"));
		return sendData(nameValuePairs,
				"http://203.0.113.10/php_getDataFlag.php");
	}

	public static boolean DelData(String DID_Str, String SN_Str)
			throws JSONException {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);
		nameValuePairs.add(new BasicNameValuePair("DID_Str", DID_Str));
		nameValuePairs.add(new BasicNameValuePair("SN_Str", SN_Str));
		return sendData(nameValuePairs, "http://203.0.113.10/php_delete.php");
	}

	/**
	 * Returns the server's reply to the update, or "Error" if the request or read fails.
	 */
	public static String UpdateData(String DID_Str, String SN_Str, String Flag)
			throws JSONException {
		nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("DID_Str", DID_Str));
		nameValuePairs.add(new BasicNameValuePair("SN_Str", SN_Str));
		nameValuePairs.add(new BasicNameValuePair("Flag", Flag));

		return sendData_GetData(nameValuePairs,
				"http://203.0.113.10/php_update.php");

	}

	/**
	 * Fire-and-forget POST: success only means httpclient.execute returned without throwing, so an
	 * HTTP error status still yields true, and the response entity is never read.
	 */
	private static boolean sendData(ArrayList<NameValuePair> data, String URL) {

		boolean isSuccess = false;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			httppost.setEntity(new UrlEncodedFormEntity(data));
			httpclient.execute(httppost);
			isSuccess = true;
		} catch (Exception e) {
			LogShow.Log_Show("log_tag", "Error:  " + e.toString());
		}
		return isSuccess;
	}

	/**
	 * On success returns the concatenated body. Any exception, including an I/O error while
	 * reading, is logged and returns "Error", which JSONArray cannot parse when BG_run_Check
	 * receives it.
	 */
	private static String sendData_GetData(ArrayList<NameValuePair> data,
			String URL) {
		String result = "--";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(URL);
			httppost.setEntity(new UrlEncodedFormEntity(data));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			LogShow.Log_Show("log_tag", "Error:  " + e.toString());
			return "Error";
		}
		return result;
	}

}
