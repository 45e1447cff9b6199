/*
 * Drives the Preferences screen: its keys, which changes mark the prayer times stale, and the
 * location lookup from a fix through to the saved name, coordinates and elevation. Lookups finish
 * asynchronously, so tests poll the preferences with awaitSaved; the wait for a missing fix is run
 * on the main looper's clock by idling it for ten seconds.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final SilencerApplication app = TestSupport.app();

	/**
	 * setup runs the whole create-start-resume lifecycle, so the screen reacts to preference
	 * writes before a test makes any.
	 */
	private static Preferences open() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private List<Intent> timesInvalid() {
		// Only TIMES_INVALID broadcasts count, whatever else the app sent.
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> app.TIMES_INVALID.equals(i.getAction())).collect(Collectors.toList());
	}

	@Test
	public void settingsScreenHoldsEveryKeyTheAppReads() {
		Preferences act = open();
		assertTrue(act.findPreference("geocodedLocation") instanceof LocationPreference);
		String[] keys = {"locationName", "Latitude", "Longitude", "Elevation", "standardCalculationMethod",
				"asrCalculationMethod", "serviceEnabled", "notificationsEnabled", "silenceType",
				"isDhurFixed", "dhurFixedTime", "isJumahFixed", "jumahFixedTime", "isIshaFixed", "ishaFixedTime"};
		for (String key : keys) {
			assertNotNull(key, act.findPreference(key));
		}
		// Sunrise has no adjustment key, and Jumah has silence keys but no adjustment key.
		for (String prayer : new String[] {"fajr", "dhur", "asr", "maghrib", "isha"}) {
			assertNotNull(prayer, act.findPreference(prayer + "Adjustment"));
		}
		for (String prayer : new String[] {"fajr", "dhur", "jumah", "asr", "maghrib", "isha"}) {
			for (String part : new String[] {"SilenceEnabled", "SilenceStart", "SilenceDuration"}) {
				assertNotNull(prayer + part, act.findPreference(prayer + part));
			}
		}
	}

	@Test
	public void onlyCalculationKeysMarkTheTimesStale() {
		open();
		// silenceType changes how a prayer is silenced, not when it falls, so neither the flag nor
		// a broadcast follows.
		TestSupport.prefs().edit().putString("silenceType", "1").commit();
		assertFalse(app.preferenceChanged);
		assertTrue(timesInvalid().isEmpty());

		for (String key : new String[] {"standardCalculationMethod", "asrCalculationMethod", "ishaAdjustment", "Latitude"}) {
			// Reset before each write, so each key is shown to set the flag on its own.
			app.preferenceChanged = false;
			TestSupport.prefs().edit().putString(key, "3").commit();
			assertTrue(key, app.preferenceChanged);
		}
		// One broadcast per key, four in all, and the first one asks for today's recalculation.
		assertEquals(4, timesInvalid().size());
		assertEquals(app.CALCULATION_TODAY, timesInvalid().get(0).getIntExtra(app.CALCULATION_DAY, -1));

		TestSupport.prefs().edit().putString("geocodedLocation", "Lahore").commit();
		assertEquals("Location updated to Lahore", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the location setting with the network provider on and a fix at the given place. */
	private static LocationPreference findAt(Preferences act, double lat, double lng) {
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LocationPreference pref = (LocationPreference) act.findPreference("geocodedLocation");
		pref.onClick();
		// The fix is delivered after onClick, so the lookup is already waiting for it.
		shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, lat, lng, System.currentTimeMillis()));
		return pref;
	}

	private static Location fix(String provider, double lat, double lng, long time) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(time);
		return fix;
	}

	private static void awaitSaved(String name) throws InterruptedException {
		// Up to 200 waits of 50 ms, about ten seconds, idling the main looper each time so that
		// results posted to it run; on timeout it returns quietly and the asserts that follow
		// fail.
		for (int i = 0; i < 200 && !name.equals(TestSupport.prefs().getString("locationName", "")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void locationLookupSavesEachPlaceThroughGeoNames() throws InterruptedException {
		Preferences act = open();
		LocationPreference pref = findAt(act, 24.9, 67.1);
		awaitSaved("Karachi");
		assertEquals("24.9", TestSupport.prefs().getString("Latitude", ""));
		assertEquals("67.1", TestSupport.prefs().getString("Longitude", ""));
		// Coordinates are saved as the fix gave them, and the elevation comes from the lookup.
		assertEquals("8.0", TestSupport.prefs().getString("Elevation", ""));
		assertEquals("Location updated to Karachi", ShadowToast.getTextOfLatestToast());
		TextView shown = pref.getView(null, act.getListView()).findViewById(R.id.locationPreferenceWidget);
		assertEquals("Karachi", shown.getText().toString());

		// A second lookup overwrites the first place's name, coordinates and elevation.
		findAt(act, 51.5, -0.12);
		awaitSaved("London");
		assertEquals("51.5", TestSupport.prefs().getString("Latitude", ""));
		assertEquals("11.0", TestSupport.prefs().getString("Elevation", ""));
	}

	@Test
	public void turningTheScreenDuringTheLookupStillSavesThePlace() throws InterruptedException {
		ActivityController<Preferences> screen = Robolectric.buildActivity(Preferences.class).setup();
		// The first window's token, kept before recreate so that window can be closed afterwards.
		IBinder turned = screen.get().getWindow().getAttributes().token;
		findAt(screen.get(), 24.9, 67.1);
		// The screen is rebuilt while the lookup is still running; awaitSaved then shows that its
		// result still reaches the preferences.
		screen.recreate();
		// Android removes the old screen's windows as it destroys it; Robolectric's recreate doesn't.
		WindowManagerGlobal.getInstance().closeAll(turned, "Preferences", "Activity");
		awaitSaved("Karachi");
		assertEquals("24.9", TestSupport.prefs().getString("Latitude", ""));
	}

	@Test
	public void withoutAFixTheNewestLastKnownOneIsUsedAfterTenSeconds() throws InterruptedException {
		Preferences act = open();
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The network fix has time 2000 against the GPS fix's 1000, so the newer one, in Cairo,
		// must win.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.5, -0.12, 1000));
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.05, 31.24, 2000));
		((LocationPreference) act.findPreference("geocodedLocation")).onClick();
		// Ten seconds of looper time end the wait for a fresh fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		awaitSaved("Cairo");
		assertEquals("30.05", TestSupport.prefs().getString("Latitude", ""));
	}

	@Test
	public void lookupWithoutProviderFixOrConnectionSavesNothing() {
		Preferences act = open();
		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		((LocationPreference) act.findPreference("geocodedLocation")).onClick();
		// With both providers off, the message is shown at once, without waiting.
		assertEquals(act.getString(R.string.noLocationProvider), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		((LocationPreference) act.findPreference("geocodedLocation")).onClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// With a provider on but no fix and no last-known location, the same message comes after
		// the ten seconds.
		assertEquals("no fix at all", act.getString(R.string.noLocationProvider), ShadowToast.getTextOfLatestToast());

		// With no active network, the fix arrives but the place cannot be looked up.
		shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		findAt(act, 24.9, 67.1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.noConnectionMessage), ShadowToast.getTextOfLatestToast());
		assertFalse(TestSupport.prefs().contains("locationName") && !TestSupport.prefs().getString("locationName", "").isEmpty());
		// "0" here is the read's own default, so this passes when no Latitude was stored.
		assertEquals("0", TestSupport.prefs().getString("Latitude", "0"));
	}
}
