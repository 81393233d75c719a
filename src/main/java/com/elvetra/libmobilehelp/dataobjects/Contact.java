package com.elvetra.libmobilehelp.dataobjects;

import android.util.Log;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Identity is the userid alone (equals and hashCode), while natural order is by username ignoring
 * case, so two contacts can compare as 0 yet not be equal.
 */
public class Contact implements Comparable<Contact> {
	public int userid;
	public String username;
	public String number;
	public String email;
	public String device;
	public Date lastCalled;
	public boolean _deleted;

	public Contact() {
		userid = -1;
		username = null;
		number = null;
		email = null;
		device = null;
		lastCalled = null;
	}
	/**
	 * A missing username, number, email or device reads as null, as toJSONString leaves a null one
	 * out; any other missing key or unparsable number is only logged, leaving the fields set so far
	 * and userid as 0 rather than -1.
	 */
	public Contact(String strJSONContact) {
		try {
			//Tokenize the JSON
			JSONTokener jsonParser = new JSONTokener(strJSONContact);
			//Create a JSONObject using the JSON tokens.
			JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
			this.userid = Integer.parseInt(jsonObj.getString("userid"));
			this.username = jsonObj.optString("username", null);
			this.number = jsonObj.optString("number", null);
			this.email = jsonObj.optString("email", null);
			this.device = jsonObj.optString("device", null);
			long millis = Long.parseLong(jsonObj.getString("lastCalled"));
			// A lastCalled of 0 round-trips to null, matching toJSONString, which writes 0 for a
			// null date.
			this.lastCalled = millis == 0 ? null : new Date(millis);
		} catch (Exception e) {
			Log.i("MobileHelp","Error creating Contact from JSON string: " + e.getMessage());
		}
	}
	public String toString() {
		return "{userid=" + userid
				+ ", username=" + username
				+ ", number=" + number
				+ ",email="+ email
				+ ",device=" + device
				+ "}";
	}
	public String toJSONString()
	{
		JSONObject jsonObject = new JSONObject();
		try {
			// userid and lastCalled are written as strings because the constructor reads them back
			// with getString and parses them.
			jsonObject.put("userid",  String.valueOf(userid));
			jsonObject.put("username", username);
			jsonObject.put("number", number);
			jsonObject.put("email", email);
			jsonObject.put("device", device);
			jsonObject.put("lastCalled", String.valueOf(lastCalled==null ? 0 : lastCalled.getTime()));
			return jsonObject.toString();
		} catch (JSONException e) {
			Log.i("MobileHelp","Error converting Contact to a JSON string: " + e.getMessage());
			return "";
		}
	}

	@Override
	public int hashCode() {
		return userid;
	}
	@Override
	public boolean equals(Object obj) {
	    return (obj != null && obj.getClass() == this.getClass()) ? userid == ((Contact)obj).userid : false;
	}
	@Override
	public int compareTo(Contact another) {
		// Throws NullPointerException if either username is null, which a Contact built without a
		// username key can have.
		return this.username.compareToIgnoreCase(another.username);
	}
	public static class lastCalledComparator implements Comparator<Contact>  {
		@Override
		public int compare(Contact lhs, Contact rhs) {
			// Orders oldest call first; a contact never called (null lastCalled) counts as time 0.
			return Long.compare(lhs.lastCalled == null ? 0 : lhs.lastCalled.getTime(), rhs.lastCalled == null ? 0 : rhs.lastCalled.getTime());
		}
	}
}
