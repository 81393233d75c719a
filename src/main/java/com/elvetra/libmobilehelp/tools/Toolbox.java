/*
 * Gathers static helpers the screens share: the base activity used to launch intents and post
 * callbacks, dial, email and text intents, connectivity checks and progress dialogs, display
 * formatting of numbers and dates, app and device details, and sliding of the subview area. The
 * area rests at translation 0 and covers the menu at minus one display width. Adding a fragment
 * slides the area in; removing one slides it out first and detaches the fragment only when the
 * slide ends.
 */
package com.elvetra.libmobilehelp.tools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.elvetra.goautomobilehelp.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: the base activity, calls and messages, dates, device
 * details, and the sliding subview area of MenuView.
 */
public class Toolbox {

	/**
	 * The activity every popup, progress dialog and callback runs on; BaseActivity sets it.
	 */
	public static Activity baseView;

	/**
	 * Slide time in milliseconds.
	 */
	static final long SLIDE_DURATION = 300;

	/**
	 * 0 until setDisplayWidth runs, and a slide by 0 leaves the area where it is.
	 */
	private static int displayWidth;

	public static void setDisplayWidth(int width) {
		displayWidth = width;
	}

	public static int displayWidth() {
		return displayWidth;
	}

	/* Calls and messages ***************************************************************** */

	public static void callHelpDesk() {
		callPhoneNumber(DeviceRegistrationInfo.getHelpdeskPhone());
	}

	public static void callITSuppport() {
		callPhoneNumber(DeviceRegistrationInfo.getItSupportPhone());
	}

	public static void callPhoneNumber(String number) {
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		baseView.startActivity(i);
	}

	public static void emailSupport() {
		sendEmail(DeviceRegistrationInfo.getEmailSupport(), null, null);
	}

	public static void sendEmail(String to, String subject, String body) {
		// SENDTO with a mailto URI limits the choice to email apps.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		// A null subject or body is simply left off.
		if (subject != null) i.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (body != null) i.putExtra(Intent.EXTRA_TEXT, body);
		baseView.startActivity(i);
	}

	public static void sendTextMessage(String number) {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		baseView.startActivity(i);
	}

	/* Connection and progress ************************************************************ */

	public static boolean haveInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as no internet.
		return info != null && info.isConnected();
	}

	public static ProgressDialog showNewProgressDialog(String title, String message) {
		return ProgressDialog.show(baseView, title, message);
	}

	/* Display strings ******************************************************************** */

	/**
	 * Ten digits as (416) 555-0123; anything else is returned as given.
	 */
	public static String prettyPhoneNumber(String number) {
		// Only exactly ten digits are reformatted; 416-555-0123, or a number with a country code,
		// comes back unchanged.
		if (number == null || !number.matches("[0-9]{10}")) return number;
		return "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6);
	}

	public static String dateToStringForDisplay(Date date) {
		// The US locale keeps English month abbreviations whatever the device language.
		return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date);
	}

	public static String relativeDateDisplayString(Date date) {
		if (date == null) return "";
		// Relative to now, such as 3 minutes ago.
		return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
	}

	/**
	 * ISO-8601 in UTC, e.g. 2026-12-12T04:48:47Z.
	 */
	public static String UTCDate(Date date) {
		// A new format is built per call because SimpleDateFormat is not thread-safe and worker
		// threads build timestamps here; the literal Z is correct only because the zone is set to
		// UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/* App and device ********************************************************************* */

	public static String appVersion() {
		try {
			return baseView.getPackageManager().getPackageInfo(baseView.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("MobileHelp", "unable to get the app version: " + e.getMessage());
			// An empty version is returned when the package cannot be found.
			return "";
		}
	}

	public static String deviceAndOSVersion() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	public static boolean isBlackBerry() {
		return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isDebugBuild() {
		return BuildConfig.DEBUG;
	}

	/* The subview area: it rests one display width to the right of the menu ************** */

	/**
	 * Slides the subview area left by one display width, over the menu.
	 */
	public static void maximizeSubView(FrameLayout subviewArea, Runnable done, boolean animate) {
		slideSubView(subviewArea, -displayWidth, done, animate);
	}

	/**
	 * Slides the subview area back out to the right, so the menu shows.
	 */
	public static void minimizeSubView(FrameLayout subviewArea, Runnable done) {
		slideSubView(subviewArea, 0, done, true);
	}

	public static void addSubView(Activity activity, FrameLayout subviewArea, String tag, int containerId, Fragment fragment, boolean animate) {
		// The fragment transaction is committed asynchronously, while the slide starts right away.
		activity.getFragmentManager().beginTransaction().add(containerId, fragment, tag).commit();
		maximizeSubView(subviewArea, null, animate);
	}

	public static void removeSubView(Activity activity, FrameLayout subviewArea, final String tag, final Runnable done) {
		final FragmentManager fragmentManager = activity.getFragmentManager();
		minimizeSubView(subviewArea, new Runnable() {
			public void run() {
				// The fragment is looked up and removed only after the slide out ends, so it stays
				// visible while moving; done runs after that removal.
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment != null) fragmentManager.beginTransaction().remove(fragment).commit();
				if (done != null) done.run();
			}
		});
	}

	private static void slideSubView(FrameLayout subviewArea, float translationX, Runnable done, boolean animate) {
		if (animate) {
			subviewArea.animate().translationX(translationX).setDuration(SLIDE_DURATION).withEndAction(done);
		}
		else {
			// Without animation, the move and done both happen synchronously.
			subviewArea.setTranslationX(translationX);
			if (done != null) done.run();
		}
	}
}
