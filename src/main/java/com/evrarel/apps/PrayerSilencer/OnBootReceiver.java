/*
 * After boot, if the service-enabled preference is set, arms a one-shot wake-up alarm one
 * app.MINUTE of elapsed time ahead. That alarm sends OnAlarmReceiver an init request with no
 * prayer, which makes ProfileSwitchingService look for the next schedule; otherwise it only logs.
 */
package com.evrarel.apps.PrayerSilencer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {
	SilencerApplication app;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		app = (SilencerApplication)context.getApplicationContext();
			
		// Reads the same named preferences file that ProfileSwitchingService uses, and an absent
		// enable flag counts as disabled.
		final SharedPreferences settings = context.getSharedPreferences("com.evrarel.apps.PrayerSilencer_preferences", Context.MODE_PRIVATE);
		
		if (settings.getBoolean(app.PREF_SERVICE_ENABLED, false)==true) {
	        AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent i=new Intent(context, OnAlarmReceiver.class);
	
	        i.putExtra(app.PARM_REQUEST_TYPE, app.PARM_REQUEST_INIT);
	        i.putExtra(app.PARM_NEXT_PRAYER, app.NONE);
	
	        // Request code 0 and FLAG_UPDATE_CURRENT match the PendingIntent built by
	        // ProfileSwitchingService, so both name the same alarm and a later set replaces this
	        // one instead of adding a second.
	        PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Log.i(app.TAG, "Prayer Silencer has started after reboot. The next schedule will be set in 1 minute");
	        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+app.MINUTE, pi);
		} else {
			Log.i(app.TAG, "Prayer Silencer was not started as it has not been enabled");
		}
        
	}
}
