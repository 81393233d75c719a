/*
 * Reports the device's roaming flag, location and app and OS versions to the server on a
 * background thread, then tells a Callback on the main thread whether it worked.
 * sendRoamingStatusToServer hands its arguments to a SendRoamingStatusToServer thread. That thread
 * reads the phone number and company ID through the given Context and posts the status to that
 * device's status_change endpoint. It then sets Callback.error to null on success or to a message
 * on failure.
 */
package com.elvetra.libmobilehelp.dataobjects;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.elvetra.libmobilehelp.tools.APIClient;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RoamingStatus {

  /**
   * Neither location nor appContext may be null: the thread reads coordinates from the first, and
   * registration data and the main looper from the second.
   */
  public static void sendRoamingStatusToServer(Location location, boolean roaming, Context appContext, Callback theCallback) {
    SendRoamingStatusToServer sendStatusThread = new SendRoamingStatusToServer();
    sendStatusThread.theCallback = theCallback;
    sendStatusThread.lastLocation = location;
    sendStatusThread.roaming = roaming;
    sendStatusThread.appContext = appContext;
    sendStatusThread.start();   
  }
  
  private static class SendRoamingStatusToServer extends Thread {
    TreeMap<String,Object> params = new TreeMap<String,Object>();
    List<BasicNameValuePair> nvps;
    String strResponseMessage, communicationError, methodName = "";
    String strPhoneNumber = "", strcompanyId = "";
    public Callback theCallback;
    public boolean roaming;
    public Location lastLocation;
    public Context appContext;

    public void run() {

      // Get the phone number and company ID for this device
      strPhoneNumber = DeviceRegistrationInfo.getPhoneNumber(appContext);
      strcompanyId = DeviceRegistrationInfo.getCompanyID(appContext);

      // Set parameters for the status update:      
      String versionName = Toolbox.appVersion();
      params.put("is_roaming",roaming ? "1" : "0");
      params.put("os_version", Toolbox.deviceAndOSVersion());
      params.put("app_version", versionName);
      // location must not be null. Locale.US keeps the decimal mark a point in every locale.
      params.put("latitude", String.format(Locale.US, "%.6f", lastLocation.getLatitude()));
      // Example: a location at 51.5074, -0.1278 is sent as latitude "51.507400" and longitude
      // "-0.127800".
      params.put("longitude", String.format(Locale.US, "%.6f", lastLocation.getLongitude()));
      params.put("timestamp", APIClient.getTimeStamp());
      
      methodName = "/v1/companies/"+strcompanyId+"/devices/"+strPhoneNumber+"/status_change.json";
      nvps = APIClient.apiParameters(methodName,params);

      APIClient api_client = new APIClient(methodName, nvps);
      int api_status = api_client.processAndFetchResponse();
      
      String server_response = api_client.getResponse();
      strResponseMessage = server_response.trim();

      // Remove non-JSON, at the beginning
      if (strResponseMessage.contains("{"))
        strResponseMessage = strResponseMessage.substring(strResponseMessage.indexOf("{"),strResponseMessage.length()).trim();
      
      if (api_status == 1) {
        try {
          // JSON from server
          JSONTokener jsonParser = new JSONTokener(strResponseMessage);
          JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
          communicationError = null;
    
          // Check to see if the server returned 'success'
          if (!jsonObj.has("success") && !jsonObj.get("code").toString().equalsIgnoreCase("0")) {
            // Reached only when the reply has no success key and its code isn't "0". Example:
            // {"code":"3","error":"x"} gives "Server error: x". A reply lacking code, or lacking
            // error here, throws in get and lands in the catch block instead.
            String strMessage = jsonObj.get("error").toString();
            // If we don't get an error message back, set it to generic.
            if (strMessage == null || strMessage.length() == 0) {
              strMessage = "Unable to report roaming status to server.";
            }
            Log.d("MobileHelp", "Server error: " + strMessage);
            communicationError = "Server error: " + strMessage;
          }
        } catch (Exception e){
          communicationError = "Roaming status update failed due to a communication error: " + e.toString();
          Log.d("MobileHelp","problem with JSON response: "+ e.toString());
        }
      }
      // API Failed
      else {
        // A failed request is split by connectivity, so the message tells an offline device apart
        // from other failures.
        if(!Toolbox.haveInternet(appContext))
          communicationError = "Roaming status update failed because\n you do not have an internet connection.";
        else
          communicationError = "Roaming status update failed due to a communication error.";
        Log.d("MobileHelp",communicationError);
      }

      // error stays null only when the server confirmed the update.
      theCallback.error = communicationError;
      // Report the result on the main thread
      Handler mainHandler = new Handler(appContext.getMainLooper());
      // Posting to the Context's main looper runs the callback on the main thread without going
      // through Toolbox.baseView.
      mainHandler.post(theCallback);    
    }

  }
  /**
   * Only error is reported; callers override run to read it.
   */
  public static class Callback implements Runnable {
    public String error;
    @Override
    public void run() { }
  }

}
