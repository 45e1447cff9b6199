/*
 * Forwards each alarm broadcast to ProfileSwitchingService with its request type and prayer index,
 * calling WakefulIntentService.acquireStaticLock before the service is started.
 */
package com.evrarel.apps.PrayerSilencer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnAlarmReceiver extends BroadcastReceiver {
	SilencerApplication app;
	
    @Override
    public void onReceive(final Context context, Intent intent) {
            WakefulIntentService.acquireStaticLock(context);
            app = (SilencerApplication)context.getApplicationContext();
            Log.i(app.TAG, "Scheduled service is about to be started");
            Intent i = new Intent(context, ProfileSwitchingService.class);
            // A missing request type defaults to PARM_REQUEST_INIT, so the service searches again
            // for the next schedule; a missing prayer index defaults to 0.
            i.putExtra(app.PARM_REQUEST_TYPE, intent.getIntExtra(app.PARM_REQUEST_TYPE, app.PARM_REQUEST_INIT));
            i.putExtra(app.PARM_NEXT_PRAYER, intent.getIntExtra(app.PARM_NEXT_PRAYER, 0));
            context.startService(i);

    }
}
