/*
 * Checks what BillingView shows after it fetches the last invoice from the server at the app's
 * api_url, reached through the Billing item of an activated MenuView. Each test activates a seeded
 * number, empties the queue of started intents, then clicks Billing and advances the main looper
 * so the sub-view can slide in. The seeded numbers differ in whether the server holds an invoice.
 * The offline test clears the active network before the click and expects the no-connection
 * warning.
 */
package com.elvetra.libmobilehelp;

import static com.elvetra.libmobilehelp.AppTestSupport.activate;
import static com.elvetra.libmobilehelp.AppTestSupport.app;
import static com.elvetra.libmobilehelp.AppTestSupport.nextStarted;
import static com.elvetra.libmobilehelp.AppTestSupport.text;
import static com.elvetra.libmobilehelp.AppTestSupport.waitFor;
import static com.elvetra.libmobilehelp.AppTestSupport.waitForPopup;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Billing chosen in the menu: BillingView fetches the last invoice from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Test
	public void anInvoiceIsShownAndViewDetailsOpensItsUrl() {
		MenuView menu = openBilling(activated("4165550101"));
		// The invoice arrives from a worker thread, so the test polls until the data block is
		// visible. waitFor idles the main looper between polls so that posted UI updates run.
		waitFor("the invoice", () -> menu.findViewById(R.id.billing_data_view).getVisibility() == View.VISIBLE);
		assertEquals("2026-11-30", text(menu, R.id.billing_date));
		assertEquals("$84.20", text(menu, R.id.billing_amount));
		assertEquals("90min", text(menu, R.id.billing_voice_amount));
		assertEquals("2,000MB", text(menu, R.id.billing_data_amount));
		assertEquals("37", text(menu, R.id.billing_text_amount));
		menu.findViewById(R.id.billing_btn_viewdetails).performClick();
		// This is the View Details intent only because activated() emptied the queue of everything
		// started before it.
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://billing.northwind.example/invoices/1001", view.getDataString());
	}

	@Test
	public void noInvoiceShowsTheServersErrorAndTheNoInvoiceBlock() {
		MenuView menu = openBilling(activated("4165550102"));
		// Two popups come in order: the server's error text when the fetch fails, then a local No
		// Invoice popup when View Details is clicked with nothing loaded.
		assertEquals("No invoice is available for this device.",
				waitForPopup("Invoice Fetch Failed").getStringExtra("subtitle"));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.no_invoice_message).getVisibility());
		menu.findViewById(R.id.billing_btn_viewdetails).performClick();
		assertEquals("Last invoice is not available.", waitForPopup("No Invoice").getStringExtra("subtitle"));
	}

	@Test
	public void noConnectionShowsTheWarning() {
		MenuView menu = activated("4165550101");
		// The network is cleared only after activation, which itself talks to the server.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openBilling(menu);
		assertEquals(app().getString(R.string.no_internet),
				waitForPopup(app().getString(R.string.warning_title)).getStringExtra("subtitle"));
	}

	/** The MenuView of an activated number, with what the start opened passed over. */
	private static MenuView activated(String number) {
		MenuView menu = activate(number);
		// Pops the MenuView intent and activation's popups so later nextStarted calls see only
		// billing's intents.
		while (nextStarted() != null) { }
		return menu;
	}

	/** Clicks the menu's Billing item and lets the subviews slide. */
	private static MenuView openBilling(MenuView menu) {
		menu.findViewById(R.id.btn_billing).performClick();
		// idleFor moves the looper clock forward by 500 ms so the slide's delayed frames run; a
		// plain idle() runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return menu;
	}
}
