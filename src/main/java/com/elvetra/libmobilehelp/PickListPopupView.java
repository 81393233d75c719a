/*
 * Lets the user pick one string from a list, in one of two ways. As an activity, it shows a
 * spinner of countries with cancel and select buttons, and hands the choice back to the launching
 * screen through the activity result. As a static helper, it shows a radio-button dialog over any
 * activity and passes the tapped item to a caller-supplied Callback. The activity path needs
 * onCreate to run before any button click, because the shared click listener reads fields that
 * onCreate fills in.
 */
package com.elvetra.libmobilehelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.CountryList;

import java.util.ArrayList;

public class PickListPopupView extends Activity
{	
	
	/**
	 * Filled in by onCreate; the select handler reads its current item as the value to return.
	 */
	private Spinner pickerField;	
	/**
	 * Always this activity once onCreate runs; the anonymous click listener finishes the activity
	 * through this field.
	 */
	private Activity currentActivity;
	
	// BUTTONS //////////////////////////////////////////////////////////////////////////////////////////////////////												
	int[] buttonIDs = new int[]{
			R.id.popup_btn_cancel,
			R.id.popup_btn_select,
			};
	
	// CONTROL CLICK EVENT HANDLING /////////////////////////////////////////////////////////////////////////////////

		View.OnClickListener OnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons share this one listener, so the action is chosen by comparing the
				// clicked view's id.
				int viewID = v.getId();
				
				if(viewID == R.id.popup_btn_cancel) {
					
					// Cancel Pressed
					currentActivity.setResult(RESULT_CANCELED);
					currentActivity.finish();
										
				} else if (viewID == R.id.popup_btn_select) {
					
					// Select Pressed
	            	String selection = (String) pickerField.getSelectedItem();
	                
					Intent i = new Intent();
					// The caller must read the chosen country from this same "selectedItem" extra
					// key.
					i.putExtra("selectedItem",selection);
					currentActivity.setResult(RESULT_OK, i);
					currentActivity.finish();
					
				}
			}
		};
		
		public static void showPickListPopup(final Activity parent, final ArrayList<String> items, String currentSelection, final Callback callback)
		{
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent);
			
			String[] list = items.toArray(new String[items.size()]);
			// indexOf gives -1 when currentSelection is null or not in the list, and the dialog
			// then opens with no item checked.
			int currentSelectionIndex = items.indexOf(currentSelection);
			
			// Create a dialog window a radio button item menu.
			dialogBuilder.setSingleChoiceItems(list, currentSelectionIndex, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			        // The index maps straight back into items because toArray keeps the list
			        // order.
			        callback.result = items.get(item);
			        
			        // This click arrives on the UI thread, so runOnUiThread runs the callback at
			        // once, before the dialog is cancelled.
			        parent.runOnUiThread(callback);
			        dialog.cancel();
			    }
			});
			
			// Create and show the AlertDialog object.
			dialogBuilder.create().show();
		}


    /**
     * The dialog sets result before calling run, so a subclass overrides run to read result. Here
     * run does nothing.
     */
    public static class Callback implements Runnable
    {
        public void run() {}

        public String result;
    }
		
	// MISC. ////////////////////////////////////////////////////////////////////////////////////////////////////////	

		@Override
		public void onBackPressed() {
			// Disallow going back. Adding this here overrides default back button functionality.
		}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		
		setContentView(R.layout.picklistpopup_view);
		
		// Store reference to the current activity.
		currentActivity = this;
		
		// Setup buttons.
		for(int id : buttonIDs) {
            Button button = (Button)this.findViewById(id);
            button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
            button.setOnClickListener(OnClickListener);
		}
			
		Bundle extras = getIntent().getExtras();
        ArrayList<String> countries = CountryList.getCountries();
        // The first country is the default. It is replaced only when the intent has extras, and
        // getString returns null if the "defaultSelection" key is absent.
        String defaultSelection = countries.get(0);
        
        if(extras != null){      
           defaultSelection = extras.getString("defaultSelection");    
        }
        
        pickerField = (Spinner)this.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(currentActivity, android.R.layout.simple_spinner_item, countries);
        
        pickerField.setAdapter(adapter);
        // The spinner position is found by searching for the default string in the same list the
        // adapter shows.
        pickerField.setSelection(countries.indexOf(defaultSelection));		
	}
}
