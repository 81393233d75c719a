/*
 * Shows one company directory contact, rebuilt from the "Contact" string extra, with its name,
 * formatted number and email. The phone button, the phone row and the call-contact button share
 * one listener that dials the number and records the contact in recents. The text button also
 * records the contact after opening a message. The add-contact button checks WRITE_CONTACTS, asks
 * for it if needed, and then inserts the contact into the device address book in a single
 * ContactsContract batch. The back button finishes with RESULT_OK and a slide-to-right animation.
 */
package com.elvetra.libmobilehelp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libmobilehelp.dataobjects.Contact;
import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.ArrayList;

public class CompanyDirectoryDetailsView extends Activity {

	/**
	 * This value matters only within this activity's own onRequestPermissionsResult.
	 */
	static final int REQUEST_CODE_WRITE_CONTACTS = 101;
	Contact contact;
	
	/**
	 * A drawable resource id supplied by the caller; 0 keeps the back button's layout background.
	 */
	int backButtonImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_directory_details_view);
		
		Bundle extras = getIntent().getExtras();
		// Without extras an empty Contact is shown, so the text fields and actions work on
		// whatever its default fields hold.
		if(extras != null) {
			String contactInfo = extras.getString("Contact");
			contact = new Contact( contactInfo );
			backButtonImage = extras.getInt("BackButtonImage", 0 );
		}
		else {
			contact = new Contact();
			backButtonImage = 0;
		}

		TextView nameField = (TextView) findViewById(R.id.txt_name);
		TextView numberField = (TextView) findViewById(R.id.txt_mobile);
		TextView emailField = (TextView) findViewById(R.id.txt_email);
		
		nameField.setText(contact.username);

		numberField.setText( Toolbox.prettyPhoneNumber(contact.number) );
		
		emailField.setText(contact.email);
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnBack ));
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
				// The call comes right after finish() so that the slide-out plays as this screen
				// closes.
				overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
			}
		});
		
		if (backButtonImage != 0) btnBack.setBackgroundResource( backButtonImage );
		
		Button btnTextMsg = (Button) findViewById(R.id.btn_textmsg);
		btnTextMsg.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnTextMsg ));
		btnTextMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toolbox.sendTextMessage(contact.number);
				DeviceRegistrationInfo.addToRecents(contact);
			}
		});
		
		// Shared by three views so that every call path also adds the contact to recents.
		View.OnClickListener phoneClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toolbox.callPhoneNumber(contact.number);
				DeviceRegistrationInfo.addToRecents(contact);
			}
			
		};

		Button btnPhone = (Button) findViewById(R.id.btn_phone);
		btnPhone.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnPhone ));
		btnPhone.setOnClickListener(phoneClickListener);

		LinearLayout layoutPhone = (LinearLayout) findViewById(R.id.layout_phone);
		layoutPhone.setOnClickListener(phoneClickListener);
		
		LinearLayout layoutEmail = (LinearLayout) findViewById(R.id.layout_email);
		layoutEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the address is passed; the other two arguments are null.
				Toolbox.sendEmail(contact.email, null, null);
			}
			
		});

		Button btnAddContact = (Button) findViewById(R.id.btn_add_contact);
		btnAddContact.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnAddContact ));
		btnAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkWriteContactsPermission();
			}
			
		});
		
		Button btnCallContact = (Button) findViewById(R.id.btn_call_contact);
		btnCallContact.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnCallContact ));
		btnCallContact.setOnClickListener(phoneClickListener);
	}

	public void checkWriteContactsPermission() {
		
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
		// If permission is already granted, the contact is added at once; otherwise adding waits
		// for onRequestPermissionsResult.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.WRITE_CONTACTS }, 
					REQUEST_CODE_WRITE_CONTACTS );
		} else {
			addToContacts();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case REQUEST_CODE_WRITE_CONTACTS:
			// An empty grantResults array counts as a denial and produces the same popup.
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Log.i("MobileHelp", "WARNING: Permission was denied for writing to contacts.");
				CustomAlert.showPopup("Oops","Contact could not be added: permission was not granted.");
			}
			else {
				Log.i("MobileHelp", "Permission was granted for writing to contacts.");
				addToContacts();
			}
			break;
		default:
		}
	}

	private void addToContacts() {

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// The raw contact insert must stay first, because each data row below uses
		// withValueBackReference(..., 0) to take the id produced by operation index 0. Null
		// account type and name create a device-local contact.
		ops.add(ContentProviderOperation.newInsert(
				ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		// Each data row is added only for a non-null field, so a missing name, number or email is
		// skipped, while an empty string is still inserted.
		if (contact.username != null) {
			ops.add(ContentProviderOperation.
					newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.username).build());
		}

		if (contact.number != null) {
			ops.add(ContentProviderOperation.
					newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.number)
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
									ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		}

		if (contact.email != null) {
			ops.add(ContentProviderOperation.
					newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.email)
							.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 
									ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
		}

		// Any exception from applyBatch shows its text in a popup and returns before the success
		// message.
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.w("MobileHelp","Contact could not be added: " + e.toString());
			CustomAlert.showPopup("Oops","Contact could not be added: " + e.toString());
			return;
		}

		CustomAlert.showPopup("Contact Added", contact.username + " was added\nto Contacts on this device.");
	}
	
}
