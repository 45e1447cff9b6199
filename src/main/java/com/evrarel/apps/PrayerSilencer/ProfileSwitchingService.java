/*
 * Runs each step of the silencing schedule in the background and arms the alarm for the step after
 * it. An init request searches today's prayer times for the next silence start or end, falling
 * back to tomorrow's Fajr; a silent request mutes the ringer for prayers marked silenced; a normal
 * request restores normal ringing. A run that finishes without an exception arms one wake-up alarm
 * carrying the next request type and prayer index to OnAlarmReceiver, which starts this service
 * again.
 */
package com.evrarel.apps.PrayerSilencer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProfileSwitchingService extends WakefulIntentService {
	SilencerApplication app;
	
    public ProfileSwitchingService() {
            super("ProfileSwitchingService");
    }

    
    // Request types: 1 = find the next schedule, 2 = turn the sound back on, 3 = turn the sound off
    @Override
    void doWakefulWork(Intent intent) {
       try {
    		app = (SilencerApplication)getApplicationContext();
    		NotificationManager notifications = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    		final SharedPreferences settings = getSharedPreferences("com.evrarel.apps.PrayerSilencer_preferences", MODE_PRIVATE);
    		long nextAlarmMillis = 0; 
    		int nextRequestType = app.PARM_REQUEST_INIT;
    		AudioManager audio = (AudioManager)ProfileSwitchingService.this.getSystemService(Context.AUDIO_SERVICE);
    		int nextPrayer = 0;
    		Calendar dateToday = GregorianCalendar.getInstance();
    		Calendar dateTommorow = GregorianCalendar.getInstance();
    		dateTommorow.add(GregorianCalendar.DATE, 1);
    		// Both days are computed on every run; tomorrow's array is read only at its PARM_FAJR
    		// entry, for when today's schedule is used up.
    		PrayerTime[] prayerTimesToday = app.getPrayerTimes(settings, dateToday, true);
    		PrayerTime[] prayerTimesTommorow = app.getPrayerTimes(settings, dateTommorow, true);
    		int currentPrayer = 0;
    		
    		// PARM_NEXT_PRAYER carries the index into today's array that the previous run
    		// scheduled.
    		currentPrayer = intent.getIntExtra(app.PARM_NEXT_PRAYER, 0);
    		
    		Log.i(app.TAG, "The service has started");
    		
        	
        	// An init request, from boot or from any intent without a type, scans today's prayers
        	// in order, skips PARM_SUNRISE, and picks the first whose silence window has not yet
        	// closed.
        	if (intent.getIntExtra(app.PARM_REQUEST_TYPE, app.PARM_REQUEST_INIT)==app.PARM_REQUEST_INIT) {
        		boolean nextFound = false;
        		
        		
        		for (int i=0; i<prayerTimesToday.length; i++) {
        			if (i==app.PARM_SUNRISE) {
    					continue;
    				}
        			
        			// With StartSilence and SilenceDuration in minutes, a prayer at 13:00 with
        			// offsets 5 and 30 gives a window from 13:05 to 13:35; at 13:10 the first test
        			// fails and the second schedules sound-on for 13:35.
        			long startSilence = prayerTimesToday[i].Time.toMillis(false)+(prayerTimesToday[i].StartSilence*app.MINUTE);
        			long endSilence = prayerTimesToday[i].Time.toMillis(false)+(prayerTimesToday[i].StartSilence*app.MINUTE)+(prayerTimesToday[i].SilenceDuration*app.MINUTE);
        			
        			// A window still ahead schedules the silence request at its start, and a
        			// window already open schedules the sound-on request at its end, so a restart
        			// during a silence still restores sound.
        			if (startSilence>System.currentTimeMillis()) {
        				nextPrayer = i;
        				nextAlarmMillis = startSilence;
        				nextRequestType = app.PARM_REQUEST_SILENT;
        				nextFound = true;
        				
        				Time nextTime = new Time();
        				nextTime.set(nextAlarmMillis);
        				Log.i(app.TAG, "Setting schedule to turning the sound off for "+prayerTimesToday[i].Name+" at "+nextTime.format("%I:%M %P"));
        				
    					break;
        			} else if (endSilence>System.currentTimeMillis()) {
        				nextPrayer = i;
        				nextAlarmMillis = endSilence;
        				nextRequestType = app.PARM_REQUEST_NORMAL;
        				nextFound = true;
        				
        				Time nextTime = new Time();
        				nextTime.set(nextAlarmMillis);
        				Log.i(app.TAG, "Setting schedule to turning the sound on for "+prayerTimesToday[i].Name+" at "+nextTime.format("%I:%M %P"));
        				
    					break;
        			}
        		}
        		
        		// When every window today has closed, the first alarm is tomorrow's Fajr silence
        		// start, and TIMES_INVALID with CALCULATION_TOMMOROW is broadcast so receivers
        		// switch to tomorrow's times.
        		if (!nextFound) {
        			nextAlarmMillis = prayerTimesTommorow[app.PARM_FAJR].Time.toMillis(false)+(prayerTimesTommorow[app.PARM_FAJR].StartSilence*app.MINUTE);
    				nextRequestType = app.PARM_REQUEST_SILENT;
    				nextPrayer = app.PARM_FAJR;
    				Time nextTime = new Time();
    				nextTime.set(nextAlarmMillis);
    				
    				Intent i = new Intent(app.TIMES_INVALID);
    		        i.putExtra(app.CALCULATION_DAY, app.CALCULATION_TOMMOROW);
    		        sendBroadcast(i);
    		        
    				
    				
    				Log.i(app.TAG, "Setting schedule to turning the sound off for tommorow "+prayerTimesTommorow[app.PARM_FAJR].Name+" at "+nextTime.format("%I:%M %P"));
        		}
        	} else {
        		// A silence request changes the ringer only when that prayer's IsSilenced is set,
        		// and whether or not it did, it schedules sound-on SilenceDuration minutes from
        		// now instead of from the computed end, so a late alarm still gives the full
        		// duration.
        		if (intent.getIntExtra(app.PARM_REQUEST_TYPE, app.PARM_REQUEST_NORMAL)==app.PARM_REQUEST_SILENT) {
        			if (currentPrayer<prayerTimesToday.length) {
        				if (prayerTimesToday[currentPrayer].IsSilenced) {
        						// The stored string is parsed and passed straight to
        						// setRingerMode, so it must hold an AudioManager ringer-mode
        						// integer; an absent value gives 0, RINGER_MODE_SILENT, and a
        						// non-numeric one throws into the outer catch.
        						int silenceType = Integer.parseInt(settings.getString(app.PREF_SILENCE_TYPE, "0"));
        						audio.setRingerMode(silenceType);
        						Log.i(app.TAG, "Turning the sound off for "+prayerTimesToday[currentPrayer].Name);
        						
        						if (settings.getBoolean(app.PREF_NOTIFICATIONS_ENABLED, false)==true) {
    			    				Intent turnedSilentIntent = new Intent(ProfileSwitchingService.this, SalaatTimes.class);
    			    		    	PendingIntent mainIntent = PendingIntent.getActivity(ProfileSwitchingService.this, 0, turnedSilentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    			    		
    			    		    	Notification not = new Notification(R.drawable.mute_status, "Sound off", System.currentTimeMillis());
    			    		    	not.setLatestEventInfo(ProfileSwitchingService.this, "Sound off", prayerTimesToday[currentPrayer].Name+" silence time has started.", mainIntent);
    			    		    	// Notification ids are the prayer index plus 10 for sound-off
    			    		    	// and plus 20 for sound-on, so index 3 uses 13 and 23, and
    			    		    	// each replaces its own earlier notice of the same kind.
    			    		    	notifications.notify(currentPrayer+10, not);
        						}
        				}
        			}
        			Log.i(app.TAG, "Setting schedule to turning the sound on in "+prayerTimesToday[currentPrayer].SilenceDuration+" minutes");
        			nextPrayer = currentPrayer;
        			nextAlarmMillis = System.currentTimeMillis()+(prayerTimesToday[currentPrayer].SilenceDuration*app.MINUTE);
        			nextRequestType = app.PARM_REQUEST_NORMAL;
        		} else {
        			// A sound-on request restores RINGER_MODE_NORMAL only for a silenced prayer,
        			// then moves to the following index.
        			if (intent.getIntExtra(app.PARM_REQUEST_TYPE, app.PARM_REQUEST_NORMAL)==app.PARM_REQUEST_NORMAL) {
        				if (currentPrayer<prayerTimesToday.length) {
            				if (prayerTimesToday[currentPrayer].IsSilenced) {
            					audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            					Log.i(app.TAG, "Turning the sound back on for "+prayerTimesToday[currentPrayer].Name);
            					
            					if (settings.getBoolean(app.PREF_NOTIFICATIONS_ENABLED, false)==true) {
    				    			Intent turnedSilentIntent = new Intent(ProfileSwitchingService.this, SalaatTimes.class);
    					            PendingIntent mainIntent = PendingIntent.getActivity(ProfileSwitchingService.this, 0, turnedSilentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    					
    					    		Notification not = new Notification(R.drawable.on_status, "Sound on", System.currentTimeMillis());
    					    		not.setLatestEventInfo(ProfileSwitchingService.this, "Sound on", prayerTimesToday[currentPrayer].Name+" silence time is finished.", mainIntent);
    					            notifications.notify(currentPrayer+20, not);
            					}
            				}
            			}
        				
        				
					    
					    nextPrayer = currentPrayer+1;
					    
	        			// Past the last index the chain rolls over to tomorrow's Fajr silence
	        			// start and broadcasts TIMES_INVALID for tomorrow; with an array of length
	        			// 6, finishing index 5 makes nextPrayer 6 and takes this branch.
	        			if (nextPrayer>=prayerTimesToday.length) {
	        				nextAlarmMillis = prayerTimesTommorow[app.PARM_FAJR].Time.toMillis(false)+(prayerTimesTommorow[app.PARM_FAJR].StartSilence*app.MINUTE);
		    				
		    				Time nextTime = new Time();
		    				nextTime.set(nextAlarmMillis);
		    				nextPrayer = app.PARM_FAJR;
		    				nextRequestType = app.PARM_REQUEST_SILENT;

		    				
		    				Log.i(app.TAG, "Setting schedule to turning the sound off for tommorow "+prayerTimesTommorow[app.PARM_FAJR].Name+" at "+nextTime.format("%I:%M %P"));
		    				Log.i(app.TAG, "Calculated tommorow Fajr time preparing to notify any widget");
		    				Intent i = new Intent(app.TIMES_INVALID);
		    		        i.putExtra(app.CALCULATION_DAY, app.CALCULATION_TOMMOROW);
		    		        sendBroadcast(i);
		    		        
	        			} else {
	        				// For the five named prayer indexes, the next alarm is that prayer's
	        				// silence start today.
	        				if ((nextPrayer==app.PARM_FAJR) || (nextPrayer==app.PARM_DHUR) || (nextPrayer==app.PARM_ASR) || (nextPrayer==app.PARM_MAGHRIB) || (nextPrayer==app.PARM_ISHA)) {
	        					nextAlarmMillis = prayerTimesToday[nextPrayer].Time.toMillis(false)+(prayerTimesToday[nextPrayer].StartSilence*app.MINUTE);
	        					nextRequestType = app.PARM_REQUEST_SILENT;
		        				
		        				Time nextTime = new Time();
		        				nextTime.set(nextAlarmMillis);
		        				
		        				Log.i(app.TAG, "Setting schedule to turning the sound off for "+prayerTimesToday[nextPrayer].Name+" at "+nextTime.format("%I:%M %P"));
	        				} else {
	        					nextRequestType = app.PARM_REQUEST_SILENT;
	        				}
	        			}
	        		}
        		}
        	}

        	
	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so this RTC_WAKEUP
	        // alarm replaces any still pending and only one step of the chain is ever armed.
	        AlarmManager mgr=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        Intent i=new Intent(ProfileSwitchingService.this, OnAlarmReceiver.class);
	
	        i.putExtra(app.PARM_REQUEST_TYPE, nextRequestType);
	        
	        i.putExtra(app.PARM_NEXT_PRAYER, nextPrayer);
	        
	        PendingIntent pi=PendingIntent.getBroadcast(ProfileSwitchingService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        mgr.set(AlarmManager.RTC_WAKEUP, nextAlarmMillis, pi);
	        
	        
	        Log.i(app.TAG, "The service has stopped");
       
       } catch (Exception e) {
    	   	// The exception is logged and swallowed; if it was thrown before the alarm was set, no
    	   	// further alarm exists until the next init request.
    	   	Log.e(app.TAG, "Unexpected error occured: "+e.getMessage(), e);
       }

    }
}
