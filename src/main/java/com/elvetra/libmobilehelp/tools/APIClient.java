/*
 * Builds, signs and sends one form-encoded POST to the server. Callers first turn their parameters
 * into name-value pairs with apiParameters, then construct an APIClient, then call
 * processAndFetchResponse, and finally read getResponse. processAndFetchResponse blocks on the
 * network, so it runs on a worker thread.
 */
package com.elvetra.libmobilehelp.tools;

import android.util.Log;

import com.elvetra.libmobilehelp.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;

/**
 * One request to the company's server: the parameters are POSTed form-encoded to the api_url
 * resource followed by the method name.
 */
public class APIClient {

	private final String methodName;
	private final List<BasicNameValuePair> nvps;
	/**
	 * Stays "" until a fetch succeeds, and is reset to "" when one fails.
	 */
	private String response = "";

	public APIClient(String methodName, List<BasicNameValuePair> nvps) {
		this.methodName = methodName;
		this.nvps = nvps;
	}

	/**
	 * The request's parameters: the caller's, the stored phone number as "number" unless the
	 * caller gave one, and, once the device has its key, a "signature": HMAC-SHA256 of
	 * methodName?name=value&amp;... in sorted order.
	 */
	public static List<BasicNameValuePair> apiParameters(String methodName, TreeMap<String,Object> params) {
		// Adds to the caller's map, so the number is also part of the signed text.
		if (!params.containsKey("number")) params.put("number", DeviceRegistrationInfo.getPhoneNumber());

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		// Example: method /v1/x.json with number=N and timestamp=T signs
		// /v1/x.json?number=N&timestamp=T, with keys in the TreeMap's sorted order and values not
		// URL-encoded.
		StringBuilder signed = new StringBuilder(methodName).append("?");
		for (Map.Entry<String,Object> param : params.entrySet()) {
			String value = String.valueOf(param.getValue());
			if (!nvps.isEmpty()) signed.append("&");
			signed.append(param.getKey()).append("=").append(value);
			nvps.add(new BasicNameValuePair(param.getKey(), value));
		}

		String key = DeviceRegistrationInfo.getHmac_key();
		// With no key stored yet, the pairs go out unsigned.
		if (key.length() > 0) nvps.add(new BasicNameValuePair("signature", hmacSha256(key, signed.toString())));
		return nvps;
	}

	public static String getTimeStamp() {
		return Toolbox.UTCDate(new Date());
	}

	private static String hmacSha256(String key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
				// Two lowercase hex digits per byte, so a 32-byte MAC gives 64 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException("HmacSHA256 is not available", e);
		}
	}

	/**
	 * Returns 1 when the server answered and 0 when it could not be reached.
	 */
	public int processAndFetchResponse() {
		try {
			StringBuilder form = new StringBuilder();
			for (BasicNameValuePair nvp : nvps) {
				if (form.length() > 0) form.append("&");
				// Names and values are URL-encoded only here, after signing.
				form.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append("=").append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			URL url = new URL(Toolbox.baseView.getString(R.string.api_url) + methodName);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			// Codes of 400 and up are read from the error stream, so a server error body still
			// reaches the caller with status 1.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			// getErrorStream can return null, which gives an empty response.
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) received.write(buffer, 0, n);
				in.close();
			}
			connection.disconnect();
			response = received.toString("UTF-8");
			return 1;
		} catch (Exception e) {
			Log.w("MobileHelp", "No answer from " + methodName + ": " + e);
			response = "";
			// Any failure ends here, including a timeout of 15 s to connect or 30 s to read.
			return 0;
		}
	}

	public String getResponse() {
		return response;
	}
}
