/*
 * Drives the main screen through its launcher intent and checks what it shows and schedules: the
 * first alarm, the two day lists against getPrayerTimes, swiping between them, and recomputing
 * after a settings change. Each test starts from noonHere, so the place is named and today's
 * prayers fall near the current time.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() {
		TestSupport.noonHere();
	}

	/**
	 * Reads one column of one row: each item of the adapter is a map keyed by column name, such as
	 * "name" or "time".
	 */
	private static String row(SalaatTimes act, int list, int i, String column) {
		return ((Map<?, ?>) ((ListView) act.findViewById(list)).getAdapter().getItem(i)).get(column).toString();
	}

	@Test
	public void launcherStartsTheAppAndListsTodayAndTomorrow() {
		long started = System.currentTimeMillis();
		SalaatTimes act = TestSupport.launch().get();
		SilencerApplication app = TestSupport.app();

		ScheduledAlarm first = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
		// 180000 ms with a 60000 ms tolerance accepts any trigger from two to four minutes after
		// the test began.
		assertEquals(started + 180000, first.getTriggerAtMs(), 60000);
		assertEquals(1, shadowOf(first.operation).getSavedIntent().getIntExtra(app.PARM_REQUEST_TYPE, 0));

		assertNotNull(act.findViewById(R.id.adView));
		assertEquals("Noontown", ((TextView) act.findViewById(R.id.locationText)).getText().toString());
		Calendar day = GregorianCalendar.getInstance();
		String[] names = {"Fajr", "Sunrise", "Dhur", "Asr", "Maghrib", "Isha"};
		// Today's list first, then tomorrow's: the calendar moves on one day at the end of each
		// pass, so each list is checked against the times for its own day.
		for (int list : new int[] {R.id.todaylist, R.id.tommorowlist}) {
			PrayerTime[] times = app.getPrayerTimes(TestSupport.prefs(), day, false);
			assertEquals(6, ((ListView) act.findViewById(list)).getAdapter().getCount());
			for (int i = 0; i < 6; i++) {
				assertEquals(names[i], row(act, list, i, "name"));
				assertEquals(times[i].Time.format("%I:%M %P"), row(act, list, i, "time"));
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Test
	public void withoutALocationEveryTimeIsADash() {
		// Clearing removes the location that noonHere saved, and that is what turns every time
		// into a dash.
		TestSupport.prefs().edit().clear().commit();
		SalaatTimes act = TestSupport.launch().get();
		for (int i = 0; i < 6; i++) {
			assertEquals("-", row(act, R.id.todaylist, i, "time"));
			assertEquals("-", row(act, R.id.tommorowlist, i, "time"));
		}
	}

	/**
	 * Feeds the gesture detector a fling from fromX to toX, with horizontal velocity ten times the
	 * distance; 400 to 100 gives -3000, a leftward fling that shows the second day.
	 */
	private static void swipe(SalaatTimes act, float fromX, float toX) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0);
		MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 110, 0);
		act.myDetector.onFling(down, up, (toX - fromX) * 10, 0);
	}

	private static int indicator(SalaatTimes act, int id) {
		return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void swipesFlipBetweenTheTwoDaysOnce() {
		SalaatTimes act = TestSupport.launch().get();
		ViewFlipper flipper = act.findViewById(R.id.flipperBackground);
		assertEquals(R.drawable.visible, indicator(act, R.id.firstScreenIndicator));

		swipe(act, 400, 100);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(R.drawable.gone, indicator(act, R.id.firstScreenIndicator));
		assertEquals(R.drawable.visible, indicator(act, R.id.secondScreenIndicator));
		// A second leftward fling leaves the second day shown, because the flipper does not wrap
		// round.
		swipe(act, 400, 100);
		assertEquals(1, flipper.getDisplayedChild());

		swipe(act, 100, 400);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(R.drawable.visible, indicator(act, R.id.firstScreenIndicator));
		swipe(act, 100, 400);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void returningAfterACalculationChangeRecomputesTheLists() {
		ActivityController<SalaatTimes> controller = TestSupport.launch();
		String fajr = row(controller.get(), R.id.todaylist, 0, "time");
		// The setting is committed directly while the screen is paused, which leaves
		// preferenceChanged unset, so the resume keeps the lists computed at launch.
		controller.pause();
		TestSupport.prefs().edit().putString("standardCalculationMethod", "2").commit();
		controller.resume();
		assertEquals("unchanged settings flag keeps the lists", fajr, row(controller.get(), R.id.todaylist, 0, "time"));

		controller.pause();
		TestSupport.app().preferenceChanged = true;
		controller.resume();
		assertNotEquals(fajr, row(controller.get(), R.id.todaylist, 0, "time"));
		// The resume that recomputes also clears the flag, so a later resume would not recompute
		// again.
		assertFalse(TestSupport.app().preferenceChanged);
	}
}
