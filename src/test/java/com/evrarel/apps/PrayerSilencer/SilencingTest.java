/*
 * Follows the alarm chain that drives silencing: each alarm's receiver takes the wake lock and
 * starts ProfileSwitchingService, whose work sets the ringer, posts a notice and schedules the
 * single next alarm. From the cases here, request type 1 asks for the next step to be worked out,
 * 3 starts a prayer's silence and 2 ends it; PARM_NEXT_PRAYER is the prayer's index in the day's
 * list.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.*;
import static com.evrarel.apps.PrayerSilencer.TestSupport.onlyAlarm;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SilencingTest {
	private final SilencerApplication app = TestSupport.app();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Preference key prefixes in the order of the day's PrayerTime array, so PRAYERS[i] names
	 * today()[i].
	 */
	private static final String[] PRAYERS = {"fajr", "sunrise", "dhur", "asr", "maghrib", "isha"};

	@Before
	public void setUp() {
		TestSupport.noonHere();
		TestSupport.prefs().edit().putBoolean("notificationsEnabled", true).commit();
	}

	private PrayerTime[] today() {
		return app.getPrayerTimes(TestSupport.prefs(), GregorianCalendar.getInstance(), true);
	}

	/** Silences the prayer for 30 minutes from the given minutes from now, and returns that start. */
	private long silenceFrom(int prayer, int minutesFromNow) {
		long time = today()[prayer].Time.toMillis(false);
		// The start offset, in minutes from the prayer's time, that puts the window minutesFromNow
		// from now; with the prayer 10 minutes ahead and minutesFromNow 5, (now - time) is -10
		// minutes and start is -5, five minutes before the prayer.
		int start = (int) Math.floorDiv(System.currentTimeMillis() - time, 60000L) + minutesFromNow;
		TestSupport.prefs().edit().putBoolean(PRAYERS[prayer] + "SilenceEnabled", true)
				.putString(PRAYERS[prayer] + "SilenceStart", String.valueOf(start))
				.putString(PRAYERS[prayer] + "SilenceDuration", "30").commit();
		// The exact start, which can fall up to a minute before now plus minutesFromNow because
		// floorDiv rounds down.
		return time + start * 60000L;
	}

	/** Fires the pending alarm and runs the service that the receiver starts. */
	private Intent fire() {
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ProfileSwitchingService.class.getName(), started.getComponent().getClassName());
		// The receiver must hold the wake lock while the service is pending, and the service must
		// release it when done.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		run(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return started;
	}

	private void run(Intent intent) {
		// Calls onHandleIntent directly, so the work runs on the test thread and its effects are
		// visible as soon as this returns.
		Robolectric.buildService(ProfileSwitchingService.class, intent).create().get().onHandleIntent(intent);
	}

	private Intent request(int type, int prayer) {
		return new Intent().putExtra(app.PARM_REQUEST_TYPE, type).putExtra(app.PARM_NEXT_PRAYER, prayer);
	}

	private String latestNotice() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.isEmpty() ? null : all.get(all.size() - 1).tickerText.toString();
	}

	@Test
	public void alarmChainSilencesThePrayerAndRestoresTheRinger() {
		long dhurStart = silenceFrom(2, 5);
		// An alarm asking for a type 1 run is already pending when the test starts.
		onlyAlarm(1, 0);

		assertEquals(1, fire().getIntExtra(app.PARM_REQUEST_TYPE, 0));
		// The type 1 run schedules Dhur's silence start at the time silenceFrom returned.
		assertEquals(dhurStart, onlyAlarm(3, 2).getTriggerAtMs(), 1000);

		fire();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals("Sound off", latestNotice());
		assertEquals(System.currentTimeMillis() + 30 * 60000L, onlyAlarm(2, 2).getTriggerAtMs(), 5000);

		fire();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals("Sound on", latestNotice());
		PrayerTime asr = today()[3];
		// After the end, the next alarm is for Asr at its calculated time.
		assertEquals(asr.Time.toMillis(false), onlyAlarm(3, 3).getTriggerAtMs(), 1000);
	}

	@Test
	public void insideAWindowTheNextStepIsItsEnd() {
		// The window began five minutes ago, so the type 1 run skips its start and schedules its
		// end.
		long dhurStart = silenceFrom(2, -5);
		run(request(1, 0));
		assertEquals(dhurStart + 30 * 60000L, onlyAlarm(2, 2).getTriggerAtMs(), 1000);
	}

	@Test
	public void afterTheDaysLastWindowTomorrowsFajrIsNextAndWidgetsAreTold() {
		for (int prayer : new int[] {0, 2, 3, 4, 5}) {
			// Each window began 40 minutes ago and lasted 30, so every one of today's windows
			// ended ten minutes ago.
			silenceFrom(prayer, -40);
		}
		run(request(1, 0));
		Calendar tomorrow = GregorianCalendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		PrayerTime fajr = app.getPrayerTimes(TestSupport.prefs(), tomorrow, true)[0];
		// The next alarm is tomorrow's Fajr time plus its StartSilence minutes.
		assertEquals(fajr.Time.toMillis(false) + fajr.StartSilence * 60000L, onlyAlarm(3, 0).getTriggerAtMs(), 1000);
		Intent told = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(app.TIMES_INVALID, told.getAction());
		assertEquals(app.CALCULATION_TOMMOROW, told.getIntExtra(app.CALCULATION_DAY, -1));
	}

	@Test
	public void silenceTypeNotSilencedPrayersAndNotificationsOff() {
		// silenceType "1" silences by vibration, and with notifications off no notice is posted.
		TestSupport.prefs().edit().putString("silenceType", "1").putBoolean("notificationsEnabled", false).commit();
		silenceFrom(3, -1);
		// Dhur was never enabled, so its start leaves the ringer alone but still schedules Dhur's
		// end.
		run(request(3, 2));
		assertEquals("a prayer that is not silenced keeps the ringer", AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		onlyAlarm(2, 2);

		run(request(3, 3));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertNull(latestNotice());
		onlyAlarm(2, 3);
	}
}
