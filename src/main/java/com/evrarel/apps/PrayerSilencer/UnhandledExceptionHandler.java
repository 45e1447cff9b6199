/*
 * Carries a crash's stack trace across a restart: uncaughtException writes it to a file under the
 * activity's files directory, and run reads it back at a later start, deletes it and passes the
 * text to the activity's sendFeedback. That file is the only state the two halves share.
 */
package com.evrarel.apps.PrayerSilencer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Damage report: an uncaught exception's stack trace is kept in a file of the app's own and handed
 * on to the handler that was installed before. At the next start, run() removes the kept report and
 * offers it by email to the feedback address, as the About dialog's feedback button does.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
	static final String TRACE_FILE = "stack.trace";
	private final SalaatTimes activity;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public UnhandledExceptionHandler(SalaatTimes activity) {
		this.activity = activity;
		// Taken at construction, so the object must be built before it is installed as the default
		// handler, or it would capture itself.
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
		// Deleted even when reading failed, so a report is offered at most once; a failed read
		// sends whatever lines were read, possibly none.
		traceFile.delete();

		activity.sendFeedback(trace.toString());
	}

	private File getTraceFile() {
		return new File(activity.getApplicationContext().getFilesDir(), TRACE_FILE);
	}
}
