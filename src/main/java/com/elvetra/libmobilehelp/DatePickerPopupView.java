/*
 * A modal date chooser started for result from an Activity or a Fragment, with optional default
 * and minimum dates passed as Date extras. onCreate presets the picker to the default date or to
 * today. On API 11 and above it also sets a minimum date, which falls back to one second before
 * now. Select returns the chosen day at local midnight under selectedDate; Cancel returns
 * RESULT_CANCELED; back is ignored.
 */
package com.elvetra.libmobilehelp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;

import java.util.Calendar;
import java.util.Date;

public class DatePickerPopupView extends Activity {

    private Activity currentActivity;
    private DatePicker pickerField;

    /**
     * Iterated in onCreate to attach the highlighter and the shared click listener.
     */
    int[] buttonIDs = {R.id.popup_btn_cancel, R.id.popup_btn_select};

    View.OnClickListener OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewID = v.getId();
            if (viewID == R.id.popup_btn_cancel) {
                currentActivity.setResult(RESULT_CANCELED);
                currentActivity.finish();
            } else if (viewID == R.id.popup_btn_select) {
                int day = pickerField.getDayOfMonth();
                // DatePicker months are zero-based like Calendar.MONTH, so the value passes
                // through unchanged.
                int month = pickerField.getMonth();
                int year = pickerField.getYear();

                Intent resultIntent = new Intent();
                // Uses the default time zone and locale, so midnight here is local midnight.
                Calendar c = Calendar.getInstance();
                // Zeroing the time, milliseconds too, makes equal days compare equal.
                c.set(year, month, day,0 ,0, 0);
                c.set(Calendar.MILLISECOND, 0);
                resultIntent.putExtra("selectedDate", c.getTime());
                currentActivity.setResult(RESULT_OK, resultIntent);
                currentActivity.finish();
            }
        }
    };

    public static void showPopup(Activity parent, Date defaultDate, Date minDate, int returnCode) {
        Intent i = new Intent(parent, DatePickerPopupView.class);
        // A null date is simply left out; onCreate then falls back to today and to now.
        if (defaultDate != null) i.putExtra("defaultDate", defaultDate);
        if (minDate != null) i.putExtra("minDate", minDate);
        parent.startActivityForResult(i, returnCode);
    }

    public static void showPopup(Fragment parent, Date defaultDate, Date minDate, int returnCode) {
        // The Fragment's activity supplies the context, while the Fragment starts the request so
        // the result reaches its onActivityResult.
        Intent i = new Intent(parent.getActivity(), DatePickerPopupView.class);
        if (defaultDate != null) i.putExtra("defaultDate", defaultDate);
        if (minDate != null) i.putExtra("minDate", minDate);
        parent.startActivityForResult(i, returnCode);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datepickerpopup_view);

        currentActivity = this;

        for (int buttonID : buttonIDs) {
            Button button = (Button) findViewById(buttonID);
            button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
            button.setOnClickListener(OnClickListener);
        }

        pickerField = (DatePicker) findViewById(R.id.datePicker);

        Date defaultDate = null;
        Date minDate = null;
        Calendar cal = Calendar.getInstance();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key yields null, which the checks below handle.
            defaultDate = (Date) extras.get("defaultDate");
            minDate = (Date) extras.get("minDate");
        }
        if (defaultDate != null)
            cal.setTime(defaultDate);
        // One second before now still falls on today, except in the first second after midnight.
        if (minDate == null) minDate = new Date(System.currentTimeMillis() - 1000);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // The Calendar fields are already in the picker's zero-based month form.
        pickerField.updateDate(year, month, day);

        // setMinDate exists only from Honeycomb on, which the SuppressLint above covers; older
        // devices get no minimum.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
           pickerField.setMinDate(minDate.getTime());
    }

    /**
     * Ignoring back means only Cancel or Select closes the picker.
     */
    @Override
    public void onBackPressed() {
        // do nothing when back button is pressed
    }
}
