/*
 * Helpers shared by the Robolectric tests; noonHere changes the process-wide default time zone and
 * the saved location, and onlyAlarm asserts as well as returns.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.TimeZone;

/** Shared set-up: the app as the manifest makes it, its preferences and a place where it is about noon. */
class TestSupport {
	static SilencerApplication app() {
		return (SilencerApplication) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// The file name that PreferenceManager uses for a package's default preferences, so tests
		// and the app's settings screen share one file.
		return app().getSharedPreferences("com.evrarel.apps.PrayerSilencer_preferences", 0);
	}

	/**
	 * Sets the whole-hour zone in which it is now within half an hour of noon, and saves a location
	 * near that zone's meridian, so that today's prayers fall around now on every run.
	 */
	static void noonHere() {
		// Worked through: at 09:40 UTC, utcMinutes is 580 and (720 - 580) / 60 = 2.33 rounds to 2;
		// the zone is then Etc/GMT-2, which is UTC+2 because the Etc sign is inverted, so it is
		// 11:40 there, and the saved longitude is 30.5.
		long utcMinutes = (System.currentTimeMillis() / 60000) % 1440;
		int hours = (int) Math.round((720 - utcMinutes) / 60.0);
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours)));
		// Each hour of offset is 15 degrees of longitude.
		prefs().edit().putString("Latitude", "25").putString("Longitude", String.valueOf(hours * 15 + 0.5))
				.putString("locationName", "Noontown").commit();
	}

	/** The single pending alarm, which must carry the given request type and prayer. */
	static ScheduledAlarm onlyAlarm(int requestType, int prayer) {
		List<ScheduledAlarm> scheduled = shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
		// Fails unless exactly one alarm is pending.
		assertEquals(1, scheduled.size());
		Intent next = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(requestType, next.getIntExtra(app().PARM_REQUEST_TYPE, 0));
		assertEquals(prayer, next.getIntExtra(app().PARM_NEXT_PRAYER, -1));
		return scheduled.get(0);
	}

	/** Starts the main screen as the launcher does. */
	static ActivityController<SalaatTimes> launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(SalaatTimes.class, launcher).setup();
	}
}
