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

/**
 * Each run performs one step and then sets exactly one next alarm. Type 1 finds the next window,
 * type 3 silences and schedules type 2, and type 2 restores the sound and schedules the next type
 * 3.
 */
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
    		final SharedPreferences settings = getSharedPreferences("com.evrarel.apps.PrayerSilencer_preferences", 0);
    		long nextIntent = 0; 
    		int nextRequestType = 1;
    		AudioManager audio = (AudioManager)ProfileSwitchingService.this.getSystemService(Context.AUDIO_SERVICE);
    		int nextPrayer = 0;
    		Calendar dateToday = GregorianCalendar.getInstance();
    		// Tomorrow is calculated on every run because both the type 1 and type 2 paths fall
    		// back to tomorrow's index 0.
    		Calendar dateTommorow = GregorianCalendar.getInstance();
    		dateTommorow.add(GregorianCalendar.DATE, 1);
    		PrayerTime[] prayerTimesToday = app.getPrayerTimes(settings, dateToday, true);
    		PrayerTime[] prayerTimesTommorow = app.getPrayerTimes(settings, dateTommorow, true);
    		int currentPrayer = 0;
    		
    		currentPrayer = intent.getIntExtra(app.PARM_NEXT_PRAYER, 0);
    		
    		Log.i(app.TAG, "The service has started");
    		
        	
        	if (intent.getIntExtra(app.PARM_REQUEST_TYPE, 1)==1) {
        		boolean nextFound = false;
        		
        		
        		for (int i=0; i<prayerTimesToday.length; i++) {
        			// Index 1 never gets a silence schedule, here or in the index list of the type
        			// 2 path.
        			if (i==1) {
    					continue;
    				}
        			
        			// int arithmetic before widening: 10 minutes gives 600000 ms, but values above
        			// about 35791 minutes overflow.
        			long startSilence = prayerTimesToday[i].Time.toMillis(false)+(prayerTimesToday[i].StartSilence*60000);
        			long endSilence = prayerTimesToday[i].Time.toMillis(false)+(prayerTimesToday[i].StartSilence*60000)+(prayerTimesToday[i].SilenceDuration*60000);
        			
        			if (startSilence>System.currentTimeMillis()) {
        				nextPrayer = i;
        				nextIntent = startSilence;
        				nextRequestType = 3;
        				nextFound = true;
        				
        				Time x = new Time();
        				x.set(nextIntent);
        				Log.i(app.TAG, "Setting schedule to turning the sound off for "+prayerTimesToday[i].Name+" at "+x.format("%I:%M %P"));
        				
    					break;
        			} else if (endSilence>System.currentTimeMillis()) {
        				nextPrayer = i;
        				nextIntent = endSilence;
        				nextRequestType = 2;
        				nextFound = true;
        				
        				Time x = new Time();
        				x.set(nextIntent);
        				Log.i(app.TAG, "Setting schedule to turning the sound on for "+prayerTimesToday[i].Name+" at "+x.format("%I:%M %P"));
        				
    					break;
        			}
        		}
        		
        		// Every window today has ended, so the target is tomorrow's index 0, and widgets
        		// are told to show tomorrow's times.
        		if (!nextFound) {
        			nextIntent = prayerTimesTommorow[0].Time.toMillis(false)+(prayerTimesTommorow[0].StartSilence*60000);
    				nextRequestType = 3;
    				nextPrayer = 0;
    				Time x = new Time();
    				x.set(nextIntent);
    				
    				Intent i = new Intent(app.TIMES_INVALID);
    		        i.putExtra(app.CALCULATION_DAY, app.CALCULATION_TOMMOROW);
    		        sendBroadcast(i);
    		        
    				
    				
    				Log.i(app.TAG, "Setting schedule to turning the sound off for tommorow "+prayerTimesTommorow[0].Name+" at "+x.format("%I:%M %P"));
        		}
        	} else {
        		// A missing extra never reaches this default; the outer check already sent it to
        		// the type 1 path.
        		if (intent.getIntExtra(app.PARM_REQUEST_TYPE, 2)==3) {
        			if (currentPrayer<prayerTimesToday.length) {
        				if (prayerTimesToday[currentPrayer].IsSilenced) {
        						// A non-numeric value throws. The catch below then skips
        						// rescheduling, so no next alarm is set.
        						int silenceType = Integer.parseInt(settings.getString("silenceType", "0"));
        						audio.setRingerMode(silenceType);
        						Log.i(app.TAG, "Turning the sound off for "+prayerTimesToday[currentPrayer].Name);
        						
        						if (settings.getBoolean("notificationsEnabled", false)==true) {
    			    				Intent turnedSilentIntent = new Intent(ProfileSwitchingService.this, SalaatTimes.class);
    			    		    	PendingIntent mainIntent = PendingIntent.getActivity(ProfileSwitchingService.this, 0, turnedSilentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    			    		
    			    		    	Notification not = new Notification(R.drawable.mute_status, "Sound off", System.currentTimeMillis());
    			    		    	not.setLatestEventInfo(ProfileSwitchingService.this, "Sound off", prayerTimesToday[currentPrayer].Name+" silence time has started.", mainIntent);
    			    		    	// Offsets 10 and 20 keep the off and on notices apart; a new
    			    		    	// notice for the same prayer replaces the earlier one.
    			    		    	notifications.notify(currentPrayer+10, not);
        						}
        				}
        			}
        			Log.i(app.TAG, "Setting schedule to turning the sound on in "+prayerTimesToday[currentPrayer].SilenceDuration+" minutes");
        			nextPrayer = currentPrayer;
        			// The restore is measured from now, not from the planned end, so a late alarm
        			// delays the restore by the same amount.
        			nextIntent = System.currentTimeMillis()+(prayerTimesToday[currentPrayer].SilenceDuration*60000);
        			nextRequestType = 2;
        		} else {
        			if (intent.getIntExtra(app.PARM_REQUEST_TYPE, 2)==2) {
        				if (currentPrayer<prayerTimesToday.length) {
            				if (prayerTimesToday[currentPrayer].IsSilenced) {
            					audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            					Log.i(app.TAG, "Turning the sound back on for "+prayerTimesToday[currentPrayer].Name);
            					
            					if (settings.getBoolean("notificationsEnabled", false)==true) {
    				    			Intent turnedSilentIntent = new Intent(ProfileSwitchingService.this, SalaatTimes.class);
    					            PendingIntent mainIntent = PendingIntent.getActivity(ProfileSwitchingService.this, 0, turnedSilentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    					
    					    		Notification not = new Notification(R.drawable.on_status, "Sound on", System.currentTimeMillis());
    					    		not.setLatestEventInfo(ProfileSwitchingService.this, "Sound on", prayerTimesToday[currentPrayer].Name+" silence time is finished.", mainIntent);
    					            notifications.notify(currentPrayer+20, not);
            					}
            				}
            			}
        				
        				
					    
					    // Advancing past the last index switches to tomorrow's index 0 below.
					    nextPrayer = currentPrayer+1;
					    
	        			if (nextPrayer>=prayerTimesToday.length) {
	        				nextIntent = prayerTimesTommorow[0].Time.toMillis(false)+(prayerTimesTommorow[0].StartSilence*60000);
		    				
		    				Time x = new Time();
		    				x.set(nextIntent);
		    				nextPrayer = 0;
		    				nextRequestType = 3;

		    				
		    				Log.i(app.TAG, "Setting schedule to turning the sound off for tommorow "+prayerTimesTommorow[0].Name+" at "+x.format("%I:%M %P"));
		    				Log.i(app.TAG, "Calculated tommorow Fajr time preparing to notify any widget");
		    				Intent i = new Intent(app.TIMES_INVALID);
		    		        i.putExtra(app.CALCULATION_DAY, app.CALCULATION_TOMMOROW);
		    		        sendBroadcast(i);
		    		        
	        			} else {
	        				if ((nextPrayer==0) || (nextPrayer==2) || (nextPrayer==3) || (nextPrayer==4) || (nextPrayer==5)) {
	        					nextIntent = prayerTimesToday[nextPrayer].Time.toMillis(false)+(prayerTimesToday[nextPrayer].StartSilence*60000);
	        					nextRequestType = 3;
		        				
		        				Time x = new Time();
		        				x.set(nextIntent);
		        				
		        				Log.i(app.TAG, "Setting schedule to turning the sound off for "+prayerTimesToday[nextPrayer].Name+" at "+x.format("%I:%M %P"));
	        				} else {
	        					nextRequestType = 3;
	        				}
	        			}
	        		}
        		}
        	}

        	
	        AlarmManager mgr=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        Intent i=new Intent(ProfileSwitchingService.this, OnAlarmReceiver.class);
	
	        i.putExtra(app.PARM_REQUEST_TYPE, nextRequestType);
	        
	        i.putExtra(app.PARM_NEXT_PRAYER, nextPrayer);
	        
	        // Same request code and flag as the boot receiver, so only one pending alarm exists at
	        // a time.
	        PendingIntent pi=PendingIntent.getBroadcast(ProfileSwitchingService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // Wall-clock time, unlike the elapsed-time alarm set at boot.
	        mgr.set(AlarmManager.RTC_WAKEUP, nextIntent, pi);
	        
	        
	        Log.i(app.TAG, "The service has stopped");
       
       } catch (Exception e) {
    	   	// Any exception skips the alarm set above, so no further step is scheduled from this
    	   	// run.
    	   	Log.e(app.TAG, "Unexpected error occured: "+e.getMessage(), e);
       }

    }
}
