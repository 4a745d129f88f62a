/*
 * Sends a list of name-value pairs to a URL as a UTF-8 form POST and parses the whole reply body
 * as a single JSON object. Any exception is logged and turned into a null return, so callers only
 * need to check for null.
 */
package com.rentelix.android.brazil2014.JSONParser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts form parameters to the server and parses its reply as one JSON object.
 */
public class JSONParser {

	/**
	 * Returns null when the request fails or the reply is not a JSON object.
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are joined as name=value with '&' between them, and both parts are
			// URL-encoded, so a value such as "a b&c" is sent as "a+b%26c".
			for (NameValuePair param : params) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();

			// For an error status, HttpURLConnection throws here, so the catch block also covers
			// server errors.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) reply.write(buffer, 0, n);
			in.close();
			connection.disconnect();
			// A reply that is a JSON array or plain text makes JSONObject throw, and the method
			// then returns null.
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			// String.valueOf keeps the log call from failing when the exception has no message.
			Log.e("JSONParser", String.valueOf(e.getMessage()));
			return null;
		}
	}
}
