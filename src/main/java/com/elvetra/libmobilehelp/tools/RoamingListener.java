/*
 * Runs as a started service that listens for phone service-state changes and GPS fixes. Each real
 * change of roaming state updates the static status text, notifies the single registered listener
 * and marks a report as waiting. The report goes to the server through RoamingStatus once a
 * location fix exists, either at once or on the next fix. Screens read the status through the
 * static members without binding.
 */
package com.elvetra.libmobilehelp.tools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvetra.libmobilehelp.dataobjects.RoamingStatus;

/**
 * Watches the phone's roaming state while it runs: each change updates the status text, tells
 * the registered listener, and is reported to the server with the last location fix.
 */
public class RoamingListener extends Service {

	public interface RoamingStatusListener {
		void roamingStatusChanged(String newStatus, String alertMsg);
	}

	static final String STATUS_UNKNOWN = "Unknown";
	static final String STATUS_ROAMING = "Roaming";
	static final String STATUS_NOT_ROAMING = "Not Roaming";
	static final String ALERT_ROAMING = "Your phone is now roaming.";

	private static String roamingStatusText = STATUS_UNKNOWN;
	/**
	 * Only one listener is held; registering another replaces it.
	 */
	private static RoamingStatusListener statusListener;

	private TelephonyManager telephonyManager;
	private LocationManager locationManager;

	/** Null until the phone's service state is known. */
	private Boolean roaming;
	private Location lastLocation;
	/** A change waits here for the first location fix. */
	private boolean reportWaiting;

	public static String getRoamingStatusText() {
		return roamingStatusText;
	}

	public static void listenForStatusChanges(RoamingStatusListener listener) {
		statusListener = listener;
	}

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			roamingChanged(serviceState.getRoaming());
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			sendReport();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Each new service instance shows Unknown until the first service state arrives.
		roamingStatusText = STATUS_UNKNOWN;

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// At most one fix per minute and per 100 m moved; without location permission no fix
			// arrives, so reports stay waiting.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
		} catch (SecurityException e) {
			Log.w("MobileHelp", "Location updates were refused: " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	void roamingChanged(boolean nowRoaming) {
		// The first state always passes because roaming starts null; repeats are dropped, so the
		// states false, false, true yield two changes.
		if (roaming != null && roaming == nowRoaming) return;
		roaming = nowRoaming;
		roamingStatusText = nowRoaming ? STATUS_ROAMING : STATUS_NOT_ROAMING;
		if (statusListener != null) statusListener.roamingStatusChanged(roamingStatusText, nowRoaming ? ALERT_ROAMING : null);
		reportWaiting = true;
		sendReport();
	}

	private void sendReport() {
		// The flag is cleared before sending, so one change sends one report; several changes
		// before the first fix send a single report with the latest state.
		if (!reportWaiting || lastLocation == null) return;
		reportWaiting = false;
		RoamingStatus.sendRoamingStatusToServer(lastLocation, roaming, getApplicationContext(), new RoamingStatus.Callback() {
			public void run() {
				// Only a failure is logged; success needs no action.
				if (error != null) Log.w("MobileHelp", "Roaming status report failed: " + error);
			}
		});
	}
}
