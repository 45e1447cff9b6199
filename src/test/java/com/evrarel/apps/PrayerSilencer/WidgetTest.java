/*
 * Robolectric tests that place MediumWidget instances through the shadow AppWidgetManager and read
 * back the views those widgets render. Each test either checks a freshly created widget or sends a
 * TIMES_INVALID broadcast and drains the main looper before looking. assertShowsDay works out the
 * expected text with the application's own getPrayerTimes for the same preferences and day, so the
 * tests check that the widget shows what the app computes, not fixed clock values. The last test
 * empties the preferences and follows the error layout's click to the activity it starts.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final SilencerApplication app = TestSupport.app();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Before
	public void setUp() {
		TestSupport.noonHere();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/** Checks the widget shows the location, the six times and the date of today plus the offset. */
	private void assertShowsDay(View widget, int offset) {
		Calendar day = GregorianCalendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, offset);
		PrayerTime[] times = app.getPrayerTimes(TestSupport.prefs(), day, false);
		assertEquals("Noontown", text(widget, R.id.mediumWidgetHeader));
		int[] ids = {R.id.fajrTime, R.id.sunriseTime, R.id.dhurTime, R.id.asrTime, R.id.maghribTime, R.id.ishaTime};
		for (int i = 0; i < 6; i++) {
			// The prayer's name is the failure message, so a mismatch says which time was wrong;
			// %I, %M and %P give a 12-hour time with lowercase am/pm, such as "01:05 pm".
			assertEquals(times[i].Name, times[i].Time.format("%I:%M %P"), text(widget, ids[i]));
		}
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime()), text(widget, R.id.updateDate));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper runs the queued broadcast and the widget updates it causes before
		// any assertion reads the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placedWidgetShowsTodaysTimes() {
		int id = widgets.createWidget(MediumWidget.class, R.layout.medium_widget);
		assertShowsDay(widgets.getViewFor(id), 0);
	}

	@Test
	public void timesInvalidRefreshesEveryWidgetForTheDayItNames() {
		int[] ids = widgets.createWidgets(MediumWidget.class, R.layout.medium_widget, 2);
		// With the extra naming tomorrow, both widgets must move to today plus one; the broadcast
		// without the extra must bring them back to today.
		broadcast(new Intent(app.TIMES_INVALID).putExtra(app.CALCULATION_DAY, app.CALCULATION_TOMMOROW));
		for (int id : ids) {
			assertShowsDay(widgets.getViewFor(id), 1);
		}
		broadcast(new Intent(app.TIMES_INVALID));
		assertShowsDay(widgets.getViewFor(ids[1]), 0);
	}

	@Test
	public void withoutALocationTheErrorLayoutShowsAndATapOpensTheApp() {
		TestSupport.prefs().edit().clear().commit();
		View widget = widgets.getViewFor(widgets.createWidget(MediumWidget.class, R.layout.medium_widget));
		assertEquals(app.getString(R.string.noLocationText), text(widget, R.id.errorView));
		// The time views are absent, so the error layout has replaced the times layout rather than
		// sitting beside it.
		assertNull(widget.findViewById(R.id.fajrTime));

		widget.findViewById(R.id.mediumWidgetLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives null if the click started nothing, and the next line then fails with a
		// NullPointerException.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SalaatTimes.class.getName(), started.getComponent().getClassName());
	}
}
