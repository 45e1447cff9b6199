/*
 * Fills every instance of a home-screen widget with the six prayer times for one day, and sends
 * taps to the main screen. onUpdate refreshes the given widget ids for today. onReceive handles a
 * broadcast that invalidates the times and carries a day offset, plus the tap broadcast, which
 * starts SalaatTimes. Both update paths end in the four-argument updateWidget. That method reads
 * the location preferences and shows either the times layout or an error layout when no location
 * is set.
 */
package com.evrarel.apps.PrayerSilencer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * Holo Appwidget class which only displays textual representation of prayer times to the user
 */
	public class MediumWidget extends AppWidgetProvider {
		/**
		 * Assigned at the start of onUpdate and onReceive, because the update helpers read its
		 * constants and methods.
		 */
		SilencerApplication app;
	
	    @Override
	    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			app = (SilencerApplication)context.getApplicationContext();
			Log.i("PrayerSilencer", "Time to update the widget");
	        updateWidget(context, appWidgetManager, appWidgetIds, app.CALCULATION_TODAY);
	    }
	    
		@Override
		public void onReceive(Context context, Intent intent) {
	        // The superclass dispatches the standard widget broadcasts, such as updates, to
	        // onUpdate.
	        super.onReceive(context, intent);

			app = (SilencerApplication)context.getApplicationContext();
			
			// TIMES_INVALID carries a day offset under CALCULATION_DAY. A missing extra defaults
			// to 0, meaning today.
			if(intent.getAction().equals(app.TIMES_INVALID)){
				//Update the widget
				Log.i("PrayerSilencer", "Notification recieved, preparing to update self");
				// For example, 1 means tomorrow, which the four-argument updateWidget adds to the
				// current date.
				int calculationDay = intent.getIntExtra(app.CALCULATION_DAY, app.CALCULATION_TODAY);
				updateWidget(context, calculationDay);
			}else if(intent.getAction().equals(app.WIDGET_MAIN)){
				//Launch Main window
				Intent main = new Intent(context, SalaatTimes.class);
				// Starting an activity from a receiver context requires a new task.
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(main);
			}
		}
	    
		private void updateWidget(Context context, int calculationDay){
	        // Get all ids
	        ComponentName thisWidget = new ComponentName(context, MediumWidget.class);
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        // These broadcasts carry no widget ids, so every placed instance of this provider is
	        // looked up.
	        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

	        updateWidget(context, appWidgetManager, appWidgetIds, calculationDay);
	    }
		
		private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int calculationDay){
			// Get SharedPreferences
		    SharedPreferences settings = context.getSharedPreferences("com.evrarel.apps.PrayerSilencer_preferences", Context.MODE_PRIVATE);

		    for (int w = 0; w < appWidgetIds.length; w++) {
	            int appWidgetId = appWidgetIds[w];
		    	RemoteViews updateViews;
		    	//Updating Fields
		    	//Check if Location Preferences are set
		    	if (app.isLocationSet(settings)){
		    		updateViews = new RemoteViews(context.getPackageName(), R.layout.medium_widget);
		    		// Build an update that holds the updated widget contents
		    		Calendar day = GregorianCalendar.getInstance();
		    		// The offset is added to the day of the month. For example, an offset of 1 on
		    		// the last day of a month rolls over to the first of the next month.
		    		day.add(Calendar.DAY_OF_MONTH, calculationDay);
		    		PrayerTime[] times = app.getPrayerTimes(settings, day, false);
		        	updateViews.setTextViewText(R.id.mediumWidgetHeader, getLocationName(settings));
				    // The format gives a 12-hour time with a lowercase am/pm marker, for example
				    // 05:42 am.
				    updateViews.setTextViewText(R.id.fajrTime, times[app.PARM_FAJR].Time.format("%I:%M %P"));
				    updateViews.setTextViewText(R.id.sunriseTime, times[app.PARM_SUNRISE].Time.format("%I:%M %P"));
				    updateViews.setTextViewText(R.id.dhurTime, times[app.PARM_DHUR].Time.format("%I:%M %P"));
				    updateViews.setTextViewText(R.id.asrTime, times[app.PARM_ASR].Time.format("%I:%M %P"));
				    updateViews.setTextViewText(R.id.maghribTime, times[app.PARM_MAGHRIB].Time.format("%I:%M %P"));
				    updateViews.setTextViewText(R.id.ishaTime, times[app.PARM_ISHA].Time.format("%I:%M %P"));
				    updateViews.setTextViewText(R.id.updateDate, DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime()));
				    Log.i("PrayerSilencer", "Widget updated");
		    	}else{
		    		//Location Preferences aren't set
		    		updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_error);
		    		Log.i("PrayerSilencer", "Location data not found hence error shown to the user");
		    	}
		    	
			    //Attaching Onclick Event Handler
			    Intent in = new Intent(app.WIDGET_MAIN);
			    // Request code 0 and no flags, so all instances share one broadcast that comes
			    // back to onReceive as WIDGET_MAIN.
			    PendingIntent pi = PendingIntent.getBroadcast(context, 0, in, 0);
			    updateViews.setOnClickPendingIntent(R.id.mediumWidgetLayout, pi);
		
		        // Instruct the widget manager to update the widget
			    appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		    }
		}
		
		/**
		 * Prefers the stored location name. If that is empty, it falls back to the PREF_LOCATION
		 * value, or an empty string when neither is set.
		 */
		private String getLocationName(SharedPreferences settings){
			if(!settings.getString(app.PREF_LOCATION_NAME, "").equals(""))
		    	return settings.getString(app.PREF_LOCATION_NAME, "");
		    else 
		    	return settings.getString(app.PREF_LOCATION, "");
		}
	}
