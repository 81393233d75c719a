package com.elvetra.libmobilehelp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libmobilehelp.dataobjects.Contact;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.ArrayList;

/**
 * Adapter for rows of recent contacts. Phone and info taps are passed to the listener along with
 * the row position.
 */
public class RecentContactAdapter extends ArrayAdapter<Contact> {
	/**
	 * Interface
	 *
	 */
	public interface RecentContactButtonListener
	{
		void onPhoneButtonClicked(int position);
		void onInfoButtonClicked(int position);
	}

    Context context;
    int layoutResourceId;
    ArrayList<Contact> contacts = null;
    
    RecentContactButtonListener listener = null;
    
    /**
     * The same list is handed to the superclass and kept in contacts, so getView reads the list
     * the adapter was built with.
     */
    public RecentContactAdapter(Context context, int layoutResourceId, ArrayList<Contact> data, RecentContactButtonListener listener) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.contacts = data;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecentContactHolder holder = null;

        // I need to inflate the view initially so that I
        // can then make an instances of my holder class and
        // set the rows variables
        if (row == null) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecentContactHolder();
            holder.txtName = (TextView) row.findViewById(R.id.txtName);
            holder.txtPhone = (TextView) row.findViewById(R.id.txtPhone);
            holder.txtLastCalled = (TextView) row.findViewById(R.id.txtLastCalled);
            holder.layout_phone = (LinearLayout) row.findViewById(R.id.layout_phone);
            holder.layout_info = (LinearLayout) row.findViewById(R.id.layout_info);

            row.setTag(holder);
        } else {
            // So the view object, which is displayed is now
            // the same as the row being created and so I can
            // reuse all the id's as the underlying view hasn't
            // changed
            holder = (RecentContactHolder)row.getTag();
        }

        // Setup the button listeners.
        holder.layout_phone.setTag(position);
        holder.layout_phone.setOnClickListener(new View.OnClickListener()
        {
				@Override
				public void onClick(View v) {
					// A null listener simply ignores the taps.
					if(listener != null) listener.onPhoneButtonClicked(position);
				}
        });
        
        holder.layout_info.setTag(position);
        holder.layout_info.setOnClickListener(new View.OnClickListener()
        {
				@Override
				public void onClick(View v) {
					if(listener != null) listener.onInfoButtonClicked(position);
				}
        });
        

        // Fetch item using the parameter
        Contact contact = contacts.get(position);

        // It's view load time! :D
        holder.txtName.setText(contact.username);
        // A null number shows as empty text rather than being formatted.
        holder.txtPhone.setText(contact.number == null ? "" : Toolbox.prettyPhoneNumber(contact.number));
        holder.txtLastCalled.setText(Toolbox.relativeDateDisplayString(contact.lastCalled));
        
        return row;
    }

    static class RecentContactHolder {
        TextView txtName;
        TextView txtPhone;
        TextView txtLastCalled;
        
        LinearLayout layout_phone;
        LinearLayout layout_info;
    }
}
