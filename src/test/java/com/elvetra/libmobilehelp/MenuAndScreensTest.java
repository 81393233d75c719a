/*
 * Drives MenuView's menu and sub-views, the home screen, the explainer pages, CustomAlert and the
 * two picker popups, after activating seeded numbers on the server at the app's api_url. Started
 * activities are only recorded, so open and build turn an intent into a live activity. The slides
 * are animations, so click and slide advance the main looper by a second of clock time. slidIn
 * then checks the sub-view area's offset in whole display widths: 0 when the menu shows, minus one
 * width when a sub-view covers it. fling sends a five-event touch sequence so the gesture code
 * sees a real swipe.
 */
package com.elvetra.libmobilehelp;

import static android.app.Activity.*;
import static android.content.Intent.*;
import static android.view.View.*;
import static com.elvetra.libmobilehelp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.*;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;

import com.elvetra.libmobilehelp.tools.*;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndScreensTest {

	@Test
	public void menuSlidesViewsAndCallsMailsHelps() {
		MenuView m = activate("4165550101");
		assertEquals("(416) 555-0101", text(m, R.id.menu_phonenumber));
		assertEquals(GONE, vis(m, R.id.btn_hardware));
		// Each row holds a menu button, its item's background view and its selection arrow. A
		// click turns the item black, shows the arrow and brings in the matching fragment.
		int[][] rows = { { R.id.btn_billing, R.id.menuitem_billing, R.id.selectionarrow_billing },
				{ R.id.btn_travel, R.id.menuitem_travel, R.id.selectionarrow_travel },
				{ R.id.btn_main, R.id.menuitem_main, R.id.selectionarrow_main } };
		Class<?>[] views = { BillingView.class, TravelRequestView.class, MainView.class };
		for (int k = 0; k < 3; k++) {
			click(m, rows[k][0]);
			// Billing fetches its invoice in the background, so the test waits for it before the
			// next click.
			if (k == 0) waitFor("invoice", () -> vis(m, R.id.billing_data_view) == VISIBLE);
			assertEquals(Color.BLACK, ((ColorDrawable) m.findViewById(rows[k][1]).getBackground()).getColor());
			assertEquals(VISIBLE, vis(m, rows[k][2]));
			assertSame(views[k], m.currentSubView.getClass());
			slidIn(m, 1);
		}
		Fragment home = m.currentSubView;
		// Back slides the menu into view. Choosing home again reuses the same fragment instance,
		// as assertSame checks.
		m.onBackPressed();
		slidIn(m, 0);
		click(m, R.id.btn_main);
		assertSame(home, m.currentSubView);
		slidIn(m, 1);
		// Minimize slides the sub-view away and shows a maximize handle. A fling from 10 to 10 is
		// a tap on that handle and slides the sub-view back.
		click(m, R.id.btn_minimize);
		slidIn(m, 0);
		assertEquals(VISIBLE, vis(m, R.id.maximize_button));
		fling(m.findViewById(R.id.maximize_button), 10, 10);
		slidIn(m, 1);

		// Call and email use the helpdesk phone and support address stored at validation.
		click(m, R.id.btn_call);
		assertEquals("tel:8005550100", started(ACTION_DIAL));
		click(m, R.id.btn_email);
		assertEquals("mailto:support@northwind.example", started(ACTION_SENDTO));
		click(m, R.id.btn_help);
		assertTrue(waitForStarted(ExplainerScreens.class).getBooleanExtra("showinghelp", false));
		// A MenuView rebuilt with GPS off asks for location services through an Oops popup.
		menu(m, "", false);
		assertEquals("Location Services need to be enabled for this app!", waitForPopup("Oops").getStringExtra("subtitle"));
	}

	@Test
	public void homeShowsNumberCallsHelpSwipesAway() {
		MenuView m = activate("4165550101");
		assertEquals("(416) 555-0101", text(m, R.id.main_phonenumber));
		assertEquals(RoamingListener.getRoamingStatusText(), text(m, R.id.main_status));
		assertEquals(GONE, vis(m, R.id.usagelayout));
		click(m, R.id.btn_phonehelp);
		assertEquals("tel:8005550100", started(ACTION_DIAL));
		click(m, R.id.btn_computerhelp);
		assertEquals("tel:8005550111", started(ACTION_DIAL));
		click(m, R.id.btn_companydirectory);
		waitForStarted(CompanyDirectoryView.class);
		fling(m.findViewById(R.id.mainview_baselayout), 100, 400);
		slidIn(m, 0);
	}

	@Test
	public void homeUsageAndComputerHelpFollowCarrierAndCompany() {
		MenuView m = activate("4165550101");
		// The usage block appears for both operator names, one upper case and one lower case. The
		// stored 1536000 data used, divided by 1024, shows as 1,500MB.
		for (String operator : new String[] { "TELUS", "bell" }) {
			var h = menu(m, operator, true);
			assertEquals(VISIBLE, vis(h, R.id.usagelayout));
			assertEquals("1,500MB", text(h, R.id.main_dataused));
			assertEquals("12", text(h, R.id.main_daysleft));
		}
		// Two other seeded companies change computer help: one turns it into an email link, the
		// other hides it and gives phone help the rounded art.
		click(activate("6045550201"), R.id.btn_computerhelp);
		assertEquals("mailto:it@harbour.example", started(ACTION_SENDTO));
		m = activate("5145550301");
		assertEquals(GONE, vis(m, R.id.btn_computerhelp));
		assertEquals(R.drawable.phonehelpbtn_rounded, shadowOf(m.findViewById(R.id.btn_phonehelp).getBackground()).getCreatedFromResId());
	}

	@Test
	public void explainerFlingsOnePageAndCloses() {
		launch();
		var e = open(ExplainerScreens.class);
		ViewGroup s = e.findViewById(R.id.explainer_main);
		// The first child of explainer_main holds the four pages.
		assertEquals(4, ((ViewGroup) s.getChildAt(0)).getChildCount());
		// L is a fling from x 400 to 100, one page forward, and R is the reverse. The trace runs 0
		// to 1, back to 0, stays 0, then 1, 2, 3, and stays 3, so both ends clamp.
		String moves = "LRRLLLL", pages = "1001233";
		for (int k = 0; k < moves.length(); k++) {
			boolean left = moves.charAt(k) == 'L';
			fling(s, left ? 400 : 100, left ? 100 : 400);
			assertEquals(pages.charAt(k) - '0', e.activePage);
		}
		e.findViewById(R.id.btnActivate3).performClick();
		assertTrue(e.isFinishing());
		assertEquals(RESULT_OK, shadowOf(e).getResultCode());
	}

	@Test
	public void alertsShowInputAndButtonsAndReturn() {
		shadowOf((TelephonyManager) app().getSystemService(TELEPHONY_SERVICE)).setLine1Number("+14165550199");
		var b = launch();
		shadowOf(b).receiveResult(waitForStarted(ExplainerScreens.class), RESULT_OK, null);
		Intent note = waitForPopup("Location Services");
		// The location note has no input field, while the sign-in alert shows one prefilled from
		// the line number.
		assertEquals(GONE, vis(build(CustomAlert.class, note), R.id.alert_inputfield));
		shadowOf(b).receiveResult(note, RESULT_OK, null);
		CustomAlert a = build(CustomAlert.class, waitForPopup("Sign in to Data Guard"));
		assertEquals("Sign in to Data Guard", text(a, R.id.alert_title));
		assertEquals("Enter your phone number\n for Data Guard.", text(a, R.id.alert_subtitle));
		assertEquals(INVISIBLE, vis(a, R.id.alert_btn_cancel));
		EditText input = a.findViewById(R.id.alert_inputfield);
		assertEquals("Phone Number", input.getHint().toString());
		assertEquals("4165550199", input.getText().toString());
		input.setText("4165550123");
		a.findViewById(R.id.alert_btn_ok).performClick();
		assertEquals(RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("4165550123", shadowOf(a).getResultIntent().getStringExtra("input"));

		// With the last two arguments false and true, only Cancel shows; with both false, the
		// button row is gone.
		CustomAlert.showPopup(b, "Remove?", "", 5, false, true);
		a = build(CustomAlert.class, waitForPopup("Remove?"));
		assertEquals(INVISIBLE, vis(a, R.id.alert_btn_ok));
		a.findViewById(R.id.alert_btn_cancel).performClick();
		assertTrue(a.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
		CustomAlert.showPopup(b, "Wait", "", 6, false, false);
		assertEquals(GONE, vis(build(CustomAlert.class, waitForPopup("Wait")), R.id.alert_buttons));
	}

	@Test
	public void pickersOpenOnTheDefaultAndReturnThePick() {
		var b = launch();
		// Calendar months start at zero, so 5 is June. Select returns the default's day at
		// midnight, without its 10:30 time.
		var min = new GregorianCalendar(2030, 5, 1).getTime();
		DatePickerPopupView.showPopup(b, new GregorianCalendar(2030, 5, 15, 10, 30).getTime(), min, 1);
		var d = open(DatePickerPopupView.class);
		assertEquals(min.getTime(), ((DatePicker) d.findViewById(R.id.datePicker)).getMinDate());
		d.findViewById(R.id.popup_btn_select).performClick();
		Date day = (Date) shadowOf(d).getResultIntent().getSerializableExtra("selectedDate");
		assertEquals(new GregorianCalendar(2030, 5, 15).getTime(), day);
		// With no default the picker opens on today; comparing %tF strings checks only the date.
		DatePickerPopupView.showPopup(b, null, null, 2);
		DatePicker p = open(DatePickerPopupView.class).findViewById(R.id.datePicker);
		assertEquals(String.format("%tF", new Date()), String.format("%tF", new GregorianCalendar(p.getYear(), p.getMonth(), p.getDayOfMonth())));

		var v = build(PickListPopupView.class, new Intent(b, PickListPopupView.class).putExtra("defaultSelection", "Canada"));
		assertEquals("Canada", ((Spinner) v.findViewById(R.id.spinner)).getSelectedItem());
		v.findViewById(R.id.popup_btn_select).performClick();
		assertEquals("Canada", shadowOf(v).getResultIntent().getStringExtra("selectedItem"));
		String[] ran = new String[1];
		// The dialog form checks the default, index 1. Clicking index 2 runs the callback with
		// that item once the looper runs, and closes the dialog.
		PickListPopupView.showPickListPopup(b, new ArrayList<>(Arrays.asList("Canada", "France", "Japan")), "France",
				new PickListPopupView.Callback() { public void run() { ran[0] = result; } });
		var dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		slide();
		assertEquals("Japan", ran[0]);
		assertFalse(dialog.isShowing());
	}

	/** A MenuView from activate's intent on this carrier, GPS on or off. */
	private static MenuView menu(MenuView m, String operator, boolean gps) {
		// The operator and GPS state are set on the shadow services before setup, so the rebuilt
		// activity reads them while starting.
		var c = Robolectric.buildActivity(MenuView.class, m.getIntent());
		shadowOf((TelephonyManager) c.get().getSystemService(TELEPHONY_SERVICE)).setNetworkOperatorName(operator);
		shadowOf((LocationManager) c.get().getSystemService(LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		c.setup();
		slide();
		return c.get();
	}

	private static <T extends Activity> T build(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static <T extends Activity> T open(Class<T> c) {
		return build(c, waitForStarted(c));
	}

	private static void slidIn(Activity m, int widths) {
		slide();
		// The delta 0 demands an exact offset of 0 or minus one display width.
		assertEquals(-widths * Toolbox.displayWidth(), m.findViewById(R.id.subviewarea).getTranslationX(), 0);
	}

	private static int vis(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		slide();
	}

	private static void slide() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private static String started(String action) {
		// Skips intents with other actions and fails if none matches.
		for (Intent i; (i = nextStarted()) != null; ) if (action.equals(i.getAction())) return i.getDataString();
		throw new AssertionError(action);
	}

	/** x0 == x1 taps. */
	private static void fling(View v, float x0, float x1) {
		// All events share one down time, each 10 ms after the last, with x moving a quarter of
		// the way per step at a fixed y of 100. For example, 400 to 100 sends x values 400, 325,
		// 250, 175 and 100.
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k <= 4; k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, action, x0 + (x1 - x0) * k / 4, 100, 0));
		}
		slide();
	}
}
