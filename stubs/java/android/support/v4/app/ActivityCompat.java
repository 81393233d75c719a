/*
 * Stand-in for the Android support library's ActivityCompat, which no registry here serves.
 * It holds only the member the app calls, handing on to the platform's own Activity method.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// Always calls the API 23 method, unlike the library, which falls back on older releases.
		activity.requestPermissions(permissions, requestCode);
	}
}
