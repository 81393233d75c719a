/*
 * Registers a phone number with the server on a background thread and delivers the reply to a
 * Callback on the UI thread. The Register thread sends an app id, the number, a platform type and
 * a timestamp. It then reads an optional code, a message with the company id and support contacts,
 * or an error into a Registration. A failed request or an unreadable reply leaves registrationInfo
 * null with a communication error set.
 */
package com.elvetra.libmobilehelp.dataobjects;

import android.util.Log;

import com.elvetra.libmobilehelp.R;
import com.elvetra.libmobilehelp.tools.APIClient;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.List;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Registration {
  public String message;
  public String error;
  public String code;
  public String companyID;
  public String phone_helpdesk;
  public String phone_itsupport;
  public String email_support;

  public static void registerDevice(String phoneNumber, Callback theCallback) {
    Register registrationThread = new Register();
    registrationThread.phoneNumber = phoneNumber;
    registrationThread.theCallback = theCallback;
    registrationThread.start();    
  }
  
  private static class Register extends Thread {
    TreeMap<String,Object> params = new TreeMap<String,Object>();
    List<BasicNameValuePair> nvps;
    int api_status;
    String strResponseMessage, communicationError;
    Registration registrationInfo = null;
    public String phoneNumber;

    // Callback
    public Callback theCallback;
    
    public void run() {      
      // Toolbox.baseView is dereferenced here in release builds and always when posting the
      // callback, so it must be set before registerDevice is called; debug builds send an empty
      // app_id.
      String app_id = "";
      if(!Toolbox.isDebugBuild())
        app_id = Toolbox.baseView.getString(R.string.app_id);
      else
        Log.i("MobileHelp","Registering in Debug mode - no app_id set");
        
      // The TreeMap hands these to apiParameters in key order: app_id, number, timestamp, type.
      params.put("app_id", app_id);
      params.put("number", phoneNumber);
      params.put("type", "android");
      params.put("timestamp", APIClient.getTimeStamp());

      String methodName = "/v1/devices.json";
      nvps = APIClient.apiParameters(methodName,params);
      APIClient api_client = new APIClient(methodName, nvps);
      api_status = api_client.processAndFetchResponse();
      
      String server_response = api_client.getResponse();
      strResponseMessage = server_response.trim();
      // Remove non-JSON, at the beginning
      if (strResponseMessage.contains("{"))
        strResponseMessage = strResponseMessage.substring(strResponseMessage.indexOf("{"),strResponseMessage.length()).trim();
      
      if (api_status == 1) {
        try {
          // JSON
          JSONTokener jsonParser = new JSONTokener(strResponseMessage);
          JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
          communicationError = null;
          registrationInfo = new Registration();
          
          // Check for errors
          if (jsonObj.has("code")){
            // Any JSON type is accepted: a numeric 404 and the string "404" both become "404"
            // through toString, which the 404 check below relies on.
            registrationInfo.code = jsonObj.get("code").toString();
          }
          if (jsonObj.has("message")){
            registrationInfo.message = jsonObj.get("message").toString();
            // The company object is re-parsed from its text. Inside it, id is required, and if
            // settings is present then helpdesk, it_support and email_support must all be there
            // too; otherwise the whole registration is dropped as a communication error.
            if (jsonObj.has("company")) {
              String strCompany = jsonObj.get("company").toString();
              JSONTokener jsonParserCompany = new JSONTokener(strCompany);
              JSONObject jsonObjCompany = (JSONObject)jsonParserCompany.nextValue();
              registrationInfo.companyID = jsonObjCompany.get("id").toString();
              if (jsonObjCompany.has("settings")) {
                String strSettings = jsonObjCompany.get("settings").toString();
                JSONTokener jsonParserSettings = new JSONTokener(strSettings);
                JSONObject jsonObjSettings = (JSONObject)jsonParserSettings.nextValue();
                registrationInfo.phone_helpdesk = jsonObjSettings.get("helpdesk").toString();
                registrationInfo.phone_itsupport = jsonObjSettings.get("it_support").toString();
                registrationInfo.email_support = jsonObjSettings.get("email_support").toString();
              }               
            }              
          }
          else if (jsonObj.has("error")) {
            registrationInfo.error = jsonObj.get("error").toString();
          }
          // A 404 code turns the message, when there is one, into the error, so callers need only
          // check the error field.
          if("404".equals(registrationInfo.code) && registrationInfo.message != null)
            registrationInfo.error = registrationInfo.message; // This is an error just like the 'error' field.
        } catch (Exception e){
          registrationInfo = null;
          communicationError = "Registration Failed due to a communication error: " + e.toString();
          Log.d("InitialPage.Login","problem with JSON response: "+ e.toString());
        }
      }
      // API Failed
      else {
        registrationInfo = null;
        communicationError = "Registration Failed due to a general communication error.";
      }

      // Exactly one of error and registrationInfo is non-null when the callback runs; a
      // server-side refusal shows up in registrationInfo.error instead.
      theCallback.error = communicationError;
      theCallback.registrationInfo = registrationInfo;
      Toolbox.baseView.runOnUiThread(theCallback);    
    }
  }
  /**
   * Callers subclass this and override run; the fields are filled on the worker thread before it
   * is posted.
   */
  public static class Callback implements Runnable {
    public Registration registrationInfo;
    public String error;
    @Override
    public void run() { }
  }

}
