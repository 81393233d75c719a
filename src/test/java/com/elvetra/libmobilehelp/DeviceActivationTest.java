/*
 * Walks BaseActivity's start-up flow through the popups it starts, answering each one by hand with
 * receiveResult because Robolectric only records the intents. signInPopup keeps the launched
 * activity in base, so signIn and later results go to the activity that asked. The server's seeded
 * numbers decide the path: an unknown number is refused, and a known one gets an activation link
 * in the outbox. The link's query is then validated as the key, which opens MenuView.
 */
package com.elvetra.libmobilehelp;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.elvetra.libmobilehelp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.elvetra.libmobilehelp.tools.DeviceRegistrationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BaseActivity's start-up flow against the server stand-in: sign-in, registration, activation link, validation. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivationTest {

	private BaseActivity base;

	/** A fresh install's launch, led past the explainer screens and the location note to the sign-in popup. */
	private Intent signInPopup() {
		base = launch();
		// Results must come in the order the activity asks: explainers, then the location note.
		// Only then is sign-in started.
		shadowOf(base).receiveResult(waitForStarted(ExplainerScreens.class), RESULT_OK, null);
		shadowOf(base).receiveResult(waitForPopup("Location Services"), RESULT_OK, null);
		return waitForPopup("Sign in to Data Guard");
	}

	private void signIn(Intent popup, String typed) {
		shadowOf(base).receiveResult(popup, RESULT_OK, new Intent().putExtra("input", typed));
	}

	private static Intent viewLink(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}

	@Test
	public void freshInstallLeadsToSignInPrefilledWithThePhonesNumber() {
		shadowOf(app().getSystemService(TelephonyManager.class)).setLine1Number("+14165550101");
		// The plus sign and leading country code of the line number are dropped from the prefill.
		assertEquals("4165550101", signInPopup().getStringExtra("inputdefault"));
	}

	@Test
	public void signInAsksAgainAfterAShortNumberOrNoConnectionAndCancelGoesBackToTheExplainers() {
		// The formatted input has only nine digits, so it is too short; answering the Oops popup
		// brings sign-in back.
		signIn(signInPopup(), "(416) 555-010");
		Intent oops = waitForPopup("Oops");
		assertEquals("Please enter\na valid phone number.", oops.getStringExtra("subtitle"));
		shadowOf(base).receiveResult(oops, RESULT_OK, new Intent());
		Intent popup = waitForPopup("Sign in to Data Guard");

		// With no network, a valid number gets the warning popup, and dismissing it asks again.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		signIn(popup, "4165550102");
		shadowOf(base).receiveResult(waitForPopup(app().getString(R.string.warning_title)), RESULT_OK, new Intent());
		popup = waitForPopup("Sign in to Data Guard");

		// Cancelling sign-in goes back to the explainer screens.
		shadowOf(base).receiveResult(popup, RESULT_CANCELED, null);
		waitForStarted(ExplainerScreens.class);
	}

	@Test
	public void registrationReportsTheServersRefusalThenStoresTheCompanyAndSendsTheLink() {
		signIn(signInPopup(), "9995550000");
		Intent failed = waitForPopup("Registration Failed");
		assertEquals("This phone number is not registered with any company.", failed.getStringExtra("subtitle"));
		shadowOf(base).receiveResult(failed, RESULT_OK, new Intent());

		// A formatted number is accepted and stored as digits only. The company details from the
		// reply are saved, with IT support also readable in tel: form.
		signIn(waitForPopup("Sign in to Data Guard"), "(416) 555-0102");
		assertEquals("An activation link has been sent to bob@northwind.example.",
				waitForPopup("Success").getStringExtra("subtitle"));
		assertEquals("1", DeviceRegistrationInfo.getCompanyID());
		assertEquals("4165550102", DeviceRegistrationInfo.getPhoneNumber());
		assertEquals("tel:8005550111", DeviceRegistrationInfo.getITSupportCallString());
		assertEquals("8005550100", DeviceRegistrationInfo.getHelpdeskPhone());
		assertEquals("support@northwind.example", DeviceRegistrationInfo.getEmailSupport());
		assertEquals(true, outbox("4165550102").startsWith("goautomobilehelp://activate?"));
	}

	@Test
	public void activationLinkNeedsARegistrationAndItsKeyIsValidatedByTheServer() {
		// A link opened before any registration is rejected and the key stays empty.
		launch(viewLink("goautomobilehelp://activate?0123"));
		assertEquals("Please request activation using the app before clicking the activation link.",
				waitForPopup("Oops").getStringExtra("subtitle"));
		assertEquals("", DeviceRegistrationInfo.getHmac_key());

		launch().registerDevice("4165550103");
		waitForPopup("Success");
		// The link's query is stored as the key before the server checks it, so a wrong key stays
		// stored even though validation fails.
		launch(viewLink("goautomobilehelp://activate?0000"));
		assertEquals("0000", DeviceRegistrationInfo.getHmac_key());
		assertEquals("The request's signature is not valid for this device.",
				waitForPopup("Validation Failed").getStringExtra("subtitle"));

		String link = outbox("4165550103");
		launch(viewLink(link));
		assertEquals(Uri.parse(link).getQuery(), DeviceRegistrationInfo.getHmac_key());
		waitForStarted(MenuView.class);
	}

	@Test
	public void validationStoresTheAccountAndALaterLaunchValidatesStraightAway() {
		activate("4165550101");
		assertEquals("Alice Martin", DeviceRegistrationInfo.getUserName());
		assertEquals("alice@northwind.example",
				app().getSharedPreferences("DeviceRegistrationInfo", 0).getString("userEmail", null));
		assertEquals(1536000L, DeviceRegistrationInfo.getDataUsed());
		assertEquals(12, DeviceRegistrationInfo.getDaysLeft());

		// Support details and data use are cleared and the queue emptied. This shows that a later
		// plain launch goes straight to MenuView and fetches them all again.
		DeviceRegistrationInfo.setHelpdeskPhone("");
		DeviceRegistrationInfo.setItSupportPhone("");
		DeviceRegistrationInfo.setEmailSupport("");
		DeviceRegistrationInfo.setDataUsed(0);
		while (nextStarted() != null) { }
		launch();
		waitFor("an activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(MenuView.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("8005550100", DeviceRegistrationInfo.getHelpdeskPhone());
		assertEquals("8005550111", DeviceRegistrationInfo.getItSupportPhone());
		assertEquals("support@northwind.example", DeviceRegistrationInfo.getEmailSupport());
		assertEquals(1536000L, DeviceRegistrationInfo.getDataUsed());
	}
}
