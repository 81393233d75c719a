/*
 * Fetches the device's latest invoice on a background thread and delivers it to a caller-supplied
 * Callback on the UI thread. getLastInvoice starts a GetLastInvoice thread. That thread requests
 * the invoice for the company and phone number held by DeviceRegistrationInfo, drops any text
 * before the first brace, and parses either invoice fields or a server error into a LastInvoice.
 */
package com.elvetra.libmobilehelp.dataobjects;

import android.util.Log;

import com.elvetra.libmobilehelp.tools.APIClient;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.List;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LastInvoice {
	public String date;
	public String cost;
	public String url;
	public float time_total;
	public float count_data;
	public float count_text;
	public String error;
	
	/**
	 * Returns at once; the result arrives later only through theCallback's run, which the caller
	 * overrides.
	 */
	public static void getLastInvoice(Callback theCallback) {
		GetLastInvoice getLastInvoiceThread = new GetLastInvoice();
		getLastInvoiceThread.theCallback = theCallback;
		getLastInvoiceThread.start();		
	}
	private static class GetLastInvoice extends Thread {
		TreeMap<String,Object> params = new TreeMap<String,Object>();
		List<BasicNameValuePair> nvps;
		int api_status;
		String strResponseMessage, communicationError;
		LastInvoice lastInvoice = null;
		public Callback theCallback;
		
		public void run() {
			params.put("timestamp", APIClient.getTimeStamp());

      String methodName = "/v1/companies/"+DeviceRegistrationInfo.getCompanyID()+"/devices/"+DeviceRegistrationInfo.getPhoneNumber()+"/last_invoice.json";
			nvps = APIClient.apiParameters(methodName,params);
			APIClient api_client = new APIClient(methodName, nvps);
			api_status = api_client.processAndFetchResponse();
			
			String server_response = api_client.getResponse();
			strResponseMessage = server_response.trim();
			// Remove non-JSON, at the beginning
			if (strResponseMessage.contains("{"))
				strResponseMessage = strResponseMessage.substring(strResponseMessage.indexOf("{"),strResponseMessage.length()).trim();
			
			// Only status 1 leads to parsing; any other value is reported as a general failure
			// with no invoice.
			if (api_status == 1) {
				try {
					// JSON
					JSONTokener jsonParser = new JSONTokener(strResponseMessage);
					// A reply that isn't a JSON object, such as one with no brace at all, fails
					// here or at this cast and ends in the catch block like any other parse error.
					JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
					communicationError = null;
					// A reply with neither date nor error still yields this empty invoice, with
					// null strings, zero counts and a null error.
					lastInvoice = new LastInvoice();
					
					// Check for invoice data or errors
					if (jsonObj.has("date")){
						// Once date is present, cost, url and the three counts are required: a
						// missing key, or a count such as "abc" that Float.parseFloat rejects,
						// throws and the whole invoice is discarded.
						lastInvoice.date = jsonObj.get("date").toString();
						lastInvoice.cost = jsonObj.get("cost").toString();
						lastInvoice.url = jsonObj.get("url").toString();
						lastInvoice.time_total = Float.parseFloat(jsonObj.get("time_total").toString());
						lastInvoice.count_data = Float.parseFloat(jsonObj.get("count_data").toString());
						lastInvoice.count_text = Float.parseFloat(jsonObj.get("count_text").toString());
					}
					else if (jsonObj.has("error")) {
						lastInvoice.error = jsonObj.get("error").toString();
					}
				} catch (Exception e){
					lastInvoice = null;
					communicationError = "Could not fetch last invoice due to a communication error: " + e.toString();
					Log.d("MobileHelp","problem with JSON response: "+ e.toString());
				}
			}
			// API Failed
			else {
				lastInvoice = null;
				communicationError = "Validation Failed due to a general communication error.";
			}

			// Exactly one of error and lastInvoice is non-null at this point, and both are set
			// before the callback is posted so its run sees them.
			theCallback.error = communicationError;
			theCallback.lastInvoice = lastInvoice;
			Toolbox.baseView.runOnUiThread(theCallback);		
		}
	}
	public static class Callback implements Runnable {
		public LastInvoice lastInvoice;
		public String error;
		@Override
		public void run() { }
	}

}
