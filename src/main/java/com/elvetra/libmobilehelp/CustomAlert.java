/*
 * A modal alert activity started for result. The static showPopup overloads pack the title,
 * subtitle and button flags into intent extras, and onCreate reads them back to fill the text,
 * show or hide an input field and the buttons. When a control is hidden, its layout weight goes to
 * the subtitle. OK returns RESULT_OK with the field text under input, Cancel returns
 * RESULT_CANCELED, and back is ignored, so only a button closes it.
 */
package com.elvetra.libmobilehelp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libmobilehelp.tools.ButtonHighlighterOnTouchListener;
import com.elvetra.libmobilehelp.tools.Toolbox;

public class CustomAlert extends Activity {

    /**
     * Set to this in onCreate; the click listener finishes through it.
     */
    private Activity currentActivity;

    /**
     * Iterated in onCreate to give each button the highlighter and the shared click listener.
     */
    int[] buttonIDs = {R.id.alert_btn_cancel, R.id.alert_btn_ok};

    /**
     * One listener for both buttons, dispatching on view id.
     */
    View.OnClickListener OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewID = v.getId();
            if (viewID == R.id.alert_btn_cancel) {
                currentActivity.setResult(RESULT_CANCELED);
                currentActivity.finish();
            } else if (viewID == R.id.alert_btn_ok) {
                // The field exists even when hidden, so OK always returns whatever text it holds.
                EditText inputField = (EditText) findViewById(R.id.alert_inputfield);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("input", inputField.getText().toString());
                currentActivity.setResult(RESULT_OK, resultIntent);
                currentActivity.finish();
            }
        }

    };

    /**
     * The intent always uses Toolbox.baseView as its context, but the result goes to the
     * onActivityResult of the given Activity or Fragment with returnCode. Any other parent logs a
     * warning and falls back to baseView.
     */
    public static void showPopup(Object parent, String title, String subtitle, int returnCode, boolean showOKButton, boolean showCancelButton)    {
        Intent i = new Intent(Toolbox.baseView, CustomAlert.class);
        i.putExtra("title", title);
        i.putExtra("subtitle", subtitle);
        i.putExtra("showokbtn", showOKButton);
        i.putExtra("showcancelbtn", showCancelButton);

        if (parent instanceof Activity)
            ((Activity)parent).startActivityForResult(i, returnCode);
        else if (parent instanceof Fragment)
            ((Fragment)parent).startActivityForResult(i, returnCode);
        else {
            Log.w("MobileHelp", "CustomAlert: showPopup should only be called for either an Activity or a Fragment.");
            Toolbox.baseView.startActivityForResult(i, returnCode);
        }
    }

    /**
     * Uses Toolbox.baseView as the parent.
     */
    public static void showPopup(String title, String subtitle, int returnCode, boolean showOKButton, boolean showCancelButton) {
        showPopup(Toolbox.baseView, title, subtitle, returnCode, showOKButton, showCancelButton);
    }

    /**
     * Shows only the OK button.
     */
    public static void showPopup(String title, String subtitle, int returnCode) {
        showPopup(title, subtitle, returnCode, true, false);
    }

    /**
     * Shows only OK, with request code 0.
     */
    public static void showPopup(String title, String subtitle) {
        showPopup(title, subtitle, 0, true, false);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_alert);

        currentActivity = this;

        for (int buttonID : buttonIDs) {
            Button button = (Button) findViewById(buttonID);
            button.setOnTouchListener(new ButtonHighlighterOnTouchListener(button));
            button.setOnClickListener(OnClickListener);
        }

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is configured and the layout defaults show.
        if (extras != null) {

            TextView titleView = (TextView) findViewById(R.id.alert_title);
            TextView subTitleView = (TextView) findViewById(R.id.alert_subtitle);
            EditText inputField = (EditText) findViewById(R.id.alert_inputfield);
            Button cancelbutton = (Button) findViewById(R.id.alert_btn_cancel);
            Button okbutton = (Button) findViewById(R.id.alert_btn_ok);

            String title = extras.getString("title");
            String subtitle = extras.getString("subtitle");

            titleView.setText(title);
            subTitleView.setText(subtitle);

            // None of the showPopup overloads set inputtype, so their alerts get TYPE_NULL here
            // and the field is hidden.
            int inputType = extras.getInt("inputtype", InputType.TYPE_NULL);
            String inputHint = extras.getString("inputhint");
            String inputDefault = extras.getString("inputdefault");

            if (inputType == InputType.TYPE_NULL) {
                inputField.setVisibility(View.GONE);

                LinearLayout.LayoutParams subTitleParams = (LinearLayout.LayoutParams) subTitleView
                        .getLayoutParams();
                LinearLayout.LayoutParams inputFieldParams = (LinearLayout.LayoutParams) inputField.getLayoutParams();
                // The subtitle absorbs the field's weight to fill the freed space; a subtitle
                // weight of 2 plus a field weight of 1 gives 3.
                subTitleParams.weight += inputFieldParams.weight;
                subTitleView.setLayoutParams(subTitleParams);
            } else {
                inputField.setInputType(inputType);
                inputField.setHint(inputHint);
                inputField.setText(inputDefault);
            }

            boolean showCancelBtn = extras.getBoolean("showcancelbtn", false);
            boolean showOkBtn = extras.getBoolean("showokbtn", false);


            // With neither button shown, the whole button row is removed and its weight is moved
            // to the subtitle as above.
            if (!showCancelBtn && !showOkBtn) {
                LinearLayout buttons = (LinearLayout) findViewById(R.id.alert_buttons);
                buttons.setVisibility(View.GONE);

                LinearLayout.LayoutParams subTitleParams = (LinearLayout.LayoutParams) subTitleView
                        .getLayoutParams();
                LinearLayout.LayoutParams buttonsParams = (LinearLayout.LayoutParams) buttons.getLayoutParams();
                subTitleParams.weight += buttonsParams.weight;
                subTitleView.setLayoutParams(subTitleParams);
            } else {
                // INVISIBLE, not GONE, keeps the remaining button in its usual position.
                if (!showCancelBtn) cancelbutton.setVisibility(View.INVISIBLE);
                if (!showOkBtn) okbutton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Leaving this empty forces the user to close the alert with a button, so a result is always
     * set.
     */
    @Override
    public void onBackPressed() {
        // do nothing when back button is pressed
    }
}
