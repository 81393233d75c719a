package com.elvetra.libmobilehelp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.OnSwipeTouchListener;
import com.elvetra.libmobilehelp.tools.RoamingListener;
import com.elvetra.libmobilehelp.tools.Toolbox;

/**
 * Side menu plus a sliding subview area, laid out as a base twice the display width.
 */
public class MenuView extends Activity {

	//Request and result codes
	static final int RESULT_EXPLAINER_SCREENS = 1;
	static final int RESULT_MAIN = 11;
	static final int RESULT_TRAVEL = 12;
	static final int RESULT_BILLING = 13;
	static final int RESULT_HARDWARE = 14;

	//Tag that identifies the subview
	private static final String SUBVIEW = "SUBVIEW";

	//A reference to the currently active subview
	Fragment currentSubView;	

	//A reference to the current activity (so the subviews can access it)
	Activity currentActivity;

	//The root view is made up of the menu, the subview area, and the maximize button
	FrameLayout baseView;
	LinearLayout menuView;
	FrameLayout subviewArea;
	FrameLayout maximizeButton;

	//All the menu buttons
	int[] buttonIDs = new int[] {R.id.btn_call, R.id.btn_email, R.id.btn_help, R.id.btn_main, R.id.btn_travel, R.id.btn_billing, R.id.btn_hardware};


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_view);

		//capture a reference to the current activity
		currentActivity = this;

		//initialize all views before setting their contents or properties
		baseView = (FrameLayout)findViewById(R.id.baselayout);
		menuView = (LinearLayout)findViewById(R.id.menulayout);
		subviewArea = (FrameLayout)findViewById(R.id.subviewarea);
		
		int width = Toolbox.displayWidth();


		//Make the base view twice the width of the display
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) baseView.getLayoutParams();
		// Base is two screens wide: menu on the left half, subview area on the right half.
		params.width = width * 2;
		baseView.setLayoutParams(params);
		

		//Make the menu view (left half) equal to the screen width
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) menuView.getLayoutParams();
		params1.width = width;
		menuView.setLayoutParams(params1);

		//set the subview area (right half) to equal the screen width, and hide it off the screen
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) subviewArea.getLayoutParams();
		params2.width = width;
		// The left margin of one width places the subview area just past the menu.
		params2.leftMargin = width;
		subviewArea.setLayoutParams(params2);

		//Hide the order hardware button
		Button menu_hardware = (Button)findViewById(R.id.btn_hardware);
		ImageView selectionArrow = (ImageView)findViewById(R.id.selectionarrow_hardware);
		ImageView divider = (ImageView)findViewById(R.id.divider_orderhardware);
		menu_hardware.setVisibility(View.GONE);
		selectionArrow.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);


		//Set up the OnTouch and OnClick listeners for all the menu buttons
		for(int buttonID : buttonIDs){
			// These three are ImageButtons and the rest plain Buttons; the cast must match the
			// layout's widget type.
			if(buttonID==R.id.btn_call || buttonID==R.id.btn_email || buttonID==R.id.btn_help){
				ImageButton button = (ImageButton) findViewById(buttonID);
				button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
				button.setOnClickListener(OnClickListener);	
			}
			else{
				Button button = (Button) findViewById(buttonID);
				button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
				button.setOnClickListener(OnClickListener);	
			}
		}

		//populate the phone number field
		TextView phoneNumberField = (TextView)findViewById(R.id.menu_phonenumber);
		phoneNumberField.setText(Toolbox.prettyPhoneNumber(DeviceRegistrationInfo.getPhoneNumber()));

		//prepare to accept swipes (to the left to maximize the subview)
		maximizeButton = (FrameLayout)findViewById(R.id.maximize_button);

		params = (FrameLayout.LayoutParams) maximizeButton.getLayoutParams();
		// A 60 px strip at the menu's right edge acts as the swipe/tap handle to bring the subview
		// back.
		params.width = 60;
		params.leftMargin = width-60;
		maximizeButton.setLayoutParams(params);
		
		// Hidden while a subview is showing; minimizeSubView makes it visible and showView hides
		// it again.
		maximizeButton.setVisibility(View.INVISIBLE);

		maximizeButton.setOnTouchListener(new OnSwipeTouchListener(this){
			public void onSwipeLeft() {
				maximizeSubView(); 
				
			}
			public void onClick() {
				maximizeSubView();
			}
		});

		//check that GPS is enabled
		boolean locationEnabled = ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if(!locationEnabled){
			CustomAlert.showPopup("Oops", "Location Services need to be enabled for this app!");
		}


		//Start the Roaming listener
		stopService(new Intent(this, RoamingListener.class)); //stop the roaming listener (if it's already running)
		startService(new Intent(this, RoamingListener.class));

		//set roaming status
		setRoamingStatus(RoamingListener.getRoamingStatusText());

		//Ask RoamingListener to update this view if a status change is detected
		RoamingListener.listenForStatusChanges(new RoamingListener.RoamingStatusListener(){
			public void roamingStatusChanged(final String newStatus, final String alertMsg){
				// Status changes may arrive off the main thread; view updates are posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// A null alert message updates the status text without a popup.
						if(alertMsg!=null) CustomAlert.showPopup("", alertMsg);
						setRoamingStatus(newStatus);
					}
				});
			}
		});

		//Show the main subview without animation
		showMainView(false);
	}


	public void setRoamingStatus(String roamingStatus){

		//populate the roaming status field
		TextView roamingStatusField = (TextView)findViewById(R.id.menu_status);
		roamingStatusField.setText(roamingStatus);		

		//pass the new roaming text to the subview if it's running and is the right class
		if(currentSubView!=null && currentSubView.getClass()==MainView.class){
			((MainView)currentSubView).setRoamingStatus(roamingStatus);
		}
	}

	//Highlights the selected menu item and hides the selection arrows of the others
	public void selectMenuItem(int buttonID){
		// Each row holds the button id, its highlight layout and its selection arrow; buttons not
		// listed leave all highlights cleared.
		int arrayItems[][]=new int[][]{{R.id.btn_main,R.id.menuitem_main,R.id.selectionarrow_main},{R.id.btn_travel,R.id.menuitem_travel,R.id.selectionarrow_travel},{R.id.btn_billing,R.id.menuitem_billing,R.id.selectionarrow_billing},{R.id.btn_hardware,R.id.menuitem_hardware,R.id.selectionarrow_hardware}};
		for(int[] arrayItem : arrayItems) {

			LinearLayout layout = (LinearLayout)findViewById(arrayItem[1]);
			layout.setBackgroundColor(Color.TRANSPARENT);			

			ImageView arrow = (ImageView)findViewById(arrayItem[2]);
			arrow.setVisibility(View.INVISIBLE);

			if(buttonID==arrayItem[0]){
				layout.setBackgroundColor(Color.BLACK);
				arrow.setVisibility(View.VISIBLE);
			}
		}
	}


	//Launches the ExplainerScreens screen
	protected void showExplainerViews(){

		// Uses Toolbox.baseView as the context, so it must be set before this is called.
		Intent i = new Intent(Toolbox.baseView, ExplainerScreens.class);
		i.putExtra("showinghelp", true);
		startActivityForResult(i, RESULT_EXPLAINER_SCREENS);
	}


	@Override
	public void onBackPressed() {
		// Back minimizes the subview instead of finishing the activity.
		minimizeSubView();
	}

	//displays the subview using an animation
	public void maximizeSubView(){
		// Passing the current subview again hits the same-class branch and just slides it back in.
		showView(currentSubView, true);
	}

	//Minimizes the subview (removes it from the screen)
	public void minimizeSubView(){
		Toolbox.minimizeSubView(subviewArea,null);
		maximizeButton.setVisibility(View.VISIBLE);
	}


	//Adds a view to a the subview area, removes the current subview (if any), and slides the new subview into the space.
	protected void showView(final Fragment view, final boolean animate){

		// A null view does nothing, including leaving the maximize handle as it is.
		if(view != null){

			//If a subview already exists...
			if(currentSubView!=null){

				//...and the new view is the same as the current view then just maximize the current view.
				if (currentSubView.getClass().equals(view.getClass())){
					Toolbox.maximizeSubView(subviewArea, null, true);
				}

				//...and the new view is different from the current view then remove the current view before adding the new view
				else{
					// The swap runs in the removal callback, so currentSubView keeps the old
					// fragment until removal finishes.
					Toolbox.removeSubView(currentActivity, subviewArea, SUBVIEW, new Runnable() { 
						public void run() {

							//make the new view the currentSubView
							currentSubView = view;

							//add the new view to the subview area
							Toolbox.addSubView(currentActivity, subviewArea, SUBVIEW, R.id.subviewarea, view, animate);
						}
					});
				}
			}

			//add the new view (there's currently no subview)
			else {

				//make the new view the currentSubView
				currentSubView = view;

				//add the new view to the subview area
				Toolbox.addSubView(currentActivity, subviewArea, SUBVIEW, R.id.subviewarea, view, animate);
			}
			// Set immediately even when the add happens later in the removal callback.
			maximizeButton.setVisibility(View.INVISIBLE);
		}
	}

	public void showMainView(boolean animate){
		selectMenuItem(R.id.btn_main);
		// A fresh MainView is created each time; with a MainView already current it is dropped and
		// the existing one maximized.
		showView(new MainView(),animate);
	}

	protected void showCompanyDirectoryView(){
		Intent i = new Intent(this, CompanyDirectoryView.class);
		startActivity(i);
	    overridePendingTransition(R.anim.slide_in_from_right,
	                R.anim.slide_out_to_right);
	}


	//Respond to any touches on the menu
	View.OnClickListener OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int viewID = v.getId();

			//select the pressed menu item or show the main menu view
			if(viewID==R.id.btn_main || viewID==R.id.btn_travel || viewID==R.id.btn_billing || viewID==R.id.btn_hardware){
				selectMenuItem(viewID);
			}

			//launch the appropriate action depending on the button that was pressed
			if(viewID==R.id.btn_call){

				Toolbox.callHelpDesk();
			}
			else if(viewID==R.id.btn_email){
				Toolbox.emailSupport();
			}
			else if(viewID==R.id.btn_help){
				showExplainerViews();
			}
			else if(viewID==R.id.btn_main){
				showView(new MainView(), true);
			}
			else if(viewID==R.id.btn_travel){
				showView(new TravelRequestView(), true);
			}
			else if(viewID==R.id.btn_billing){
				showView(new BillingView(), true);
			}
			else if(viewID==R.id.btn_hardware){
				Log.i("MobileHelp", "Order Hardware button was clicked.");
				Toast.makeText(Toolbox.baseView, "Order Hardware is not available yet.",Toast.LENGTH_SHORT).show();
			}
			else if(viewID==R.id.maximize_button){
				maximizeSubView();
			}			
		}
	};


}
