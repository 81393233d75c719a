/*
 * Asks the server to validate this device on a worker thread and delivers the parsed account
 * details to a Callback on the base activity's UI thread. The request carries only a timestamp,
 * plus the number and signature that APIClient adds. The callback gets either a Validation holding
 * the server's error or the user, usage and optional company fields, or a null Validation with a
 * communication-error message.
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

/**
 * Fields stay null, or zero for the counts, when the reply carries an error or leaves out the
 * optional company parts.
 */
public class Validation {
  public String error;
  public String username;
  public String email;
  public String companyName;
  public String phone_helpdesk;
  public String phone_itsupport;
  public String email_support;
  public long count_data;
  public int days_left;

  /**
   * Returns at once; the thread posts the callback when it is done.
   */
  public static void validateDevice(Callback theCallback) {
    Validate validationThread = new Validate();
    validationThread.theCallback = theCallback;
    validationThread.start();
  }

  private static class Validate extends Thread {
    TreeMap<String,Object> params = new TreeMap<String,Object>();
    List<BasicNameValuePair> nvps;
    int api_status;
    String strResponseMessage, communicationError;
    Validation validationInfo = null;

    // Callback
    public Callback theCallback;

    public void run() {
      params.put("timestamp", APIClient.getTimeStamp());

      String methodName = "/v1/companies/"+DeviceRegistrationInfo.getCompanyID()+"/devices/"+DeviceRegistrationInfo.getPhoneNumber()+"/validate.json";
      nvps = APIClient.apiParameters(methodName,params);
      APIClient api_client = new APIClient(methodName, nvps);
      api_status = api_client.processAndFetchResponse();

      String server_response = api_client.getResponse();
      strResponseMessage = server_response.trim();
      // Remove non-JSON, at the beginning
      if (strResponseMessage.contains("{"))
        strResponseMessage = strResponseMessage.substring(strResponseMessage.indexOf("{"),strResponseMessage.length()).trim();

      // Status 1 means the server answered, even with an HTTP error, so its body is still parsed.
      if (api_status == 1) {
        try {
          // JSON
          JSONObject jsonObj = new JSONObject(strResponseMessage);
          communicationError = null;
          validationInfo = new Validation();

          if (jsonObj.has("error")) {
            validationInfo.error = jsonObj.get("error").toString();
          }
          else {
            // These four keys are required: a missing one throws, and the catch below turns the
            // whole reply into a communication error.
            validationInfo.username = jsonObj.get("username").toString();
            validationInfo.email = jsonObj.get("email").toString();
            validationInfo.count_data = jsonObj.getLong("count_data");
            validationInfo.days_left = jsonObj.getInt("days_left");
            // company and its settings are optional, but once settings is present it must hold all
            // three entries.
            if (jsonObj.has("company")) {
              JSONObject jsonObjCompany = jsonObj.getJSONObject("company");
              validationInfo.companyName = jsonObjCompany.get("name").toString();
              if (jsonObjCompany.has("settings")) {
                JSONObject jsonObjSettings = jsonObjCompany.getJSONObject("settings");
                validationInfo.phone_helpdesk = jsonObjSettings.get("helpdesk").toString();
                validationInfo.phone_itsupport = jsonObjSettings.get("it_support").toString();
                validationInfo.email_support = jsonObjSettings.get("email_support").toString();
              }
            }
          }
        } catch (Exception e){
          // On any failure the callback gets validationInfo null and a message in error.
          validationInfo = null;
          // JSONObject failures and a reply with no brace both end up here.
          communicationError = "Validation Failed due to a communication error: " + e.toString();
          Log.d("MobileHelp","problem with JSON response: "+ e.toString());
        }
      }
      // API Failed
      else {
        validationInfo = null;
        communicationError = "Validation Failed due to a general communication error.";
      }

      // Exactly one of error and validationInfo is non-null when the callback runs.
      theCallback.error = communicationError;
      theCallback.validationInfo = validationInfo;
      Toolbox.baseView.runOnUiThread(theCallback);
    }
  }
  public static class Callback implements Runnable {
    public Validation validationInfo;
    public String error;
    @Override
    public void run() { }
  }

}
