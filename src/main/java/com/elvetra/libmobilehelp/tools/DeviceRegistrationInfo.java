/*
 * Stores the device's registration, support contacts, user and usage figures, and contact lists as
 * static accessors over one private SharedPreferences file. initWithContext must run first: the
 * getters and setters without a Context use the static preferences field, which is null until
 * then, while the Context overloads open the file themselves. Every write commits at once, and
 * contact lists are kept as JSON arrays of each contact's own JSON string.
 */
package com.elvetra.libmobilehelp.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvetra.libmobilehelp.dataobjects.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Everything the app remembers about this device, kept in the app's SharedPreferences.
 * Strings read as "" when unset, except the IT support number, which reads as null when there is
 * none.
 */
public class DeviceRegistrationInfo {

	private static final String PREFERENCES = "DeviceRegistrationInfo";

	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String COMPANY_ID = "companyID";
	private static final String HMAC_KEY = "hmacKey";
	private static final String HELPDESK_PHONE = "helpdeskPhone";
	private static final String IT_SUPPORT_PHONE = "itSupportPhone";
	private static final String EMAIL_SUPPORT = "emailSupport";
	private static final String USER_NAME = "userName";
	private static final String USER_EMAIL = "userEmail";
	private static final String COMPANY_NAME = "companyName";
	private static final String LAST_VALIDATION = "lastValidation";
	private static final String DATA_USED = "dataUsed";
	private static final String DAYS_LEFT = "daysLeft";
	private static final String CONTACTS_LAST_UPDATED = "contactsLastUpdated";
	private static final String CONTACT_LIST = "contactList";
	private static final String RECENTS_LIST = "recentsList";

	/**
	 * Shared by all threads and screens; set only by initWithContext.
	 */
	private static SharedPreferences preferences;

	public static void initWithContext(Context context) {
		preferences = preferences(context);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Unset keys read as "", never null.
	 */
	private static String getString(String key) {
		return preferences.getString(key, "");
	}

	private static void setString(String key, String value) {
		// commit returns only after the write reaches storage.
		preferences.edit().putString(key, value).commit();
	}

	/* Registration *************************************************************************** */

	public static String getPhoneNumber() { return getString(PHONE_NUMBER); }
	public static void setPhoneNumber(String phoneNumber) { setString(PHONE_NUMBER, phoneNumber); }

	/**
	 * Opens the file directly, so it works before initWithContext has run.
	 */
	public static String getPhoneNumber(Context context) { return preferences(context).getString(PHONE_NUMBER, ""); }

	public static String getCompanyID() { return getString(COMPANY_ID); }
	public static void setCompanyID(String companyID) { setString(COMPANY_ID, companyID); }

	public static String getCompanyID(Context context) { return preferences(context).getString(COMPANY_ID, ""); }

	public static String getHmac_key() { return getString(HMAC_KEY); }
	public static void setHmac_key(String hmacKey) { setString(HMAC_KEY, hmacKey); }

	/* Support **************************************************************************** */

	public static String getHelpdeskPhone() { return getString(HELPDESK_PHONE); }
	public static void setHelpdeskPhone(String phone) { setString(HELPDESK_PHONE, phone); }

	public static String getItSupportPhone() {
		String phone = getString(IT_SUPPORT_PHONE);
		// An empty or unset number reads as null, and getITSupportCallString then returns null
		// too.
		return phone.length() == 0 ? null : phone;
	}
	public static void setItSupportPhone(String phone) { setString(IT_SUPPORT_PHONE, phone); }

	public static String getITSupportCallString() {
		String phone = getItSupportPhone();
		return phone == null ? null : "tel:" + phone;
	}

	public static String getEmailSupport() { return getString(EMAIL_SUPPORT); }
	public static void setEmailSupport(String email) { setString(EMAIL_SUPPORT, email); }

	/* User and usage ********************************************************************* */

	public static String getUserName() { return getString(USER_NAME); }
	public static void setUserName(String userName) { setString(USER_NAME, userName); }

	public static void setUserEmail(String userEmail) { setString(USER_EMAIL, userEmail); }

	public static void setCompanyName(String companyName) { setString(COMPANY_NAME, companyName); }

	public static void setLastValidation(Date date) {
		// Kept as milliseconds since the epoch.
		preferences.edit().putLong(LAST_VALIDATION, date.getTime()).commit();
	}

	public static long getDataUsed() { return preferences.getLong(DATA_USED, 0); }
	public static void setDataUsed(long dataUsed) { preferences.edit().putLong(DATA_USED, dataUsed).commit(); }

	public static int getDaysLeft() { return preferences.getInt(DAYS_LEFT, 0); }
	public static void setDaysLeft(int daysLeft) { preferences.edit().putInt(DAYS_LEFT, daysLeft).commit(); }

	/* Company directory ****************************************************************** */

	/**
	 * Null until the first fetch of the contact list.
	 */
	public static Date getContactsLastUpdated() {
		long millis = preferences.getLong(CONTACTS_LAST_UPDATED, 0);
		// 0 is the unset default, so a stored time of exactly 0 would also read as null.
		return millis == 0 ? null : new Date(millis);
	}
	public static void setContactsLastUpdated(Date date) {
		preferences.edit().putLong(CONTACTS_LAST_UPDATED, date.getTime()).commit();
	}

	/**
	 * Null until the first fetch of the contact list.
	 */
	public static ArrayList<Contact> getContactList() {
		// Once an empty list has been stored, it reads back as an empty list, not null.
		return getContacts(CONTACT_LIST);
	}
	public static void setContactList(ArrayList<Contact> contacts) {
		setContacts(CONTACT_LIST, contacts);
	}

	/**
	 * The contacts called or texted from the directory, newest first.
	 */
	public static ArrayList<Contact> getRecentsList() {
		ArrayList<Contact> recents = getContacts(RECENTS_LIST);
		// Unlike getContactList, never returns null.
		return recents == null ? new ArrayList<Contact>() : recents;
	}

	/**
	 * Stamps the contact as called now and puts it first, in place of its earlier entry.
	 */
	public static void addToRecents(Contact contact) {
		// Changes the given contact, so the caller's object carries the new time.
		contact.lastCalled = new Date();
		ArrayList<Contact> recents = getRecentsList();
		// remove relies on Contact.equals to find the earlier entry.
		recents.remove(contact);
		recents.add(0, contact);
		// The sort orders by lastCalledComparator reversed, newest first; when that comparator
		// compares lastCalled, the new entry's fresh stamp keeps it at the front.
		Collections.sort(recents, Collections.reverseOrder(new Contact.lastCalledComparator()));
		setContacts(RECENTS_LIST, recents);
	}

	private static ArrayList<Contact> getContacts(String key) {
		// A null default tells a key that was never written apart from a stored empty array.
		String stored = preferences.getString(key, null);
		if (stored == null) return null;
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				contacts.add(new Contact(array.getString(i)));
			}
		} catch (JSONException e) {
			Log.w("MobileHelp", "Stored contacts could not be read: " + e.getMessage());
		}
		return contacts;
	}

	private static void setContacts(String key, ArrayList<Contact> contacts) {
		JSONArray array = new JSONArray();
		for (Contact contact : contacts) {
			// Each contact is stored as a string element, which getContacts reads back with
			// getString and the Contact(String) constructor.
			array.put(contact.toJSONString());
		}
		setString(key, array.toString());
	}
}
