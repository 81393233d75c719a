/*
 * Supplies one row per Contact to a list, inflating the given layout only when the list offers no
 * row to recycle, and writing the contact's username into its contact_name text view.
 */
package com.elvetra.libmobilehelp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvetra.libmobilehelp.dataobjects.Contact;

import java.util.ArrayList;

/**
 * Adapter for the rows of the company directory; each row shows the contact's name.
 */
public class ContactAdapter extends ArrayAdapter<Contact> {

    /**
     * Must be an Activity, since getView casts it to one to reach its layout inflater.
     */
    Context context;
    int layoutResourceId;
    ArrayList<Contact> contacts = null;

    public ContactAdapter(Context context, int layoutResourceId, ArrayList<Contact> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.contacts = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContactHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ContactHolder();
            holder.txtName = (TextView) row.findViewById(R.id.contact_name);

            // The holder is kept in the row's tag, so a recycled row skips findViewById.
            row.setTag(holder);
        } else {
            holder = (ContactHolder) row.getTag();
        }

        holder.txtName.setText(contacts.get(position).username);

        return row;
    }

    /**
     * Caches the views of one inflated row.
     */
    static class ContactHolder {
        TextView txtName;
    }
}
