package com.elvetra.libmobilehelp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app's start as the home screen does it, activation against the
 * server stand-in that the build starts, waiting for its answers, its log and data file, and the
 * text that a screen shows.
 */
final class AppTestSupport {

	/**
	 * Relative to the working directory, so the tests must run from the project root, where the
	 * server writes its log and reads its data.
	 */
	static final Path SERVER_LOG = Paths.get("target/api_server.log");
	static final Path SERVER_DATA = Paths.get("target/api_data.json");

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, while worker threads talk to the stand-in. */
	static void waitFor(String what, Supplier<Boolean> condition) {
		// A 20 s deadline. It is checked only after the condition, so a condition that already
		// holds returns even past it.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs what worker threads posted to the main thread before the condition
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.get()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, or null. */
	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of this class, passing over the others it starts. */
	static Intent waitForStarted(final Class<? extends Activity> activity) {
		final Intent[] found = new Intent[1];
		waitFor(activity.getSimpleName(), new Supplier<Boolean>() {
			public Boolean get() {
				// Drains the started-activity queue: intents of other classes are consumed and
				// lost to later lookups.
				for (Intent i; (i = nextStarted()) != null; ) {
					if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
						found[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		// Never null here, since waitFor throws on timeout.
		return found[0];
	}

	/** Waits for the next CustomAlert and checks its title. */
	static Intent waitForPopup(String title) {
		Intent popup = waitForStarted(CustomAlert.class);
		assertEquals(title, popup.getStringExtra("title"));
		return popup;
	}

	/** The MAIN/LAUNCHER intent of the manifest, resolved as the home screen resolves it. */
	static ResolveInfo launcher() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		return app().getPackageManager().resolveActivity(main, 0);
	}

	/** Starts BaseActivity with the location permission already granted. */
	static BaseActivity launch(Intent intent) {
		// Granted before setup, so the activity's creation already finds the permission granted.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
	}

	static BaseActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Registers the number through BaseActivity, opens the activation link the stand-in sent,
	 * and returns the MenuView that validation opens.
	 */
	static MenuView activate(String number) {
		BaseActivity base = launch();
		base.registerDevice(number);
		waitForPopup("Success");
		// A second BaseActivity, opened as the link would open it. Validation on this one starts
		// MenuView.
		BaseActivity linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(outbox(number))));
		Intent menu = waitForStarted(MenuView.class);
		// The shadow only records the intent, so MenuView is built from it by hand. Idling lets
		// the work it posted run.
		MenuView menuView = Robolectric.buildActivity(MenuView.class, menu).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menuView;
	}

	/** The activation link the stand-in last sent to the number. */
	static String outbox(String number) {
		// The address comes from the app's own api_url resource, so the tests and the app reach
		// the same server.
		try (InputStream in = new URL(app().getString(R.string.api_url) + "/outbox?number=" + number).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** How long the stand-in's log is now, so a test can read only what comes after. */
	static int serverLogMark() {
		// Counted in decoded characters, matching the substring taken in serverLog.
		return serverLog(0).length();
	}

	static String serverLog(int mark) {
		try {
			// Rereads the whole file each time. A mark past its end throws, and this is reported
			// as an assertion failure.
			return new String(Files.readAllBytes(SERVER_LOG), StandardCharsets.UTF_8).substring(mark);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void writeServerData(String json) throws Exception {
		Files.write(SERVER_DATA, json.getBytes(StandardCharsets.UTF_8));
	}

	static String serverData() throws Exception {
		return new String(Files.readAllBytes(SERVER_DATA), StandardCharsets.UTF_8);
	}

	static void restoreServerData() throws Exception {
		// Puts the checked-in data back over the file. Callers do this in finally, so a failing
		// test leaves no edited data for the next one.
		Files.copy(Paths.get("stubs/api_data.json"), SERVER_DATA, StandardCopyOption.REPLACE_EXISTING);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
