/*
 * Stand-in for the Android support library's ContextCompat, which no registry here serves.
 * It holds only the member the app calls, handing on to the platform's own Context method.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		// Calls the API 23 method. The library also works below that level through
		// checkPermission.
		return context.checkSelfPermission(permission);
	}
}
