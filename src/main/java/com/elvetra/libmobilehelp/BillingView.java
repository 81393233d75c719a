/*
 * Fills a billing panel inside MenuView with the most recent invoice. The data panel starts
 * invisible, and fetchLastInvoice makes it visible only when the fetch succeeds; any reported
 * failure shows the no-invoice message instead. billingViewLastInvoice is set only on success, so
 * the details button reports no invoice until then and otherwise opens the invoice URL with an
 * ACTION_VIEW intent. The minimize button and a right swipe both hand control back through
 * MenuView.minimizeSubView.
 */
package com.elvetra.libmobilehelp;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libmobilehelp.dataobjects.LastInvoice;
import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.OnSwipeTouchListener;
import com.elvetra.libmobilehelp.tools.Toolbox;

public class BillingView extends Fragment {
	
	/**
	 * Null until a fetch succeeds; the details button checks it for null and for an empty url.
	 */
	public LastInvoice billingViewLastInvoice;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.billing_view, null);
    }

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the host activity, which is why this runs in
		// onActivityCreated after the fragment's layout is attached rather than in onCreateView.
		LinearLayout dataLayout = (LinearLayout) getActivity().findViewById(R.id.billing_data_view);
		dataLayout.setVisibility(View.INVISIBLE);
		Button btnMinimize = (Button) getActivity().findViewById(R.id.btn_minimize);
		btnMinimize.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnMinimize ));
		btnMinimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minimize();
			}
		});
		
		Button btnViewDetails = (Button) getActivity().findViewById(R.id.billing_btn_viewdetails);
		btnViewDetails.setOnTouchListener( new ButtonHighlighterOnTouchListener( btnViewDetails ));
		btnViewDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (billingViewLastInvoice == null || billingViewLastInvoice.url == null || billingViewLastInvoice.url.length() == 0) CustomAlert.showPopup("No Invoice", "Last invoice is not available.");
				else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(billingViewLastInvoice.url));
					startActivity(i);
				}
			}
		});

		LinearLayout mainView = (LinearLayout) getActivity().findViewById(R.id.billing_main);
		mainView.setOnTouchListener( new OnSwipeTouchListener(getActivity()) {
			public void onSwipeRight() {
				minimize();
	        }
	    });

		fetchLastInvoice();
	}
	
	public void fetchLastInvoice() {

		// Cleared first so that a failed fetch does not leave the details button pointing at an
		// older invoice.
		billingViewLastInvoice = null;
		
		// With no connection only the warning popup appears, and neither the data panel nor the
		// no-invoice message is shown.
		if ( !Toolbox.haveInternet( Toolbox.baseView ) ) { CustomAlert.showPopup( getResources().getString( R.string.warning_title ),  getResources().getString( R.string.no_internet ) ); }
		else {
			
			final ProgressDialog progress = Toolbox.showNewProgressDialog("Getting Invoice Information", "Please wait..." );

			LastInvoice.getLastInvoice( new LastInvoice.Callback() { public void run() {
				progress.dismiss();
				
				boolean invoice_data_available = false;

				if (error != null && error.length() > 0) {
					CustomAlert.showPopup( "Invoice Fetch Failed" , error );
				} 
				else if (lastInvoice == null) {
					CustomAlert.showPopup( "Invoice Fetch Failed" , "No invoice info found." );
				}
				else if (lastInvoice.error != null) {
					CustomAlert.showPopup( "Invoice Fetch Failed" , lastInvoice.error );
				}
				else {
					invoice_data_available = true;
				}

				// Reached for every failure branch above, so any failed fetch replaces the panel
				// with the no-invoice message.
				if ( !invoice_data_available) {
					LinearLayout noInvoiceMessageLayout = (LinearLayout) getActivity().findViewById(R.id.no_invoice_message);
					noInvoiceMessageLayout.setVisibility(View.VISIBLE);
				}
				else {

					billingViewLastInvoice = lastInvoice;
					
					LinearLayout dataLayout = (LinearLayout) getActivity().findViewById(R.id.billing_data_view);
					dataLayout.setVisibility(View.VISIBLE);
					
					TextView billingDateField = (TextView) getActivity().findViewById(R.id.billing_date);
					TextView billingAmountField = (TextView) getActivity().findViewById(R.id.billing_amount);
					TextView voiceAmountField = (TextView) getActivity().findViewById(R.id.billing_voice_amount);
					TextView dataAmountField = (TextView) getActivity().findViewById(R.id.billing_data_amount);
					TextView textAmountField = (TextView) getActivity().findViewById(R.id.billing_text_amount);
					
					// Divides by 1024 for display as MB, and %,.0f rounds to a whole number with
					// grouping. For example, 2,048,000 becomes "2,000MB".
					float dataUsed = lastInvoice.count_data/1024 ;
					String dataUsedStr = String.format("%1$,.0f",dataUsed)+"MB";
					dataAmountField.setText(dataUsedStr);
					// Seconds are converted to minutes as a double, then rounded half up. For
					// example, 150 seconds gives 2.5, shown as "3min".
					String timeStr = String.format("%1$,.0f",(double) lastInvoice.time_total/60 /* secs -> mins */)+"min";
					String textStr = String.format("%1$,.0f",lastInvoice.count_text);
					
					billingDateField.setText(lastInvoice.date);
					billingAmountField.setText(lastInvoice.cost);
					voiceAmountField.setText(timeStr);
					dataAmountField.setText(dataUsedStr);
					textAmountField.setText(textStr);

				}

			} 
			});
		}
	}
	
	public void minimize(){
		
		// The cast requires the host activity to be MenuView, which owns the sub-view being
		// minimized.
		MenuView menuView = (MenuView) getActivity();
		menuView.minimizeSubView();
    	
	}
}
