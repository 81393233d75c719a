package com.elvetra.libmobilehelp.dataobjects;

import android.util.Log;

import com.elvetra.libmobilehelp.tools.APIClient;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactList {
	public int code;
	public String error;
	public ArrayList<Contact> contacts;
	public boolean partial;

	public String toString() {
		String strContacts="";
		if (contacts != null) for(Contact c : contacts) {
			strContacts += c + "\n";
		}
		return "{code="+code+
			  ", error="+error+
			  ", partial="+this.partial+
			  ",contacts=["+strContacts+"]"+"}";
		}

	/**
	 * Runs the request on a new thread and delivers the result to theCallback on the UI thread of
	 * Toolbox.baseView.
	 */
	public static void getContactList(Callback theCallback) {
		GetContactList getContactListThread = new GetContactList();
		getContactListThread.theCallback = theCallback;
		getContactListThread.start();		
	}
	private static class GetContactList extends Thread {
		TreeMap<String,Object> params = new TreeMap<String,Object>();
		List<BasicNameValuePair> nvps;
		int api_status;
		String strResponseMessage, communicationError;
		ContactList contactList = null;
		public Callback theCallback;
		
		public void run() {
			Date currentDate = new Date();
			// Only "since" is sent when a previous update time exists, asking the server for
			// changes after it.
			params.put("timestamp", Toolbox.UTCDate(currentDate));

			// Add the most-recent update time, if there is one
			Date lastUpdated = DeviceRegistrationInfo.getContactsLastUpdated();
			if(lastUpdated != null)
				params.put("since", Toolbox.UTCDate(lastUpdated));

			String methodName = "/v1/companies/"+DeviceRegistrationInfo.getCompanyID()+"/contacts.json";
			nvps = APIClient.apiParameters(methodName, params);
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
					// A JSON array or other non-object top level throws ClassCastException here,
					// which lands in the catch below.
					JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
					communicationError = null;
	
					// Check for contact list
					if (jsonObj.has("contacts")){
						String strParseResponse = null;
						contactList = new ContactList();
						
						// partial
						if (jsonObj.has("partial")) {
							// Boolean.valueOf gives false for anything but "true" in any case, so
							// a missing or odd value means a full list.
							contactList.partial = Boolean.valueOf(jsonObj.getString("partial"));
						}
						
						// contacts
						if (jsonObj.has("contacts")){
							strParseResponse = jsonObj.getString("contacts");
						} else {
							Log.w("MobileHelp","ContactList: no contacts found.");
						}

						// if any were returned, parse them
						if (strParseResponse != null && !strParseResponse.equals("")) {
							JSONTokener jsonParserContactList = new JSONTokener(strParseResponse);
							JSONArray jsonArrContacts = (JSONArray)jsonParserContactList.nextValue();
							int size = jsonArrContacts.length();
							contactList.contacts = new ArrayList<Contact>();
							for(int i=0; i< size; i++) {
								JSONObject jsonObj_contact = jsonArrContacts.getJSONObject(i);
								Contact contact = new Contact();
								// Keys are mapped from the server names: "id" to userid and "make"
								// to device.
								if (jsonObj_contact.has("id"))
									contact.userid = Integer.parseInt(jsonObj_contact.getString("id"));
								if (jsonObj_contact.has("username"))
									contact.username = jsonObj_contact.getString("username");
								if (jsonObj_contact.has("number"))
									contact.number = jsonObj_contact.getString("number");
								if (jsonObj_contact.has("email"))
									contact.email = jsonObj_contact.getString("email");
								if (jsonObj_contact.has("make"))
									contact.device = jsonObj_contact.getString("make");
								if (jsonObj_contact.has("_deleted"))
									contact._deleted = jsonObj_contact.getBoolean("_deleted");
								
								// A JSON null read via getString gives the text "null", turned here
								// into ""; an absent "number" or "email" stays null.
								contact.number = "null".equals(contact.number)?"":contact.number;
								contact.email = "null".equals(contact.email)?"":contact.email;

								contactList.contacts.add(contact);
							}
							
							// Update the contacts-last-updated timestamp to the request's time, so
							// changes made while it was in flight come with the next delta
							DeviceRegistrationInfo.setContactsLastUpdated(currentDate);
							
							if(contactList.partial) {
								// Merge with existing list
								ArrayList<Contact> currentList = DeviceRegistrationInfo.getContactList();
								// A partial result is a delta: entries replace same-userid
								// contacts, and deleted ones are removed.
								contactList.contacts = mergeContactLists(currentList, contactList.contacts);
							} else {
								// Not partial.  Sort the list.
								Collections.sort(contactList.contacts);
							}
							
              // Store the contacts in the DeviceRegistrationInfo object
							DeviceRegistrationInfo.setContactList(contactList.contacts);
						}
					}
					// This is an error response from the server
					else if (jsonObj.has("error")) {
						contactList = new ContactList();
						contactList.error = jsonObj.get("error").toString();
					}
					// Unrecognized
					else {
						contactList = new ContactList();
						contactList.error = "ContactList: Unrecognized result.";
					}
				} catch (Exception e){
					// Every failure reaches the callback with contactList null and error set; a
					// server "error" field instead gives a list with error set and error field of
					// callback null.
					contactList = null;
					communicationError = "Could not fetch the contact list due to a communication error: " + e.toString();
					Log.d("MobileHelp","problem with JSON response: "+ e.toString());
				}
			}
			// API Failed
			else {
				contactList = null;
				communicationError = "Validation Failed due to a general communication error.";
			}

			theCallback.error = communicationError;
			theCallback.contactList = contactList;
			Toolbox.baseView.runOnUiThread(theCallback);		
		}
	}
	public static class Callback implements Runnable {
		public ContactList contactList;
		public String error;
		@Override
		public void run() { }
	}
	/**
	 * Returns a new list; originalContacts is not changed.
	 */
	private static ArrayList<Contact> mergeContactLists(ArrayList<Contact> originalContacts, ArrayList<Contact> newContacts) {
		ArrayList<Contact> resultingList;
		if(originalContacts != null)
			resultingList = new ArrayList<Contact>(originalContacts);
		else
			resultingList = new ArrayList<Contact>();
		
		// Remove any from the original list that exist in the new list - the list can't contain duplicates and we've got a new one for those in the list
		resultingList.removeAll(newContacts);
		
		// Add all contacts from the new list that aren't deleted
		for(Contact con : newContacts) {
			// A deleted entry has already removed its old copy above and is simply not re-added.
			if(!con._deleted)
				resultingList.add(con);
		}

		// Sort the resulting list:
		Collections.sort(resultingList);

		return resultingList;
	}
}
