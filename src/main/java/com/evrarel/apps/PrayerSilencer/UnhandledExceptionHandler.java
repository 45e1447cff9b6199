package com.evrarel.apps.PrayerSilencer;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Damage report: an uncaught exception's stack trace is kept in a file of the app's own and handed
 * on to the handler that was installed before. At the next start, run() offers the kept report by
 * email to the feedback address and removes it.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
	static final String TRACE_FILE = "stack.trace";
	private final Activity activity;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public UnhandledExceptionHandler(Activity activity) {
		this.activity = activity;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable e) {
		try {
			PrintStream out = new PrintStream(new FileOutputStream(getTraceFile()));
			e.printStackTrace(out);
			out.close();
		} catch (IOException ioe) {
			Log.e("PrayerSilencer", "Could not keep the damage report", ioe);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, e);
		}
	}

	public void run() {
		File traceFile = getTraceFile();
		if (!traceFile.exists()) {
			return;
		}
		StringBuilder trace = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(traceFile));
			String line;
			while ((line = reader.readLine()) != null) {
				trace.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			Log.e("PrayerSilencer", "Could not read the damage report", e);
		}
		traceFile.delete();

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.feedbackAddress)});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedbackSubject) + android.os.Build.PRODUCT);
		emailIntent.putExtra(Intent.EXTRA_TEXT, trace.toString());
		emailIntent.setType("message/rfc822");
		if (activity.getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
			activity.startActivity(emailIntent);
		} else {
			Log.e("PrayerSilencer", "Can not send the damage report as there is no Activity to handle email intent");
		}
	}

	private File getTraceFile() {
		return new File(activity.getApplicationContext().getFilesDir(), TRACE_FILE);
	}
}
