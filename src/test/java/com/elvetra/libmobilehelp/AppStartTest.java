package com.elvetra.libmobilehelp;

import static com.elvetra.libmobilehelp.AppTestSupport.app;
import static com.elvetra.libmobilehelp.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, as the home screen does it: the launcher activity of the
 * manifest, launched as it is, the location permission granted as a user would, and the activity
 * that opens next printed. README: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherOpensTheExplainerScreensOnAFreshInstall() throws Exception {
		// Resolved from the manifest rather than named, so the test follows whichever activity is
		// declared MAIN/LAUNCHER.
		ResolveInfo launcher = AppTestSupport.launcher();
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity started = Robolectric.buildActivity(activityClass, intent).setup().get();
		System.out.println("Launched: " + started.getClass().getName());

		// The launch itself must have asked; the same array is granted and answered, so the grant
		// and the callback match the request.
		String[] asked = shadowOf(started).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
		// Granted in the shadow before the callback, so a later permission check agrees with the
		// result passed in.
		shadowOf(app()).grantPermissions(asked);
		started.onRequestPermissionsResult(BaseActivity.REQUEST_CODE_ACCESS_FINE_LOCATION, asked,
				new int[] { PackageManager.PERMISSION_GRANTED });

		// Read straight from the queue, so the first activity started after the launch must be the
		// explainers.
		Intent next = nextStarted();
		System.out.println("Opened: " + next.getComponent().getClassName());
		assertEquals(ExplainerScreens.class.getName(), next.getComponent().getClassName());
	}
}
