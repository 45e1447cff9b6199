/*
 * Checks the alarm that a boot broadcast leaves behind, first with the service switched off and
 * then on; both boots must leave exactly one alarm, and it must ask for the first run.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** A boot starts a fresh process, so here nothing opens the settings before OnBootReceiver does. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
	private final SilencerApplication app = TestSupport.app();

	/** Boots and returns the single pending alarm, which must ask for the first run. */
	private ScheduledAlarm boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		return TestSupport.onlyAlarm(1, 0);
	}

	@Test
	public void bootSchedulesTheFirstRunOnlyWhenTheServiceIsEnabled() {
		app.getApplicationInfo().targetSdkVersion = 24; // as on platforms that refuse world-readable files
		// With serviceEnabled unset, the first run is scheduled as a wall-clock alarm.
		assertEquals(AlarmManager.RTC_WAKEUP, boot().getType());

		TestSupport.prefs().edit().putBoolean("serviceEnabled", true).commit();
		// The second boot's alarm replaces the first one, since onlyAlarm still finds only one.
		ScheduledAlarm first = boot();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.getType());
		// One minute after now on the elapsed clock; exact equality holds because the test clock
		// does not move between scheduling and this check.
		assertEquals(SystemClock.elapsedRealtime() + 60000, first.getTriggerAtMs());
	}
}
