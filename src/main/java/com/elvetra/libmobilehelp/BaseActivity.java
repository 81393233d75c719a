/*
 * Runs device onboarding from a launch screen the user never sees. It stores itself in
 * Toolbox.baseView so that other classes can start activities from it, and it initialises
 * DeviceRegistrationInfo. It then requests fine location permission before beginStartupSequence
 * runs. A device with no HMAC key goes through explainer screens, a location notice and a
 * phone-number sign-in popup to registerDevice. A device with a key goes to validateDevice, which
 * opens MenuView on success. Each step starts a child activity with a request code, and
 * onActivityResult picks the next step from that code, so the RESULT_ constants work as a small
 * state machine.
 */
package com.elvetra.libmobilehelp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.elvetra.libmobilehelp.dataobjects.Registration;
import com.elvetra.libmobilehelp.dataobjects.Validation;
import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.Date;
import java.util.Locale;

public class BaseActivity extends Activity {


	/**
	 * Despite the RESULT_ prefix, these are request codes. They are passed to
	 * startActivityForResult or CustomAlert.showPopup and matched again in onActivityResult to
	 * choose the next onboarding step.
	 */
	static final int RESULT_EXPLAINER_SCREENS = 1;
	static final int RESULT_LOCATION_SERVICES_NOTE = 2;
	static final int RESULT_REGISTER_WAIT = 3;
	static final int RESULT_SIGNIN = 4;
	static final int RESULT_SIGNIN_OOPS = 5;
	static final int RESULT_MENUVIEW = 6;
	static final int RESULT_NOINTERNET_REGISTER = 7;
	static final int RESULT_NOINTERNET_VALIDATE = 8;
	static final int RESULT_VALIDATION_OOPS = 9;

	/**
	 * Request codes for onRequestPermissionsResult; this activity requests only fine location.
	 */
	static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 101;
	static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 102;

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_view);

		// This must be set before any step below, because showExplainerViews, showSignInPopup and
		// showMenuView all start their activities through Toolbox.baseView.
		Toolbox.baseView = this;

		DeviceRegistrationInfo.initWithContext(getApplicationContext());
		
		// String.format calls without an explicit locale use this default, so numbers format with
		// US grouping and decimal marks whatever the device language is.
		Locale.setDefault(Locale.US);
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    Toolbox.setDisplayWidth( dm.widthPixels );
	    
	    ImageButton btnCallSimplex = (ImageButton) findViewById(R.id.base_btncallus);
		btnCallSimplex.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnCallSimplex ));
		btnCallSimplex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toolbox.callHelpDesk();
			}
		});

		/* See if anything's been passed to us...
		 * REMEMBER: user never sees the "base view" -- user just sees the acitivities that get launched.
		 */
		Intent intent = getIntent();
		String action = intent.getAction();
		// An ACTION_VIEW intent means the activity was opened from an activation link rather than
		// from the launcher.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri data = intent.getData();
			// The activation link's query string is the HMAC key
			String hmacStr = data.getQuery();
			// The key is accepted only if an earlier registration stored both a phone number and a
			// company ID; otherwise the link is refused with a popup and no key is saved.
			if (DeviceRegistrationInfo.getPhoneNumber().length() == 0 || DeviceRegistrationInfo.getCompanyID().length() == 0) {
				String errorMsg = "Please request activation using the app before clicking the activation link.";
				CustomAlert.showPopup( "Oops", errorMsg );
			}
			else {
				DeviceRegistrationInfo.setHmac_key(hmacStr);
			}
		}
		
		// Request location permission if not yet granted

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		// When permission has to be requested, startup waits for onRequestPermissionsResult. A
		// denial is only logged, and startup still goes ahead.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 
					REQUEST_CODE_ACCESS_FINE_LOCATION );

			// beginStartupSequence will be called when user responds

		} else {

			// Previously granted, do this now.
			beginStartupSequence();
		}
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// An empty grantResults array is treated as a denial. For every request code, startup
		// continues after the switch whether or not permission was granted.
		switch (requestCode) {
		case REQUEST_CODE_ACCESS_FINE_LOCATION:
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Log.i("MobileHelp", "WARNING: Permission was denied for Fine Location.");
			}
			break;
		default:
		}
		
		// Now that permissions have been determined (if needed), we can do this.
		beginStartupSequence();
	}

	public void beginStartupSequence() {
		// An empty HMAC key means no activation link has been applied yet, so the user starts
		// onboarding again instead of validating.
		if (DeviceRegistrationInfo.getHmac_key().length() == 0) { // device not yet activated...
			showExplainerViews();
		}
		else {
			validateDevice();
		}
	}
	
	protected void showExplainerViews() {
		Intent i = new Intent(Toolbox.baseView, ExplainerScreens.class); 
		Toolbox.baseView.startActivityForResult(i, RESULT_EXPLAINER_SCREENS);
	}

	/**
	 * Prefills the sign-in popup with the SIM's line number when it can be read. A null result or
	 * any exception leaves the field empty.
	 */
	protected void showSignInPopup(){
		
		String phoneNumber = "";
		
		try  {
			
			TelephonyManager info = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = info.getLine1Number();
			
		} catch (Exception e) {
			Log.w("MobileHelp", "unable to get phone number: " +  e.getLocalizedMessage());
		}
		
		if (phoneNumber == null) phoneNumber = "";
		// Keeps the last ten characters. For example, "+15551234567" (12 characters) becomes
		// "5551234567"; values of ten characters or fewer are kept unchanged.
		if (phoneNumber.length() > 10) phoneNumber = phoneNumber.substring(phoneNumber.length()-10);

		// CustomAlert reads these extras to build an input dialog and returns the typed text in
		// the "input" extra, which onActivityResult reads under RESULT_SIGNIN.
		Intent i = new Intent(Toolbox.baseView, CustomAlert.class); 
		i.putExtra("title", "Sign in to Data Guard");
		i.putExtra("subtitle", "Enter your phone number\n for Data Guard.");
		i.putExtra("inputhint", "Phone Number");
		i.putExtra("inputtype", InputType.TYPE_CLASS_PHONE);
		i.putExtra("showcancelbtn", false);
		i.putExtra("showokbtn", true);
		i.putExtra("inputdefault", phoneNumber);
		Toolbox.baseView.startActivityForResult(i, RESULT_SIGNIN);
	}
	
	
    protected void showMenuView() {
    	Intent i = new Intent(Toolbox.baseView, MenuView.class); 
    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	Toolbox.baseView.startActivityForResult(i, RESULT_MENUVIEW);
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
	    // The explainer screens lead to the location notice whatever their result code. Dismissing
	    // that notice then opens the sign-in popup through the next branch.
	    if (requestCode == RESULT_EXPLAINER_SCREENS) {
   			CustomAlert.showPopup( 
   					"Location Services" , 
   					"Please Note: This roaming\napplication will only work with\nlocation services being turned on.", 
   					RESULT_LOCATION_SERVICES_NOTE );
	    }
	    else if (requestCode == RESULT_LOCATION_SERVICES_NOTE || requestCode == RESULT_SIGNIN_OOPS || requestCode == RESULT_NOINTERNET_REGISTER) {
	    	/* all paths here called showSignInPopup() */
	   		showSignInPopup();
	    }
	    else if (requestCode == RESULT_NOINTERNET_VALIDATE) {
	    	validateDevice();
	    }
	    else if (requestCode == RESULT_SIGNIN) {
	    	
	    	// A cancelled sign-in sends the user back to the explainer screens, which restarts the
	    	// onboarding loop.
	    	if (resultCode != RESULT_OK) {
	    		showExplainerViews();
	    	}
	    	else {
				Bundle extras = data.getExtras();
				String input = "";
				if (extras != null) input = extras.getString("input");

				// Sanitize
				input = input.replaceAll("[^0-9]", "");

				// After all non-digits are stripped, "(555) 123-4567" becomes "5551234567" (10
				// digits) and is accepted. Fewer than ten digits shows an error popup whose
				// dismissal reopens sign-in. Longer input is passed on unchanged.
				if (input.length() < 10) {
		   			CustomAlert.showPopup( "Oops", "Please enter\na valid phone number.", RESULT_SIGNIN_OOPS);
				}
				else {
					registerDevice(input);
				}
			}

	    }
	}	
	
	/* ************************************************************************************* */
	public void registerDevice(String phoneNumber) {
		
		// The no-internet popup uses RESULT_NOINTERNET_REGISTER, so dismissing it returns to the
		// sign-in popup for another try.
		if ( !Toolbox.haveInternet( Toolbox.baseView ) ) { CustomAlert.showPopup( getResources().getString( R.string.warning_title ),  getResources().getString( R.string.no_internet ), RESULT_NOINTERNET_REGISTER ); }
		else {
			
			final ProgressDialog progress = Toolbox.showNewProgressDialog("Registering Device", "Please wait..." );

			// The callback's error, registrationInfo and registrationInfo.error are checked in
			// that order. Every failure uses RESULT_SIGNIN_OOPS, so its dismissal reopens sign-in.
			Registration.registerDevice( phoneNumber, new Registration.Callback() { public void run() {
				progress.dismiss();

				if (error != null && error.length() > 0) {
					CustomAlert.showPopup( "Registration Failed" , error, RESULT_SIGNIN_OOPS );
				} 
				else if (registrationInfo == null) {
					CustomAlert.showPopup( "Registration Failed" , "No registration info found." , RESULT_SIGNIN_OOPS );
				}
				else if (registrationInfo.error != null) {
					CustomAlert.showPopup( "Registration Failed" , registrationInfo.error, RESULT_SIGNIN_OOPS );
				}
				else {
					
					/** Registration Complete
					 * Store the registration details for this device.
					 */
					
					DeviceRegistrationInfo.setCompanyID(registrationInfo.companyID);
					DeviceRegistrationInfo.setPhoneNumber(phoneNumber);
					DeviceRegistrationInfo.setHelpdeskPhone(registrationInfo.phone_helpdesk);
					DeviceRegistrationInfo.setItSupportPhone(registrationInfo.phone_itsupport);
					DeviceRegistrationInfo.setEmailSupport(registrationInfo.email_support);

					// This popup carries no request code, so onActivityResult takes no further
					// step. The device moves on only when an activation link later supplies the
					// HMAC key in onCreate.
					CustomAlert.showPopup( "Success" , registrationInfo.message );
				}
			} 
			});
		}
	}
	

	public void validateDevice() {
		// Closes any MenuView started earlier under RESULT_MENUVIEW, so a new validation does not
		// stack a second menu on top of it.
		finishActivity(RESULT_MENUVIEW);
		// RESULT_NOINTERNET_VALIDATE makes onActivityResult call validateDevice again once the
		// popup is dismissed.
		if ( !Toolbox.haveInternet( Toolbox.baseView ) ) { CustomAlert.showPopup( getResources().getString( R.string.warning_title ),  getResources().getString( R.string.no_internet ), RESULT_NOINTERNET_VALIDATE ); }
		else {
			
			final ProgressDialog progress = Toolbox.showNewProgressDialog("Validating Device", "Please wait..." );

			Validation.validateDevice(new Validation.Callback() { public void run() {
				progress.dismiss();

				if (error != null && error.length() > 0) {
					CustomAlert.showPopup( "Validation Failed" , error, RESULT_VALIDATION_OOPS );
				} 
				else if (validationInfo == null) {
					CustomAlert.showPopup( "Validation Failed" , "No registration info found." , RESULT_VALIDATION_OOPS );
				}
				else if (validationInfo.error != null) {
					CustomAlert.showPopup( "Validation Failed" , validationInfo.error, RESULT_VALIDATION_OOPS );
				}
				else {
					// User name, email and company name are stored only while the stored user name
					// is empty, so they are filled on the first success. Support contacts, data
					// used and days left are refreshed on every validation.
					DeviceRegistrationInfo.setLastValidation(new Date());
					if (DeviceRegistrationInfo.getUserName().length() == 0) {
						DeviceRegistrationInfo.setUserName( validationInfo.username );
						DeviceRegistrationInfo.setUserEmail( validationInfo.email );
						DeviceRegistrationInfo.setCompanyName(validationInfo.companyName);
					}
					DeviceRegistrationInfo.setHelpdeskPhone(validationInfo.phone_helpdesk);
					DeviceRegistrationInfo.setItSupportPhone(validationInfo.phone_itsupport);
					DeviceRegistrationInfo.setEmailSupport(validationInfo.email_support);
					
					DeviceRegistrationInfo.setDataUsed( validationInfo.count_data );
					DeviceRegistrationInfo.setDaysLeft( validationInfo.days_left );
					
					// The qualified BaseActivity.this is needed because this code runs inside the
					// anonymous Validation.Callback.
					BaseActivity.this.showMenuView();
				}
			} 
			});
		}
	}

}
