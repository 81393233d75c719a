/*
 * A searchable list of company contacts. onCreate wires the back, recents and search controls,
 * then starts an asynchronous fetch whose callback stores the full list, copies it into the
 * filtered list and binds a ContactAdapter. Typing narrows the filtered list by a case-insensitive
 * username match and hides the letter bar. Tapping a letter jumps by index within the full list.
 * Row taps index into the filtered list, so the filter and the adapter are always rebuilt
 * together.
 */
package com.elvetra.libmobilehelp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libmobilehelp.dataobjects.Contact;
import com.elvetra.libmobilehelp.dataobjects.ContactList;
import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.ArrayList;

public class CompanyDirectoryView extends ListActivity {

    /**
     * The full list from the server, null until a fetch succeeds; that null blocks both filtering
     * and list refresh.
     */
    private ArrayList<Contact> contacts;
    /**
     * Backs the current adapter, so list positions from onListItemClick index into this list.
     */
    private ArrayList<Contact> filteredContacts;
    private LinearLayout letterbar;
    private MainView mainView;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_directory_view);
        contacts = null;

        letterbar = (LinearLayout) findViewById(R.id.letterbar);

        // Back button
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnBack));
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
            }
        });

        // recents button
        Button btnRecents = (Button) findViewById(R.id.btn_recents);
        btnRecents.setOnTouchListener(new ButtonHighlighterOnTouchListener(btnRecents));
        btnRecents.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRecentsView();
            }
        });

        // search field
        final TextView searchField = (TextView) findViewById(R.id.contactsearchfield);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable searchText) {
                // Letter jumps compute indexes in the full list, which match rows only while the
                // filter is empty and the filtered list is a full copy, so the bar is hidden
                // during a search; INVISIBLE keeps its layout space.
                letterbar.setVisibility(searchText.length() > 0 ? View.INVISIBLE : View.VISIBLE);
                // Before the contacts arrive, both calls do nothing.
                applyContactsFilter(searchText.toString());
                refreshListView();
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }
        });

        fetchContactList();
    }

    /**
     * Scans linearly for the first contact whose uppercased first username letter is not below the
     * tapped letter, which assumes contacts are in ascending order; for contacts adam, bob, carl
     * and tag C the index is 2. With no match, the index ends at the list size. Any exception is
     * swallowed and the index stays where the scan stopped.
     */
    public void letterSelected(View v) {
        String letterStr = (String) v.getTag();
        char letter = letterStr.charAt(0);

        int index = 0;
        try {
            if (contacts != null) {

                while (index < contacts.size()
                        && letter > Character.toUpperCase(contacts.get(index).username.charAt(0))) {
                    index++;
                }
            }
        } catch (Exception e) {
        }

        // With no contacts loaded the list scrolls to the top.
        getListView().setSelectionFromTop(index, 0);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, CompanyDirectoryDetailsView.class);
        // The position refers to filteredContacts, the list the adapter was built on.
        i.putExtra("Contact", filteredContacts.get(position).toJSONString());
        i.putExtra("BackButtonImage", R.drawable.backtoallcontactsbtn);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);
    }

    protected void showRecentsView() {
        Intent i = new Intent(this, CompanyDirectoryRecentsView.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_right);

    }

    /**
     * The internet check uses Toolbox.baseView. Without a connection, an alert is shown and no
     * request or progress dialog is started.
     */
    public void fetchContactList() {
        // early exit if no internet
        if (!Toolbox.haveInternet(Toolbox.baseView)) {
            CustomAlert.showPopup(getResources().getString(R.string.warning_title), getResources().getString(R.string.no_internet));
            return;
        }

        final ProgressDialog progress = Toolbox.showNewProgressDialog("Getting Contacts", "Please wait...");

        ContactList.getContactList(new ContactList.Callback() {
            @Override
            public void run() {
                // Dismissed first so the dialog closes on every outcome, success or error.
                progress.dismiss();
                // Request-level error is checked before the list's own error; an empty string
                // counts as no error.
                if (error != null && error.length() > 0) {
                    CustomAlert.showPopup("Cannot load contacts:", error);
                } else if (contactList.error != null) {
                    CustomAlert.showPopup("Cannot load contacts:", contactList.error);
                } else {
                    contacts = contactList.contacts;
                    // A null filter copies the full list into filteredContacts.
                    applyContactsFilter(null);
                    refreshListView();
                }
            }
        });
    }

    /**
     * Rebuilds filteredContacts as a new list each call, so the adapter never holds contacts
     * itself. Both sides are uppercased, so filter an matches Dan and ANNA. A null or empty filter
     * yields a full copy.
     */
    private void applyContactsFilter(String filter) {
        // nothing to filter until the contact list has been loaded
        if (contacts == null) {
            return;
        }
        if (filter == null || filter.length() < 1) {
            filteredContacts = new ArrayList<Contact>(contacts);
        } else {
            filteredContacts = new ArrayList<Contact>();
            for (Contact c : contacts) {
                if (c.username.toUpperCase().contains(filter.toUpperCase())) {
                    filteredContacts.add(c);
                }
            }
        }
    }

    /**
     * Gated on contacts because filteredContacts is only set once contacts is non-null.
     */
    public void refreshListView() {
        if (contacts != null) {
            ContactAdapter contactsAdapter = new ContactAdapter(this, R.layout.company_directory_contact_row, filteredContacts);
            setListAdapter(contactsAdapter);
        }
    }
}
