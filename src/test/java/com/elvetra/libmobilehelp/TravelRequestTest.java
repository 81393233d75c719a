/*
 * Tests the travel request form opened from the menu. open stores the menu, the form fragment and
 * its root view in fields, and the helpers read these fields. The helpers click views, pass date
 * picks straight to onActivityResult with code 1 for departure and 2 for return, and swipe by
 * calling the main view's touch listener with synthetic events. The tests then check field text,
 * background drawables, page dots and the server log. The form has one page per destination:
 * country, dates and aircard belong to a page, while the voice, text and data options stay the
 * same on every page.
 */
package com.elvetra.libmobilehelp;

import static com.elvetra.libmobilehelp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetra.libmobilehelp.tools.CountryList;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TravelRequestTest {

	/**
	 * Country a new page shows before one is picked.
	 */
	static final String FIRST = CountryList.getCountries().get(0);
	MenuView menu;
	TravelRequestView form;
	View root;

	@Test
	public void formOpensBlankAndOptionsStayTheSameOnEveryPage() {
		open();
		assertPage(FIRST, "Departure Date", "Return Date");
		assertDots(0, 0);
		// All three option buttons start with the off drawable.
		for (int id : new int[] { R.id.travel_btnvoice, R.id.travel_btntext, R.id.travel_btndata })
			assertEquals(R.drawable.radiobtnoff, art(id));
		click(R.id.travel_btnvoice);
		// A label toggles like its button: text turns on from its label, and data turns on from
		// its button then off from its label, leaving on, on, off.
		click(R.id.travel_lbltext);
		click(R.id.travel_btndata);
		click(R.id.travel_lbldata);
		assertOptionsOnOnOff();
		click(R.id.travel_btn_adddestination);
		assertOptionsOnOnOff();
		swipe(300);
		assertOptionsOnOnOff();
	}

	void assertOptionsOnOnOff() {
		assertEquals(R.drawable.radiobtnon, art(R.id.travel_btnvoice));
		assertEquals(R.drawable.radiobtnon, art(R.id.travel_btntext));
		assertEquals(R.drawable.radiobtnoff, art(R.id.travel_btndata));
	}

	@Test
	public void countryRowDimsItselfAndItsListOpensOnThePageCountryAndThePickIsKept() {
		open();
		View row = root.findViewById(R.id.travel_btncountry);
		// An ACTION_DOWN at (5,5) sent straight to the row's listener dims that row to half alpha
		// and leaves the minimize button opaque.
		shadowOf(row).getOnTouchListener().onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(0.5f, row.getAlpha(), 0.01f);
		assertEquals(1f, root.findViewById(R.id.btn_minimize).getAlpha(), 0.01f);
		int japan = CountryList.getCountries().indexOf("Japan");
		// The list opens with the page's country checked: position 0 on a fresh page, and Japan's
		// index after Japan was picked there.
		assertEquals(0, countryDialog().getListView().getCheckedItemPosition());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(japan);
		click(R.id.travel_btn_adddestination);
		assertPage(FIRST, "Departure Date", "Return Date");
		// A positive dx moves back to the previous page, here the first page, which kept Japan.
		swipe(300);
		assertPage("Japan", "Departure Date", "Return Date");
		assertEquals(japan, countryDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void returnIsNeverBeforeDepartureNorDepartureBeforeToday() {
		open();
		click(R.id.travel_btndeparturedate);
		Date min = (Date) waitForStarted(DatePickerPopupView.class).getSerializableExtra("minDate");
		// The departure picker's minimum lies within a minute of now.
		assertTrue(Math.abs(min.getTime() - System.currentTimeMillis()) < 60000);
		// A departure of yesterday is raised to today.
		pick(1, day(-1));
		assertEquals(show(new Date()), text(R.id.travel_departureDateField));
		pick(1, day(10));
		click(R.id.travel_btnreturndate);
		assertEquals(day(10), waitForStarted(DatePickerPopupView.class).getSerializableExtra("minDate"));
		// A return of day 5, before the day 10 departure, is raised to day 10.
		pick(2, day(5));
		assertPage(FIRST, show(day(10)), show(day(10)));
		pick(2, day(20));
		// A departure of day 30, after the day 20 return, pushes the return to day 30 as well.
		pick(1, day(30));
		click(R.id.travel_btn_adddestination);
		swipe(300);
		assertPage(FIRST, show(day(30)), show(day(30)));
	}

	@Test
	public void addRemoveAndSwipesMoveBetweenPagesAndRightOnFirstMinimizes() {
		open();
		click(R.id.travel_btnaircard);
		click(R.id.travel_btn_adddestination);
		assertDots(2, 1);
		// Aircard is per page: unchecked on the new page, checked again back on the first.
		assertFalse(aircard().isChecked());
		swipe(300);
		assertDots(2, 0);
		assertTrue(aircard().isChecked());
		click(R.id.travel_btn_adddestination);
		assertDots(3, 2);
		swipe(300);
		assertDots(3, 1);
		swipe(-300);
		// Two left swipes from the middle of three pages reach the last one and go no further.
		swipe(-300);
		assertDots(3, 2);
		click(R.id.travel_btn_adddestination);
		// With three pages the button asks to remove a destination; code 4 with RESULT_OK
		// confirms, leaving page 1 of 2.
		waitForPopup("Remove Destination?");
		form.onActivityResult(4, Activity.RESULT_OK, null);
		assertDots(2, 1);
		swipe(300);
		assertDots(2, 0);
		View area = menu.findViewById(R.id.subviewarea);
		// While the form is shown the subview area sits one display width to the left; a right
		// swipe on the first page returns it to 0 within 500 ms.
		assertEquals(-Toolbox.displayWidth(), area.getTranslationX(), 0.5f);
		swipe(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0f, area.getTranslationX(), 0.5f);
	}

	@Test
	public void submitAsksForMissingDatesThenSendsResetsAndGoesHome() {
		open();
		countryDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(CountryList.getCountries().indexOf("Japan"));
		click(R.id.travel_btnvoice);
		click(R.id.travel_btndata);
		click(R.id.travel_btn_submit);
		// The first missing date reported is Japan's departure, on the first page.
		assertEquals("Please select a departure date for Japan", waitForPopup("Input Required").getStringExtra("subtitle"));
		pick(1, day(3));
		pick(2, day(9));
		click(R.id.travel_btn_adddestination);
		pick(1, day(12));
		click(R.id.travel_btnaircard);
		click(R.id.travel_btn_submit);
		// Now the second page lacks only its return date.
		assertEquals("Please select a return date for " + FIRST, waitForPopup("Input Required").getStringExtra("subtitle"));
		pick(2, day(12));
		int mark = serverLogMark();
		click(R.id.travel_btn_submit);
		waitForPopup("Success");
		// Voice and data are on and text is off; destinations are listed in page order with
		// yyyy-MM-dd dates, and aircard is true only on the second.
		assertTrue(serverLog(mark), serverLog(mark).contains("travel request: number=4165550101 voice=1 text=0 data=1 destinations=["
				+ json("Japan", 3, 9, false) + ", " + json(FIRST, 12, 12, true) + "]"));
		// After success the form resets to one default page, with no dots and options off.
		assertPage(FIRST, "Departure Date", "Return Date");
		assertEquals(0, dots().getChildCount());
		assertEquals(R.drawable.radiobtnoff, art(R.id.travel_btnvoice));
		idle();
		assertTrue(menu.getFragmentManager().findFragmentByTag("SUBVIEW") instanceof MainView);
	}

	@Test
	public void serverErrorIsShownAndTheFormKept() throws Exception {
		open();
		pick(1, day(3));
		pick(2, day(4));
		try {
			// Marks the number deleted in the server data so the submit is refused; finally
			// restores the data even if the assertion fails.
			writeServerData(serverData().replace("\"number\": \"4165550101\",", "\"number\": \"4165550101\", \"_deleted\": true,"));
			click(R.id.travel_btn_submit);
			assertEquals("This phone number is no longer registered with any company.",
					waitForPopup("Validation Failed").getStringExtra("subtitle"));
		} finally {
			restoreServerData();
		}
		// The entered dates survive the error.
		assertPage(FIRST, show(day(3)), show(day(4)));
	}

	void open() {
		menu = activate("4165550101");
		menu.findViewById(R.id.btn_travel).performClick();
		idle();
		form = (TravelRequestView) menu.getFragmentManager().findFragmentByTag("SUBVIEW");
		root = form.getView();
	}

	static void idle() {
		// Idles twice for 500 ms each, so tasks queued with a delay during the first pass also
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	void click(int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog countryDialog() {
		click(R.id.travel_btncountry);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	int art(int id) {
		// Resource ID the view's background drawable was built from, compared with the radio and
		// page-dot drawables.
		return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
	}

	String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	CheckBox aircard() {
		return root.findViewById(R.id.travel_bringAircardCheckbox);
	}

	LinearLayout dots() {
		return root.findViewById(R.id.travel_pagedots_layout);
	}

	void assertPage(String country, String departure, String ret) {
		assertEquals(country, text(R.id.travel_countryField));
		assertEquals(departure, text(R.id.travel_departureDateField));
		assertEquals(ret, text(R.id.travel_returnDateField));
	}

	void assertDots(int count, int current) {
		assertEquals(count, dots().getChildCount());
		// Only the current page's dot uses the selected drawable.
		for (int i = 0; i < count; i++)
			assertEquals(i == current ? R.drawable.pagedot_selected : R.drawable.pagedot,
					shadowOf(dots().getChildAt(i).getBackground()).getCreatedFromResId());
	}

	void swipe(float dx) {
		View v = root.findViewById(R.id.travel_mainview);
		View.OnTouchListener l = shadowOf(v).getOnTouchListener();
		long t = android.os.SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			l.onTouch(v, MotionEvent.obtain(t, t + 10 * i, actions[i], 400 + dx * i / 3, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void pick(int code, Date date) {
		form.onActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("selectedDate", date));
	}

	/**
	 * Midnight today in the default zone, shifted by the given number of days, so day(0) equals
	 * today with no time of day.
	 */
	static Date day(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	static String show(Date d) {
		return Toolbox.dateToStringForDisplay(d);
	}

	static String json(String country, int start, int end, boolean aircard) {
		// Builds one destination with the same key order, spacing and date format that the request
		// log line shows.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		return "{\"country\": \"" + country + "\", \"start_date\": \"" + f.format(day(start)) + "\", \"end_date\": \""
				+ f.format(day(end)) + "\", \"bring_aircard\": " + aircard + "}";
	}
}
