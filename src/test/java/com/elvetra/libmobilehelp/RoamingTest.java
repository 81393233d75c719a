/*
 * Tests the roaming service under Robolectric. Each test activates a number and creates the
 * service, then feeds it network states through the shadow telephony manager and GPS fixes through
 * the shadow location manager, idling the main looper after each so that posted callbacks run.
 * Assertions read the two status views, the popups started, and the server log written after a
 * mark. Each roaming report in that log carries the number, a 1 or 0 roaming flag, and the
 * coordinates of a fix.
 */
package com.elvetra.libmobilehelp;

import static com.elvetra.libmobilehelp.AppTestSupport.activate;
import static com.elvetra.libmobilehelp.AppTestSupport.app;
import static com.elvetra.libmobilehelp.AppTestSupport.nextStarted;
import static com.elvetra.libmobilehelp.AppTestSupport.serverLog;
import static com.elvetra.libmobilehelp.AppTestSupport.serverLogMark;
import static com.elvetra.libmobilehelp.AppTestSupport.waitFor;
import static com.elvetra.libmobilehelp.AppTestSupport.waitForPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.widget.TextView;

import com.elvetra.libmobilehelp.tools.RoamingListener;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** tools.RoamingListener as MenuView starts it, driven through the phone's and GPS's shadows. */
@RunWith(RobolectricTestRunner.class)
public class RoamingTest {

	/**
	 * Prefix shared by every report line; the tests count reports by splitting the log on it,
	 * where n occurrences give n+1 pieces.
	 */
	static final String REPORT = "roaming report: number=4165550101 is_roaming=";

	@Test
	public void roamingStartAndStopUpdateTheViewsAlertOnceAndAreReported() {
		MenuView menu = startService();
		assertEquals("Unknown", RoamingListener.getRoamingStatusText());
		int mark = serverLogMark();
		fix(43.6532, -79.3832);
		phone(true);
		assertStatus(menu, "Roaming");
		assertEquals("Your phone is now roaming.", waitForPopup("").getStringExtra("subtitle"));
		report(mark, "1 latitude=43.653200 longitude=-79.383200");
		// Repeating the roaming state must add neither a popup nor a report, which the null from
		// nextStarted and the final count of two check.
		phone(true);
		phone(false);
		assertStatus(menu, "Not Roaming");
		assertNull(nextStarted());
		report(mark, "0 latitude=43.653200 longitude=-79.383200");
		// Exactly two reports: one for entering roaming and one for leaving it.
		assertEquals(2, serverLog(mark).split(REPORT, -1).length - 1);
	}

	@Test
	public void aChangeBeforeAnyFixIsReportedOnceWithTheFirstFix() {
		startService();
		// This test checks a report sent only once a fix arrives; its coordinates are still
		// printed with six decimals and a point, e.g. 45.501700.
		Locale.setDefault(Locale.GERMANY); // a comma is its decimal mark; the report keeps a point
		int mark = serverLogMark();
		phone(true);
		fix(45.5017, -73.5673);
		report(mark, "1 latitude=45.501700 longitude=-73.567300");
		// Moves the looper clock 61 seconds ahead before the second fix, so any delayed tasks
		// pending on it run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		fix(49.2827, -123.1207);
		phone(false);
		// The leaving report carries the later fix, not the one sent with the first report.
		report(mark, "0 latitude=49.282700 longitude=-123.120700");
		assertEquals(2, serverLog(mark).split(REPORT, -1).length - 1);
	}

	/** Activates Alice and creates the service MenuView starts, with what the start opened passed over. */
	private static MenuView startService() {
		MenuView menu = activate("4165550101");
		Robolectric.buildService(RoamingListener.class).create();
		while (nextStarted() != null) { }
		return menu;
	}

	private static void phone(boolean roaming) {
		ServiceState state = new ServiceState();
		state.setRoaming(roaming);
		shadowOf(app().getSystemService(android.telephony.TelephonyManager.class)).setServiceState(state);
		// Runs the listener callbacks the shadow posted to the main looper before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Stamps the fix with both the wall clock and the elapsed-realtime clock, so its age reads
		// as recent on either.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void report(int mark, String rest) {
		// The condition needs the prefix immediately followed by this exact flag and coordinate
		// text, in log written after the mark.
		waitFor("a report with is_roaming=" + rest, () -> serverLog(mark).contains(REPORT + rest));
	}

	private static void assertStatus(MenuView menu, String status) {
		// The menu's own status label and the main view's label must both show the same text.
		assertEquals(status, ((TextView) menu.findViewById(R.id.menu_status)).getText().toString());
		assertEquals(status, ((TextView) menu.findViewById(R.id.main_status)).getText().toString());
	}
}
