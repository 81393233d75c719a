/*
 * Sends a travel request to the server on a worker thread and hands the outcome to a Callback on
 * the base activity's UI thread. sendTravelRequest starts a SendTravelRequest thread, which turns
 * the TravelRequestInfo into form parameters, posts them through APIClient and parses the reply.
 * The callback receives either a TravelRequest, whose error is null on success or holds the
 * server's error, or a null result with a communication-error message.
 */
package com.elvetra.libmobilehelp.dataobjects;

import android.util.Log;

import com.elvetra.libmobilehelp.tools.APIClient;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of sending a travel request; error holds a server-reported error, separate from the
 * communication error in Callback.
 */
public class TravelRequest {
  public String error;

  /**
   * Returns at once; the callback runs later, after the network call finishes.
   */
  public static void sendTravelRequest(TravelRequestInfo travelRequestInfo, Callback theCallback) {
    SendTravelRequest sendThread = new SendTravelRequest();
    sendThread.travelRequestInfo = travelRequestInfo;
    sendThread.theCallback = theCallback;
    sendThread.start();
  }

  private static class SendTravelRequest extends Thread {
    TreeMap<String,Object> params = new TreeMap<String,Object>();
    List<BasicNameValuePair> nvps;
    int api_status;
    String strResponseMessage, communicationError;
    TravelRequest travelRequestResult = null;
    public TravelRequestInfo travelRequestInfo;

    // Callback
    public Callback theCallback;

    public void run() {
      try {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JSONArray destinations = new JSONArray();
        // Each destination becomes an object with its dates as yyyy-MM-dd and its aircard flag,
        // and the whole array is sent as one JSON string parameter.
        for (TravelRequestDestination destination : travelRequestInfo.destinations) {
          JSONObject jsonDestination = new JSONObject();
          jsonDestination.put("country", destination.country);
          jsonDestination.put("start_date", dateFormat.format(destination.startDate));
          jsonDestination.put("end_date", dateFormat.format(destination.endDate));
          jsonDestination.put("bring_aircard", destination.bring_aircard);
          destinations.put(jsonDestination);
        }
        params.put("destinations", destinations.toString());
      } catch (Exception e) {
        Log.w("MobileHelp", "Travel request destinations could not be written: " + e.toString());
      }
      // Booleans go to the server as "1" or "0".
      params.put("using_voice", travelRequestInfo.using_voice ? "1" : "0");
      params.put("using_text", travelRequestInfo.using_text ? "1" : "0");
      params.put("using_data", travelRequestInfo.using_data ? "1" : "0");
      params.put("timestamp", APIClient.getTimeStamp());

      String methodName = "/v1/companies/"+DeviceRegistrationInfo.getCompanyID()+"/devices/"+DeviceRegistrationInfo.getPhoneNumber()+"/travel_requests.json";
      nvps = APIClient.apiParameters(methodName,params);
      APIClient api_client = new APIClient(methodName, nvps);
      api_status = api_client.processAndFetchResponse();

      String server_response = api_client.getResponse();
      // Example: a reply of OK followed by {"success":true} is cut to {"success":true}; a reply
      // with no brace is left as it is and fails to parse below.
      strResponseMessage = server_response.trim();
      // Remove non-JSON, at the beginning
      if (strResponseMessage.contains("{"))
        strResponseMessage = strResponseMessage.substring(strResponseMessage.indexOf("{"),strResponseMessage.length()).trim();

      if (api_status == 1) {
        try {
          // JSON
          JSONObject jsonObj = new JSONObject(strResponseMessage);
          communicationError = null;
          travelRequestResult = new TravelRequest();

          // "error" takes precedence over "success"; a reply with neither still counts as a result
          // carrying its own message, not as a communication error.
          if (jsonObj.has("error")) {
            travelRequestResult.error = jsonObj.get("error").toString();
          }
          else if (!jsonObj.has("success")) {
            travelRequestResult.error = "TravelRequest: Unrecognized result.";
          }
        } catch (Exception e){
          // On any failure the callback gets travelRequestResult null and a message in error.
          travelRequestResult = null;
          communicationError = "Travel request failed due to a communication error: " + e.toString();
          Log.d("MobileHelp","problem with JSON response: "+ e.toString());
        }
      }
      // API Failed
      else {
        travelRequestResult = null;
        communicationError = "Travel request failed due to a general communication error.";
      }

      // Both fields are filled before the callback is posted, so its run, overridden by the
      // caller, reads them on the UI thread.
      theCallback.error = communicationError;
      theCallback.travelRequestResult = travelRequestResult;
      Toolbox.baseView.runOnUiThread(theCallback);
    }
  }
  /**
   * run does nothing here; callers override it to act on travelRequestResult and error.
   */
  public static class Callback implements Runnable {
    public TravelRequest travelRequestResult;
    public String error;
    @Override
    public void run() { }
  }

}
