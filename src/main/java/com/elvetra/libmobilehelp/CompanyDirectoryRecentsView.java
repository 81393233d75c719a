/*
 * A list screen of recently contacted directory entries. The list is read from
 * DeviceRegistrationInfo on every resume and bound through a RecentContactAdapter, which reports
 * phone and info button taps back here as row positions into recents. A phone tap dials the
 * contact and records it as recent again. An info tap opens CompanyDirectoryDetailsView with the
 * contact serialized as JSON.
 */
package com.elvetra.libmobilehelp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elvetra.libmobilehelp.dataobjects.Contact;
import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.ArrayList;

public class CompanyDirectoryRecentsView extends ListActivity implements RecentContactAdapter.RecentContactButtonListener {

    /**
     * Holds the list read in the last onResume and is null before that; adapter callback positions
     * index into it, so it must stay the same list the adapter was built from.
     */
    public ArrayList<Contact> recents;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_directory_recents_view);

        // Back button
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnBack));
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                // Called after finish so the slide-out animation applies to this screen closing.
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // List view
        recents = DeviceRegistrationInfo.getRecentsList();
        // Reloading on each resume, not only in onCreate, means a return from a call or the
        // details screen shows the current recents.
        refreshListView();
    }

    /**
     * Builds a fresh adapter on each call; when recents is null the previous adapter, if any,
     * stays in place.
     */
    public void refreshListView() {
        if (recents != null) {
            RecentContactAdapter contactsAdapter = new RecentContactAdapter(this, R.layout.company_directory_recent_contact_row, recents, this);
            setListAdapter(contactsAdapter);
            contactsAdapter.notifyDataSetChanged();
        }
    }

    public void onPhoneButtonClicked(int position) {
        Contact contact = recents.get(position);
        Toolbox.callPhoneNumber(contact.number);
        // The displayed list is not rebuilt here; it is only reread on the next onResume.
        DeviceRegistrationInfo.addToRecents(contact);
    }

    public void onInfoButtonClicked(int position) {
        Intent i = new Intent(this, CompanyDirectoryDetailsView.class);
        i.putExtra("Contact", recents.get(position).toJSONString());
        // Passes a drawable id for the details screen's back button, the recents variant here,
        // where CompanyDirectoryView passes its own.
        i.putExtra("BackButtonImage", R.drawable.backtorecentsbtn);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
    }

}
