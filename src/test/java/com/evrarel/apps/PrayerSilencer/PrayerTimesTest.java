/*
 * Pins getPrayerTimes to known results for fixed places and dates: calculation method and Asr
 * school, a half-hour zone, per-prayer adjustments, and the fixed Dhur, Jumah and Isha times. Each
 * case sets the default time zone and the location and method preferences, then asks for one day
 * of 2026.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The rules getPrayerTimes rests on, against times computed by an independent library. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {
	/**
	 * month is 1-based here and is converted to Calendar's 0-based month; forSilencing is passed
	 * through to getPrayerTimes unchanged.
	 */
	private static PrayerTime[] times(String zone, String lat, String lng, String method, String asr,
			int day, int month, boolean forSilencing) {
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		SharedPreferences prefs = TestSupport.prefs();
		prefs.edit().putString("Latitude", lat).putString("Longitude", lng)
				.putString("standardCalculationMethod", method).putString("asrCalculationMethod", asr).commit();
		return TestSupport.app().getPrayerTimes(prefs, new GregorianCalendar(2026, month - 1, day), forSilencing);
	}

	/**
	 * expected holds six 24-hour HH:MM values in list order; each is compared as minutes of the
	 * day with 2 minutes' tolerance, so "05:20" is 320 and accepts 318 to 322.
	 */
	private static void assertTimes(String expected, PrayerTime[] times) {
		String[] hhmm = expected.split(" ");
		for (int i = 0; i < 6; i++) {
			String[] e = hhmm[i].split(":");
			int minutes = times[i].Time.hour * 60 + times[i].Time.minute;
			assertEquals(times[i].Name + " expected " + hhmm[i], Integer.parseInt(e[0]) * 60 + Integer.parseInt(e[1]), minutes, 2);
		}
	}

	@Test
	public void methodAndAsrSchoolFollowTheSettings() {
		// Only the Asr school differs between these two lines, and only Asr moves: 17:02 with "2"
		// and 16:06 with "1".
		assertTimes("05:20 06:36 12:41 17:02 18:43 19:59", times("Asia/Karachi", "24.8607", "67.0011", "1", "2", 20, 3, false));
		assertTimes("05:20 06:36 12:41 16:06 18:43 19:59", times("Asia/Karachi", "24.8607", "67.0011", "1", "1", 20, 3, false));
		// Etc zones invert the sign: Etc/GMT-2 is two hours ahead of UTC, and Etc/GMT+5 is five
		// hours behind.
		assertTimes("05:10 06:43 11:51 14:38 16:57 18:20", times("Etc/GMT-2", "30.0444", "31.2357", "5", "1", 14, 12, false));
		assertTimes("05:50 07:12 11:52 14:11 16:29 17:51", times("Etc/GMT+5", "40.7128", "-74.0060", "2", "1", 14, 12, false));
	}

	@Test
	public void halfHourZoneGivesLocalTimes() {
		assertTimes("03:50 05:24 12:24 15:55 19:22 20:50", times("Asia/Kolkata", "28.6139", "77.2090", "3", "1", 21, 6, false));
	}

	@Test
	public void adjustmentsMoveEachPrayerByTheirMinutes() {
		PrayerTime[] plain = times("Asia/Karachi", "24.8607", "67.0011", "1", "2", 20, 3, false);
		TestSupport.prefs().edit().putString("fajrAdjustment", "5").putString("dhurAdjustment", "-2")
				.putString("asrAdjustment", "10").putString("maghribAdjustment", "1").putString("ishaAdjustment", "15").commit();
		PrayerTime[] adjusted = times("Asia/Karachi", "24.8607", "67.0011", "1", "2", 20, 3, false);
		// Sunrise is 0 because no adjustment is written for it; the differences are in
		// milliseconds, 60000 per minute.
		int[] minutes = {5, 0, -2, 10, 1, 15};
		for (int i = 0; i < 6; i++) {
			assertEquals(plain[i].Name, minutes[i] * 60000L, adjusted[i].Time.toMillis(false) - plain[i].Time.toMillis(false));
		}
	}

	@Test
	public void fixedTimesApplyOnlyForSilencing() {
		TestSupport.prefs().edit().putBoolean("isJumahFixed", true).putString("jumahFixedTime", "13:25")
				.putBoolean("jumahSilenceEnabled", true).putString("jumahSilenceDuration", "45")
				.putBoolean("isDhurFixed", true).putString("dhurFixedTime", "13:30")
				.putBoolean("isIshaFixed", true).putString("ishaFixedTime", "20:45").commit();
		// 2026-03-20 is a Friday: Jumah's fixed time and its own silence settings.
		PrayerTime[] friday = times("Asia/Karachi", "24.8607", "67.0011", "1", "2", 20, 3, true);
		assertTimes("05:20 06:36 13:25 17:02 18:43 20:45", friday);
		// On the Friday, index 2 holds Jumah: its fixed 13:25 replaces Dhur's 12:41, and its own
		// silence settings are the ones applied.
		assertTrue(friday[2].IsSilenced);
		assertEquals(45, friday[2].SilenceDuration);
		// Thursday: the fixed Dhur time, with Dhur's silence settings.
		PrayerTime[] thursday = times("Asia/Karachi", "24.8607", "67.0011", "1", "2", 19, 3, true);
		assertEquals("13:30", thursday[2].Time.format("%H:%M"));
		// Only jumahSilenceEnabled was written, so Thursday's Dhur at its fixed time stays
		// unsilenced.
		assertFalse(thursday[2].IsSilenced);
		// Shown on screen: the calculated times.
		assertTimes("05:20 06:36 12:41 17:02 18:43 19:59", times("Asia/Karachi", "24.8607", "67.0011", "1", "2", 20, 3, false));
	}
}
