/*
 * Runs a travel request form that can hold several destinations, one per swipeable page.
 * travelRequestInfo holds the list of destinations plus voice, text and data flags shared by all
 * pages, and currentDestination indexes the page on screen. The country and date fields write
 * straight into the current destination through popups, with dates returned via onActivityResult.
 * The aircard checkbox is only copied back by storeCurrentDestination, which runs before every
 * page change and before submit. Submit checks that each destination has both dates, then sends
 * the request and, on success, resets the form to a fresh request at page 0.
 */
package com.elvetra.libmobilehelp;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libmobilehelp.dataobjects.TravelRequest;
import com.elvetra.libmobilehelp.dataobjects.TravelRequestDestination;
import com.elvetra.libmobilehelp.dataobjects.TravelRequestInfo;
import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.CountryList;
import com.elvetra.libmobilehelp.tools.OnSwipeTouchListener;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.Date;
import java.util.Iterator;

public class TravelRequestView extends Fragment {

	/**
	 * These view fields are looked up through the activity in onActivityCreated, and each is
	 * rewritten by showPage whenever the page changes.
	 */
	private TextView countryField;
	private TextView departureDateField;
	private TextView returnDateField;	
	/**
	 * Its checked state stays out of the destination until storeCurrentDestination copies it.
	 * Changing currentDestination without that call loses the toggle made on the page being left.
	 */
	private CheckBox bringAircard;
    
    /**
     * Each option has a button and a label that share one click listener. The button background
     * shows whether the option is on.
     */
    public Button btnVoice;	
    public TextView lblVoice;
    
    public Button btnText;	
    public TextView lblText;
    
    public Button btnData;	
    public TextView lblData;  
	
	public LinearLayout areaVoice;
	public LinearLayout areaData;
	public LinearLayout areaText;
	
	public LinearLayout pagedots_layout;
	/**
	 * Used only as a template; each generated page dot copies its layout params and gravity.
	 */
	public Button pagedot;
	public Button pagedot_selected;
	
	public ImageButton btnAddDestination;
	
	private Fragment currentFragment;
	/**
	 * Stays null until resetTravelRequest runs, and nearly every handler and showPage read it, so
	 * that reset must come first.
	 */
	private TravelRequestInfo travelRequestInfo = null; 
	
    /**
     * Shown in a date field while the destination's date is null.
     */
    static final String STARTDATE_PLACEHOLDER_TEXT = "Departure Date";
    static final String ENDDATE_PLACEHOLDER_TEXT = "Return Date";
    
	/**
	 * Request codes passed to the date picker and the alert popups, then matched in
	 * onActivityResult to tell the results apart.
	 */
	static final int RESULT_DATEPICKER_DEPARTURE = 1;
	static final int RESULT_DATEPICKER_RETURN = 2;
	static final int RESULT_PICKLIST = 3;	
	static final int RESULT_REMOVE_DESTINATION = 4;	
	
	/**
	 * Index into travelRequestInfo.destinations. Page 0 is the only page that shows the option
	 * columns and the add button.
	 */
	private int currentDestination = 0;    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.travelrequest_view,null);
	}
		
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	currentFragment = this;
    	
    	// Forms    	
    	countryField = (TextView)getActivity().findViewById(R.id.travel_countryField);
    	departureDateField = (TextView)getActivity().findViewById(R.id.travel_departureDateField);
    	returnDateField = (TextView)getActivity().findViewById(R.id.travel_returnDateField);
    	
    	bringAircard = (CheckBox)getActivity().findViewById(R.id.travel_bringAircardCheckbox); 
    	
    	// Options ///////////////////////////////////////////
    	
    	btnVoice = (Button)getActivity().findViewById(R.id.travel_btnvoice);    	
    	lblVoice = (TextView)getActivity().findViewById(R.id.travel_lblvoice);
    	
    	btnText = (Button)getActivity().findViewById(R.id.travel_btntext);
    	lblText = (TextView)getActivity().findViewById(R.id.travel_lbltext);
    	
    	btnData = (Button)getActivity().findViewById(R.id.travel_btndata);
    	lblData = (TextView)getActivity().findViewById(R.id.travel_lbldata);   
    	
    	pagedots_layout = (LinearLayout)getActivity().findViewById(R.id.travel_pagedots_layout);    	    	
    	pagedot = (Button)getActivity().findViewById(R.id.travel_pagedot);
    	pagedot_selected	= (Button)getActivity().findViewById(R.id.travel_pagedot_selected);
    	
    	btnAddDestination = (ImageButton)getActivity().findViewById(R.id.travel_btn_adddestination);
    			
		// SWIPE DETECTION FOR CHANGING DESTINATION /////////////////////////////////////////////////////////////////////
		OnSwipeTouchListener swipeDetector = new OnSwipeTouchListener(getActivity()) {
            // A right swipe on the first page minimizes the view instead of moving, and the same
            // page is then redrawn.
            public void onSwipeRight() {             
            	// Save user input from the current destination page.
            	storeCurrentDestination();
            	
            	// Go back to the previous destination.
            	if(currentDestination == 0) {
            		  minimize();
            	} else {
              		  // For example, from page 2 the swipe moves to page 1.
              		  currentDestination = (currentDestination == 0) ? 0 : currentDestination - 1;            		
            	}
          		
          		showPage(currentDestination);
            }
            public void onSwipeLeft() {
            	// Save user input from the current destination page.
            	storeCurrentDestination();
            	
            	 // Go to the next destination.            	 
            	int lastPage = travelRequestInfo.destinations.size() - 1;
            	// Clamped to the last index. With three destinations lastPage is 2, so a left
            	// swipe on page 2 stays there; with one destination it stays on 0.
            	currentDestination = (currentDestination == lastPage) ? lastPage : currentDestination + 1;
            	
            	showPage(currentDestination);
            }
        };
        
        LinearLayout mainView = (LinearLayout)getActivity().findViewById(R.id.travel_mainview);
        // The same detector is on the main view and the page-dot frame, so swiping either one
        // changes pages.
        mainView.setOnTouchListener(swipeDetector); 
        
        // Make the page dots swipeable.
        FrameLayout flPageDots = (FrameLayout)getActivity().findViewById(R.id.flPageDots);
        flPageDots.setOnTouchListener(swipeDetector);   
        
		// SET ON CLICK LISTENERS ///////////////////////////////////////////////////////////////////////////////////	    	
                             
        // Minimize Button
        Button btnMinimize = (Button)getActivity().findViewById(R.id.btn_minimize);
        btnMinimize.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnMinimize));
        btnMinimize.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				minimize();
			}
		});
       
		// COUNTRY FIELD ///////////////////////////////////////
       
		LinearLayout btnCountry = (LinearLayout)getActivity().findViewById(R.id.travel_btncountry);
        btnCountry.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnCountry));
        btnCountry.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
                // The dialog preselects the current page's country. The callback runs only when an
                // item is tapped, and it writes into whatever destination currentDestination
                // indexes at that moment.
                PickListPopupView.showPickListPopup(getActivity(), CountryList.getCountries(), travelRequestInfo.destinations.get(currentDestination).country,
                        new PickListPopupView.Callback()
                        {
                            @Override
                            public void run()
                            {
                                if(result != null)
                                {
                                    travelRequestInfo.destinations.get(currentDestination).country = result;
                                    countryField.setText(result);
                                }
                            }
                        });
			}
		});
       
		// DEPARTURE DATE FIELD ///////////////////////////////////////
       
		LinearLayout btnDepartureDate = (LinearLayout)getActivity().findViewById(R.id.travel_btndeparturedate);
        btnDepartureDate.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnDepartureDate));
        btnDepartureDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Minimum date is today.
				DatePickerPopupView.showPopup(currentFragment, travelRequestInfo.destinations.get(currentDestination).startDate, new Date(), RESULT_DATEPICKER_DEPARTURE);
			}
		});
       
		// RETURN DATE FIELD ///////////////////////////////////////
       
		LinearLayout btnReturnDate = (LinearLayout)getActivity().findViewById(R.id.travel_btnreturndate);
        btnReturnDate.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnReturnDate));
        btnReturnDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The departure date is the minimum here and may be null.
				DatePickerPopupView.showPopup(currentFragment, travelRequestInfo.destinations.get(currentDestination).endDate, travelRequestInfo.destinations.get(currentDestination).startDate, RESULT_DATEPICKER_RETURN);
			}
		});
		
       
		// BRING AIRCARD ///////////////////////////////////////
       
		LinearLayout btnAircard = (LinearLayout)getActivity().findViewById(R.id.travel_btnaircard);
        btnAircard.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnAircard));
        btnAircard.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Tapping the row flips the checkbox too; the value reaches the destination only
				// through storeCurrentDestination.
				bringAircard.setChecked(!bringAircard.isChecked());
			}
		});
		
		// OPTIONS ///////////////////////////////////////////////////////////////////////////////
    	
    	// Enable for click event.
    	btnVoice.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnVoice));
    	
    	View.OnClickListener voiceClick = new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The voice, text and data flags belong to the whole request, not to one
				// destination, so they stay the same on every page.
				travelRequestInfo.using_voice = !travelRequestInfo.using_voice;
				
				btnVoice.setBackgroundResource(travelRequestInfo.using_voice ? R.drawable.radiobtnon : R.drawable.radiobtnoff);
			}
		};
         
    	btnVoice.setOnClickListener(voiceClick);
    	// The label gets the same listener, so tapping the text also toggles the option.
    	lblVoice.setOnClickListener(voiceClick);
    	
    	// Enable for click event.
    	btnText.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnText));
    	
    	View.OnClickListener textClick = new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				travelRequestInfo.using_text = !travelRequestInfo.using_text;
				
				btnText.setBackgroundResource(travelRequestInfo.using_text ? R.drawable.radiobtnon : R.drawable.radiobtnoff);
			}
		};
               
    	btnText.setOnClickListener(textClick);
    	lblText.setOnClickListener(textClick);
    	
    	// Enable for click event.
    	btnData.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnData));
    	
    	View.OnClickListener dataClick = new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				travelRequestInfo.using_data = !travelRequestInfo.using_data;
				
				btnData.setBackgroundResource(travelRequestInfo.using_data ? R.drawable.radiobtnon : R.drawable.radiobtnoff);
			}
		};
         
    	btnData.setOnClickListener(dataClick);
    	lblData.setOnClickListener(dataClick);
    	
		
		// ADDITIONAL DESTINATION BUTTON /////////////////////////////////////////////////////////////////////////////
		btnAddDestination.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnAddDestination));
		btnAddDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Add an additional destination, or offer to remove the current one.
				storeCurrentDestination();
				// The button's action depends on the page. Page 0 adds a destination; any other
				// page offers to remove itself, so page 0 can never be removed this way.
				if(currentDestination == 0) {
					// Add a new destination object.
					travelRequestInfo.destinations.add(new TravelRequestDestination());
					
					// The new destination is appended, so its index is the old size. For example,
					// with two destinations the new one is index 2 and the form jumps to it.
					currentDestination = travelRequestInfo.destinations.size() - 1;
					
					// Show the new blank destination.
					showPage(currentDestination);
				} else {
					// The answer comes back to onActivityResult with RESULT_REMOVE_DESTINATION;
					// only RESULT_OK removes the page.
					CustomAlert.showPopup(currentFragment, "Remove Destination?", "Do you want to remove this destination?", RESULT_REMOVE_DESTINATION, true, true);
				}
			}			
		});

		// SUBMIT BUTTON /////////////////////////////////////////////////////////////////////////////////////////////

		ImageButton btnSubmit = (ImageButton)getActivity().findViewById(R.id.travel_btn_submit);
		btnSubmit.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnSubmit));
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				submitTravelRequest();
		    }			
		});

		// The reset must come before showPage, because showPage reads destinations.get(0) from the
		// new request.
		resetTravelRequest();
		showPage(currentDestination);
   }
    
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
    	// Results other than RESULT_OK, such as a cancelled picker, leave the destination
    	// unchanged.
    	if((requestCode == RESULT_DATEPICKER_DEPARTURE || requestCode == RESULT_DATEPICKER_RETURN) && resultCode == Activity.RESULT_OK) {
    		// Get the date passed back from the picker dialog.
    		Date input = null;
    		
    		Bundle extras = data.getExtras();   		    		
    		if(extras != null) {
    			// The picker returns a Date under the "selectedDate" key; with no extras, input
    			// stays null and nothing changes.
    			input = (Date)extras.get("selectedDate");
    		}
    		   		
    		// Validate the date selection.
    		if(input != null) {    			
    			// Constrain to todays date or greater.
    			Date today = new Date();    			
    			// Any date earlier than now is raised to the current time.
    			if(input.getTime() < today.getTime()) {
    				input = today;    				
    			}    			
    			
    			// For a new departure later than the saved return date, the return date is pulled
    			// up to match. For example, departure on the 10th with return on the 8th makes the
    			// return the 10th.
    			if(requestCode == RESULT_DATEPICKER_DEPARTURE) {
    				travelRequestInfo.destinations.get(currentDestination).startDate = input;
    				departureDateField.setText(Toolbox.dateToStringForDisplay(input));
    				
    				// Constrain return date to be greater than or equal to the departure date.
    				if(travelRequestInfo.destinations.get(currentDestination).endDate != null
    						&& input.getTime() > travelRequestInfo.destinations.get(currentDestination).endDate.getTime()) {
    					travelRequestInfo.destinations.get(currentDestination).endDate = travelRequestInfo.destinations.get(currentDestination).startDate;
    					returnDateField.setText(Toolbox.dateToStringForDisplay(input));
    				}    			    				
    			} else {
    				// Constrain return date to be greater than or equal to the departure date.
    				if(travelRequestInfo.destinations.get(currentDestination).startDate != null
    						&& input.getTime() < travelRequestInfo.destinations.get(currentDestination).startDate.getTime()) {
    					// A return date earlier than departure is raised to the departure date.
    					input = travelRequestInfo.destinations.get(currentDestination).startDate;
    				}
    				travelRequestInfo.destinations.get(currentDestination).endDate = input;
    				returnDateField.setText(Toolbox.dateToStringForDisplay(input));    				
    			}
    		}
    	} else if(requestCode == RESULT_REMOVE_DESTINATION && resultCode == Activity.RESULT_OK) {
    		// We can remove this destination.
    		travelRequestInfo.destinations.remove(currentDestination);
    		
    		// Show the previous page.
    		currentDestination = (currentDestination == 0) ? 0 : currentDestination - 1;    		
    		// After removal the previous page is shown. For example, removing page 2 of three
    		// leaves pages 0 and 1, and page 1 is shown.
    		showPage(currentDestination);
    	}
    }

    /**
	 * Stores the current destination input into the travelRequestDestination object.
	 */
	public void storeCurrentDestination() {		
		// Only bring_aircard is copied here; country and dates are written into the destination
		// directly by their own handlers.
		TravelRequestDestination destination = travelRequestInfo.destinations.get(currentDestination); 
		
		destination.bring_aircard = bringAircard.isChecked();
	}
	
	/**
	 * Populates the form UI with the selected destination.
	 * @param destinationNumber
	 */
	public void showPage(int destinationNumber)	{		
		// Every call in this class passes currentDestination, which is also the value the
		// add/remove icon below is chosen from.
		TravelRequestDestination destination = travelRequestInfo.destinations.get(destinationNumber);
		
		// Populate the form.
		countryField.setText(destination.country);
		// A null date shows the placeholder text instead of a formatted date.
		departureDateField.setText(destination.startDate == null ? STARTDATE_PLACEHOLDER_TEXT : Toolbox.dateToStringForDisplay(destination.startDate));
		returnDateField.setText(destination.endDate == null ? ENDDATE_PLACEHOLDER_TEXT : Toolbox.dateToStringForDisplay(destination.endDate));
		
		bringAircard.setChecked(destination.bring_aircard);
		
		// The option buttons are redrawn from the shared flags, so they look the same on every
		// page.
		btnVoice.setBackgroundResource(travelRequestInfo.using_voice ? R.drawable.radiobtnon : R.drawable.radiobtnoff);
		btnData.setBackgroundResource(travelRequestInfo.using_data ? R.drawable.radiobtnon : R.drawable.radiobtnoff);
		btnText.setBackgroundResource(travelRequestInfo.using_text ? R.drawable.radiobtnon : R.drawable.radiobtnoff);
		
		// Control if the add button should be shown.		
		int buttonImageID = R.drawable.additionaldestinationbtn;
		
		// On any page other than the first, the button shows the remove image, matching its click
		// behaviour.
		if(currentDestination != 0) {
			buttonImageID = R.drawable.removedestinationbtn;
		}
				
		btnAddDestination.setImageResource(buttonImageID);
		
		// Control additional destination fields.		
		boolean hide = destinationNumber > 0;
		
		// Hide/Show label columns.
		LinearLayout features = (LinearLayout)getActivity().findViewById(R.id.travel_features);
		ImageView divider = (ImageView)getActivity().findViewById(R.id.divider5);
		
		// INVISIBLE rather than GONE keeps the space these views take, so the form does not shift
		// between pages.
		features.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		divider.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);		
		
		showPageDots();
	}
	
	public void showPageDots() {				
		// The dots are rebuilt from scratch on every showPage, so their count and highlight always
		// follow the current list.
		int numberOfPages = travelRequestInfo.destinations.size();
		
		// Destroy all generated pagedots.
		if(pagedots_layout.getChildCount() > 0) {
			pagedots_layout.removeAllViews();
		}
		
		// Don't display any page dots if there is only 1 page.
		if(numberOfPages > 1) {
			Button newpagedot;
			
			for(int i=0;i<numberOfPages;i++) {				
				// Create a new page dot.
				newpagedot = new Button(getActivity());
				// The template's layout params are reused, so the generated dots take its size and
				// margins.
				newpagedot.setLayoutParams(pagedot.getLayoutParams());
				newpagedot.setGravity(pagedot.getGravity());
				
				// Set the selected state if on the current page.
				if(i == currentDestination) {
					newpagedot.setBackgroundResource(R.drawable.pagedot_selected);
				} else {
					newpagedot.setBackgroundResource(R.drawable.pagedot);
				}
				
				// Each dot's id is its page index, from 0 to the number of pages minus 1.
				newpagedot.setId(i);								
				
				// Add the new pagedot to the layout.
				pagedots_layout.addView(newpagedot);
			}			
		}
	}
	
    public void submitTravelRequest() {
    	// This runs first so the current page's checkbox state is included in the data being
    	// checked and sent.
    	storeCurrentDestination();
    	// Validate.
    	for(TravelRequestDestination destination : travelRequestInfo.destinations) {
    		// The first destination missing either date stops submission with an alert naming that
    		// destination's country.
    		if(destination.startDate == null) {
    			CustomAlert.showPopup("Input Required", "Please select a departure date for " + destination.country);
    			return;
    		}
    		
    		if(destination.endDate == null) {
    			CustomAlert.showPopup("Input Required", "Please select a return date for " + destination.country);
    			return;
    		}
    	}
    	
    	// Launch request submission.
        final ProgressDialog progress = Toolbox.showNewProgressDialog("Submitting Request", "Please wait...");	    	

        // The callback handles three cases in order: a client-side error string, then a
        // server-side error in travelRequestResult, then success.
        TravelRequest.sendTravelRequest(travelRequestInfo, new TravelRequest.Callback()
        {
            @Override
            public void run()
            {
            	progress.dismiss();
            	
                // An empty error string counts as no error and falls through to the server result.
                if(error != null && error.length() > 0) {
                	CustomAlert.showPopup("Validation Failed", error, 0);    	                                            		
                } else if(travelRequestResult.error != null) {
                	// Server side validation failed.
                	CustomAlert.showPopup("Validation Failed", travelRequestResult.error, 0); 	                                            		
            	} else {
                	// Success.            	
	            	CustomAlert.showPopup("Success", "Your travel request has been submitted.", 0); 
	            	
	                // On success the form is rebuilt as a fresh request at page 0 before control
	                // returns to the main view.
	                resetTravelRequest();
	                showPage(currentDestination);
	                returnToMainView();
            	}                
            }
        });
    }
    
    public void minimize() {    	
		// This cast requires the fragment's host activity to be a MenuView; the same holds in
		// returnToMainView.
		MenuView menuView = (MenuView)getActivity();
 		
		menuView.minimizeSubView();		
    }

    public void returnToMainView() {
    	MenuView menuView = (MenuView)getActivity();
		menuView.showMainView(true);
    }
    
    public void resetTravelRequest() {
		// The old request object is dropped, so any unsent input is lost.
		travelRequestInfo = new TravelRequestInfo();
		currentDestination = 0;		
    }
}
