/*
 * Shows the main help page inside the menu activity: it inflates the layout, then once the
 * activity exists it resizes the root, wires the buttons and fills the usage, phone number and
 * roaming fields from DeviceRegistrationInfo, Toolbox and RoamingListener. All views are looked up
 * through getActivity(), so this setup has to wait for onActivityCreated. The host must be
 * MenuView, because minimizing and opening the directory cast the activity to it, and MenuView
 * pushes later roaming changes back in through setRoamingStatus.
 */
package com.elvetra.libmobilehelp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.OnSwipeTouchListener;
import com.elvetra.libmobilehelp.tools.RoamingListener;
import com.elvetra.libmobilehelp.tools.Toolbox;

public class MainView extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent drops the root's layout attributes; the parameters are
		// adjusted in onActivityCreated once the view has a parent.
		return inflater.inflate(R.layout.main_view, null);
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		FrameLayout baseView = (FrameLayout)getActivity().findViewById(R.id.mainview_baselayout);
		// The cast only works while the root sits in a FrameLayout parent.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) baseView.getLayoutParams();
		// Resets any leftover offset so the page starts flush left and spans exactly one display
		// width.
		params.leftMargin = 0;
		params.width = Toolbox.displayWidth();
		baseView.setLayoutParams(params);

		//allow for swiping of the main menu
		baseView.setOnTouchListener(new OnSwipeTouchListener(getActivity()){
			// Swiping right hides this page, the same as the minimize button.
			public void onSwipeRight() {
				minimize();
			}
		});
		

		//set up the company directory button
		ImageButton btnCompanyDirectory = (ImageButton)getActivity().findViewById(R.id.btn_companydirectory);
		btnCompanyDirectory.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnCompanyDirectory));

		btnCompanyDirectory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCompanyDirectoryView();
			}
		});

		//set up the Phone Help button
        Button btnPhoneHelp = (Button)getActivity().findViewById(R.id.btn_phonehelp);
        btnPhoneHelp.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnPhoneHelp));
        btnPhoneHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Toolbox.callHelpDesk();
            }
        });
        
		//set up the Computer Help button
        Button btnComputerHelp = (Button)getActivity().findViewById(R.id.btn_computerhelp);
        btnComputerHelp.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnComputerHelp));
        btnComputerHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// A non-null call string means IT support can be phoned; otherwise support is
            	// reached by email.
            	String phonestring = DeviceRegistrationInfo.getITSupportCallString();
            	if(phonestring!=null){
            		Toolbox.callITSuppport();
            	}
            	else {
            		Toolbox.emailSupport();
            	}
            }
        });

		//set up the minimize button
		Button btnMinimize = (Button)getActivity().findViewById(R.id.btn_minimize);
		btnMinimize.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnMinimize));
		btnMinimize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				minimize();
			}
		});
		
		//populate the data usage and days left fields (if applicable)
		LinearLayout usageLayout = (LinearLayout)getActivity().findViewById(R.id.usagelayout);
		TextView dataUsedField = (TextView)getActivity().findViewById(R.id.main_dataused);
		TextView daysLeftField = (TextView)getActivity().findViewById(R.id.main_daysleft);
		TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		
		// Usage figures are shown only when the operator name equals TELUS or BELL, ignoring case;
		// any other name hides the whole usage row.
		if(!carrierName.equalsIgnoreCase("TELUS") &&
			!carrierName.equalsIgnoreCase("BELL")){
			usageLayout.setVisibility(View.GONE);
		}
		else{
			float dataUsed = DeviceRegistrationInfo.getDataUsed()/1024L;
			// The format uses grouping and no decimals, so a quotient of 1500 is shown as
			// "1,500MB" in a locale that groups with commas.
			String dataUsedStr = String.format("%1$,.0f",dataUsed)+"MB";
			dataUsedField.setText(dataUsedStr);
			
			String daysLeftStr = String.valueOf(DeviceRegistrationInfo.getDaysLeft());
			daysLeftField.setText(daysLeftStr);
		}
		
		//populate the phone number field
		TextView phoneNumberField = (TextView)getActivity().findViewById(R.id.main_phonenumber);
		phoneNumberField.setText(Toolbox.prettyPhoneNumber(DeviceRegistrationInfo.getPhoneNumber()));	
		
		
		//set roaming status
		setRoamingStatus(RoamingListener.getRoamingStatusText());
		
		//if there's no sysadmin phone number or email address, hide the computer help button
		String phonestring = DeviceRegistrationInfo.getItSupportPhone(); 
		String email = DeviceRegistrationInfo.getEmailSupport();
		// An empty address counts as absent, so the button is hidden only when there is neither a
		// phone number nor an address.
		if(email.length()==0){email=null;}
		if(phonestring==null && email==null){
			btnComputerHelp.setVisibility(View.GONE);
		}
		
		//if no IT button is displayed then the help button needs a new graphic (with a fully-rounded bottom right corner)
		if((btnComputerHelp.getVisibility()!=View.VISIBLE) && (btnPhoneHelp.getVisibility()==View.VISIBLE)){
			btnPhoneHelp.setBackgroundResource(R.drawable.phonehelpbtn_rounded);
		}
	}

	
	/**
	 * Also called by MenuView when roaming changes, so it needs the fragment to still be attached
	 * to its activity.
	 */
	public void setRoamingStatus(String newStatus){
		//populate the roaming status field
		TextView roamingStatusField = (TextView)getActivity().findViewById(R.id.main_status);
		roamingStatusField.setText(newStatus);	
	}
	
	//minimizes the main view
	public void minimize(){

		// Minimizing is done by the host activity, which slides the subview area away and shows
		// its maximize handle.
		MenuView menuView = (MenuView)getActivity();
		menuView.minimizeSubView();
	}

	
	//opens the company directory
	public void showCompanyDirectoryView(){
		MenuView menuView = (MenuView)getActivity();
		menuView.showCompanyDirectoryView();
	}

}
