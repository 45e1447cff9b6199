/*
 * Exercises the options menu, the About, guide and blocked-ads dialogs, the pro check and the
 * crash report, and reads the activities they start from the application shadow's queue. An email
 * app is registered only in the tests that need the feedback or report intent to resolve. The
 * default uncaught-exception handler that launching installs is removed after each test.
 */
package com.evrarel.apps.PrayerSilencer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final ShadowApplication application = shadowOf(TestSupport.app());

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Registers an activity that answers ACTION_SEND for message/rfc822, the intent the feedback
	 * button builds; without it the button only logs.
	 */
	private static void installEmailApp() {
		ResolveInfo email = new ResolveInfo();
		email.activityInfo = new ActivityInfo();
		email.activityInfo.packageName = "com.example.mail";
		email.activityInfo.name = "Compose";
		shadowOf(TestSupport.app().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), email);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next started activity off the queue, so each check sees only what followed the
	 * previous one.
	 */
	private Intent nextStarted() {
		return application.getNextStartedActivity();
	}

	@Test
	public void menuHidesHomeAndItsPreferencesItemOpensTheSettings() {
		SalaatTimes act = TestSupport.launch().get();
		Menu menu = new RoboMenu(act);
		assertTrue(act.onCreateOptionsMenu(menu));
		assertFalse(menu.findItem(R.id.home).isVisible());
		assertTrue(menu.findItem(R.id.about).isVisible());
		MenuItem preferences = menu.findItem(R.id.preferences);
		// Returning false leaves the item to the system, and here that step is done by hand by
		// starting the item's intent.
		assertFalse("left to the system, which starts the item's intent", act.onOptionsItemSelected(preferences));
		act.startActivity(preferences.getIntent());
		assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aboutDialogUpgradesSendsFeedbackAndCloses() {
		SalaatTimes act = TestSupport.launch().get();
		// Takes off whatever launching started, so the next read is the market intent.
		nextStarted();
		assertTrue(shadowOf(act).clickMenuItem(R.id.about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.dialogueMessage), shadowOf(about).getMessage().toString());

		click(about, AlertDialog.BUTTON_POSITIVE);
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse(act.getString(R.string.appMarketLinkPro)), market.getData());

		click(about, AlertDialog.BUTTON_NEUTRAL);
		// The same button is pressed twice: before installEmailApp nothing starts, and after it
		// the send intent does.
		assertNull("no email app: only logged", nextStarted());
		installEmailApp();
		click(about, AlertDialog.BUTTON_NEUTRAL);
		Intent email = nextStarted();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {act.getString(R.string.feedbackAddress)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Prayer Silencer feedback from " + android.os.Build.PRODUCT, email.getStringExtra(Intent.EXTRA_SUBJECT));

		click(about, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(about.isShowing());
	}

	@Test
	public void proPackagesWithOneSignatureGiveTheProScreenAndAbout() {
		// Both packages get the same single signature; with them installed, the screen loses its
		// ad view and About shows the pro message.
		for (String name : new String[] {"com.example.apps.PrayerSilencer", "com.example.apps.PrayerSilencerPro"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.signatures = new Signature[] {new Signature("cafe")};
			shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
		}
		SalaatTimes act = TestSupport.launch().get();
		assertNull(act.findViewById(R.id.adView));
		assertNotNull(act.findViewById(R.id.todaylist));
		shadowOf(act).clickMenuItem(R.id.about);
		assertEquals(act.getString(R.string.proDialogueMessage),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void guideShowsOnTheFirstLaunchOnly() {
		SalaatTimes first = TestSupport.launch().get();
		assertEquals(first.getString(R.string.title_about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Dialog id 10 carries the guide; the second launch in the same test shows no dialog, so
		// the first launch leaves a mark that later launches read.
		assertEquals(Integer.valueOf(10), shadowOf(first).getLastShownDialogId());

		SalaatTimes second = TestSupport.launch().get();
		assertNull(shadowOf(second).getLastShownDialogId());
	}

	@Test
	public void blockedAdsDialogClosesTheScreen() {
		SalaatTimes act = TestSupport.launch().get();
		// Dialog id 0 is the blocked-ads dialog; its positive button finishes the activity.
		act.showDialog(0);
		AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.adsDisabledTitle), shadowOf(blocked).getTitle());
		click(blocked, AlertDialog.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}

	@Test
	public void crashIsKeptAndOfferedByEmailAtTheNextStart() {
		installEmailApp();
		Throwable[] handedOn = new Throwable[1];
		// Set before launch, so the handler that launching installs captures this lambda as the
		// previous one and hands the exception on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
		TestSupport.launch();
		nextStarted();
		IllegalStateException boom = new IllegalStateException("boom");
		// The default handler is now the app's; calling it writes the trace file and forwards the
		// same throwable.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertSame(boom, handedOn[0]);
		File kept = new File(TestSupport.app().getFilesDir(), UnhandledExceptionHandler.TRACE_FILE);
		assertTrue(kept.exists());

		// The second launch finds the file, sends its text as the report and deletes it; the third
		// launch finds no file and starts nothing.
		TestSupport.launch();
		Intent report = nextStarted();
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
		assertFalse(kept.exists());

		TestSupport.launch();
		assertNull(nextStarted());
	}
}
