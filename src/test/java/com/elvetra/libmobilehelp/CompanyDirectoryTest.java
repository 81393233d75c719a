/*
 * Exercises the company directory: the sorted contact list with its search field and letter bar,
 * an incremental refresh from the server at the app's api_url, the details screen's actions, the
 * recents list that DeviceRegistrationInfo keeps, and the error popups. Robolectric only records
 * started intents, so each helper waits for the intent and builds the activity from it. Tests that
 * edit the server's data file restore the seeded copy in a finally block, because every later test
 * reads that file. List contents are read by asking the adapter for each row, so rows outside the
 * laid-out window still count.
 */
package com.elvetra.libmobilehelp;

import static com.elvetra.libmobilehelp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvetra.libmobilehelp.dataobjects.Contact;
import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;
import com.elvetra.libmobilehelp.tools.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanyDirectoryTest {

	@Test
	public void directoryLoadsSortedFiltersJumpsAndMergesAPartialUpdate() throws Exception {
		MenuView menu = activate("4165550101");
		CompanyDirectoryView dir = openDirectory(menu);
		assertEquals(List.of("Alice Martin", "Bob Chen", "Carla Diaz", "Dan Evans"), names(dir.getListView(), R.id.contact_name));

		TextView search = dir.findViewById(R.id.contactsearchfield);
		View letterbar = dir.findViewById(R.id.letterbar);
		// The search matches without regard to case: AR keeps the two names containing ar. The
		// letter bar is hidden while a query is present.
		search.setText("AR");
		assertEquals(List.of("Alice Martin", "Carla Diaz"), names(dir.getListView(), R.id.contact_name));
		assertEquals(View.INVISIBLE, letterbar.getVisibility());
		search.setText("");
		assertEquals(4, dir.getListView().getCount());
		assertEquals(View.VISIBLE, letterbar.getVisibility());

		// Clicking the bar's C child selects the first contact under that letter, index 2 of the
		// four sorted names.
		letterbar.findViewWithTag("C").performClick();
		idle();
		assertEquals(2, dir.getListView().getSelectedItemPosition());

		// Bob deleted and Dan renamed after the first fetch: only they come, merged by id.
		String soon = Toolbox.UTCDate(new Date(new Date().getTime() + 5000));
		// The mark lets the log check below see only requests made after this point.
		int mark = serverLogMark();
		try {
			writeServerData(serverData()
					.replace("\"2026-11-02T10:30:00Z\"", "\"" + soon + "\", \"_deleted\": true")
					.replace("\"2026-11-04T08:45:00Z\"", "\"" + soon + "\"").replace("Dan Evans", "aaron Evans"));
			CompanyDirectoryView again = openDirectory(menu);
			// The deleted entry is gone and the renamed one sorts first although its name is lower
			// case, so the sort ignores case.
			assertEquals(List.of("aaron Evans", "Alice Martin", "Carla Diaz"), names(again.getListView(), R.id.contact_name));
			again.findViewById(R.id.letterbar).findViewWithTag("C").performClick(); // past a lower-case name
			idle();
			assertEquals(2, again.getListView().getSelectedItemPosition());
			String log = serverLog(mark);
			// The log must show a since value on the request and a reply with only ids 2 and 4,
			// the first flagged deleted and the reply marked partial. This proves the list was
			// merged rather than reloaded.
			assertTrue(log, log.matches("(?s).*\"since\": .*-> \\{\"contacts\": \\[\\{\"id\": 2, [^\\]]*"
					+ "\"_deleted\": true\\}, \\{\"id\": 4, [^\\]]*\\], \"partial\": \"true\"\\}.*"));
		} finally {
			restoreServerData();
		}
	}

	@Test
	public void detailsTextCallMailAddAndGoBack() {
		CompanyDirectoryView dir = openDirectory(activate("4165550101"));
		// Position 1 is the second sorted contact, and the directory passes its own back-button
		// art in the intent.
		CompanyDirectoryDetailsView details = openDetails(dir, 1, R.drawable.backtoallcontactsbtn);
		View d = details.getWindow().getDecorView();
		assertEquals(List.of("Bob Chen", "(416) 555-0102", "bob@northwind.example"),
				List.of(text(d, R.id.txt_name), text(d, R.id.txt_mobile), text(d, R.id.txt_email)));

		details.findViewById(R.id.btn_textmsg).performClick();
		assertStarted(Intent.ACTION_SENDTO, "smsto:4165550102");
		details.findViewById(R.id.btn_phone).performClick();
		assertStarted(Intent.ACTION_DIAL, "tel:4165550102");
		// Texting and then dialing the same contact leaves one recents entry.
		assertEquals(List.of("Bob Chen"), recentNames());
		details.findViewById(R.id.layout_email).performClick();
		assertStarted(Intent.ACTION_SENDTO, "mailto:bob@northwind.example");

		details.findViewById(R.id.btn_add_contact).performClick();
		String[] asked = shadowOf(details).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.WRITE_CONTACTS }, asked);
		int code = CompanyDirectoryDetailsView.REQUEST_CODE_WRITE_CONTACTS;
		// The test delivers the permission result directly, as the system dialog would. A grant
		// writes the contact as a batch of four content provider operations.
		details.onRequestPermissionsResult(code, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("Bob Chen was added\nto Contacts on this device.",
				waitForPopup("Contact Added").getStringExtra("subtitle"));
		assertEquals(4, shadowOf(details.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
		// A denial on the same request code gives an error popup instead.
		details.onRequestPermissionsResult(code, asked, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(waitForPopup("Oops").getStringExtra("subtitle").contains("permission was not granted"));

		View back = details.findViewById(R.id.btn_back);
		// The back button's background comes from the BackButtonImage extra.
		assertEquals(R.drawable.backtoallcontactsbtn, shadowOf(back.getBackground()).getCreatedFromResId());
		back.performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void recentsListNewestFirstAndEachRowActsOnItsOwnContact() {
		CompanyDirectoryView dir = openDirectory(activate("4165550101"));
		// The third contact is dialed first and the second is texted after it, so newest-first
		// order puts the second contact on top.
		openDetails(dir, 2, R.drawable.backtoallcontactsbtn).findViewById(R.id.btn_phone).performClick();
		assertStarted(Intent.ACTION_DIAL, "tel:4165550103");
		openDetails(dir, 1, R.drawable.backtoallcontactsbtn).findViewById(R.id.btn_textmsg).performClick();
		assertStarted(Intent.ACTION_SENDTO, "smsto:4165550102");

		dir.findViewById(R.id.btn_recents).performClick();
		CompanyDirectoryRecentsView recents = Robolectric.buildActivity(CompanyDirectoryRecentsView.class,
				waitForStarted(CompanyDirectoryRecentsView.class)).setup().get();
		ListView list = recents.getListView();
		var adapter = list.getAdapter();
		assertEquals(List.of("Bob Chen", "Carla Diaz"), names(list, R.id.txtName));
		// The row's age text is measured against SystemClock, which Robolectric keeps apart from
		// wall time. Syncing the two makes a call just made read as 0 minutes ago.
		SystemClock.setCurrentTimeMillis(new Date().getTime()); // the framework's clock, for "ago"
		View row0 = adapter.getView(0, null, list);
		assertEquals("(416) 555-0102", text(row0, R.id.txtPhone));
		assertEquals("0 minutes ago", text(row0, R.id.txtLastCalled));

		// A row recycled for position 1 must dial Carla, not the contact it was first built for.
		View row1 = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("(416) 555-0103", text(row1, R.id.txtPhone));
		row1.findViewById(R.id.layout_phone).performClick();
		assertStarted(Intent.ACTION_DIAL, "tel:4165550103");
		// Dialing from a recents row moves that contact to the top.
		assertEquals(List.of("Carla Diaz", "Bob Chen"), recentNames());

		row0.findViewById(R.id.layout_info).performClick();
		Intent info = waitForStarted(CompanyDirectoryDetailsView.class);
		// Opening details from recents sets the recents back art and passes the contact as a
		// string extra that the Contact constructor parses.
		assertEquals(R.drawable.backtorecentsbtn, info.getIntExtra("BackButtonImage", 0));
		assertEquals("Bob Chen", new Contact(info.getStringExtra("Contact")).username);
	}

	@Test
	public void recentsKeepTheCallTimeOfAContactWithoutADeviceAndSortOneNeverCalledLast() {
		// This test uses DeviceRegistrationInfo without activating, so it must be initialised with
		// a context first.
		DeviceRegistrationInfo.initWithContext(app());
		Contact noDevice = new Contact(); // as the list leaves one whose entry has no "make"
		noDevice.userid = 7;
		noDevice.username = "Gus Park";
		DeviceRegistrationInfo.addToRecents(noDevice);
		Contact stored = DeviceRegistrationInfo.getRecentsList().get(0);
		assertEquals(noDevice.lastCalled, stored.lastCalled);
		assertNull(stored.device);

		List<Contact> contacts = new ArrayList<>(List.of(stored, new Contact()));
		// The reverse of lastCalledComparator puts the newest first. A bare new Contact, whose
		// userid is -1, ends up last, after the contact that has a call time.
		contacts.sort(Collections.reverseOrder(new Contact.lastCalledComparator()));
		assertEquals(-1, contacts.get(1).userid);
	}

	@Test
	public void noConnectionWarnsAndAServerErrorIsShown() throws Exception {
		MenuView menu = activate("4165550101");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be put back after the offline case.
		var network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		startDirectory(menu);
		waitForPopup(app().getString(R.string.warning_title));
		shadowOf(cm).setActiveNetworkInfo(network);

		try {
			// Swapping the seeded number in the data file unregisters it on the server while the
			// app still holds its activation.
			writeServerData(serverData().replace("\"4165550101\"", "\"4165550199\""));
			startDirectory(menu);
			assertEquals("This phone number is no longer registered with any company.",
					waitForPopup("Cannot load contacts:").getStringExtra("subtitle"));
		} finally {
			restoreServerData();
		}
	}

	/** Opens the directory from MainView's button and waits for its contacts. */
	private static CompanyDirectoryView openDirectory(MenuView menu) {
		CompanyDirectoryView dir = startDirectory(menu);
		// The list adapter is set only once contacts arrive, so its presence marks the end of
		// loading.
		waitFor("contacts", () -> dir.getListAdapter() != null);
		return dir;
	}

	private static CompanyDirectoryView startDirectory(MenuView menu) {
		menu.findViewById(R.id.btn_companydirectory).performClick();
		return Robolectric.buildActivity(CompanyDirectoryView.class, waitForStarted(CompanyDirectoryView.class)).setup().get();
	}

	private static CompanyDirectoryDetailsView openDetails(CompanyDirectoryView dir, int position, int backArt) {
		dir.getListView().performItemClick(null, position, position);
		// The details intent carries the back-button art, which is checked before the activity is
		// built from it.
		Intent i = waitForStarted(CompanyDirectoryDetailsView.class);
		assertEquals(backArt, i.getIntExtra("BackButtonImage", 0));
		return Robolectric.buildActivity(CompanyDirectoryDetailsView.class, i).setup().get();
	}

	private static void assertStarted(String action, String uri) {
		// Idling first runs work posted by the click. Intents with other actions started on the
		// way are skipped and dropped from the queue.
		idle();
		for (Intent i; (i = nextStarted()) != null; ) {
			if (action.equals(i.getAction())) {
				assertEquals(uri, i.getDataString());
				return;
			}
		}
		fail("nothing started with " + action);
	}

	/** The names the list's rows show. */
	private static List<String> names(ListView list, int nameId) {
		// Each row is built fresh with a null convertView and its name field is read.
		return IntStream.range(0, list.getCount()).mapToObj(i -> text(list.getAdapter().getView(i, null, list), nameId)).toList();
	}

	private static List<String> recentNames() {
		return DeviceRegistrationInfo.getRecentsList().stream().map(c -> c.username).toList();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
