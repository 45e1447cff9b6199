/*
 * Shows the settings screen from a free or a full preference layout and, while resumed, listens
 * for changes to stored values. When a changed key is the location, coordinates, calculation or
 * Asr method, or a per-prayer adjustment, it sets the application's preferenceChanged flag and
 * broadcasts TIMES_INVALID for today, so receivers of that action can recompute times. A location
 * change also shows a toast with the new value.
 */
package com.evrarel.apps.PrayerSilencer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	SilencerApplication app;
	public static final int LOCATION_PROGRESS_DIALOG = 5000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SilencerApplication)getApplicationContext();
		
		if (app.isInFreeMode(this)) {
			addPreferencesFromResource(R.xml.preferences_free);
		} else {
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    // Set up a listener whenever a key changes
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	
	    // Unregister the listener while the activity is paused
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	} 

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    if (key.equals(app.PREF_LOCATION)) {
	        Toast.makeText(this, "Location updated to "+sharedPreferences.getString(key, ""), Toast.LENGTH_SHORT).show();
	    }
	    
	    // Only the keys listed here go on; any other key, such as silence type or notification
	    // settings, returns with no flag set and no broadcast.
	    if (!key.equals(app.PREF_LATITUDE) && !key.equals(app.PREF_LONGITUDE) 
				&& !key.equals(app.PREF_CALCULATION_METHOD) && !key.equals(app.PREF_ASR_METHOD)
				&& !key.equals(app.PREF_FAJR_ADJUSTMENT) && !key.equals(app.PREF_DHUR_ADJUSTMENT)
				&& !key.equals(app.PREF_ASR_ADJUSTMENT) && !key.equals(app.PREF_MAGHRIB_ADJUSTMENT)
				&& !key.equals(app.PREF_ISHA_ADJUSTMENT) && !key.equals(app.PREF_LOCATION)) {
			return;
		}
		
		app.preferenceChanged = true;
		
		Log.i(app.TAG, "Preferences have changed preparing to notify any widget");
		
		// CALCULATION_TODAY tells receivers of TIMES_INVALID which day to recompute;
		// ProfileSwitchingService sends the same action with CALCULATION_TOMMOROW once today's
		// schedule is used up.
		Intent i = new Intent(app.TIMES_INVALID);
        i.putExtra(app.CALCULATION_DAY, app.CALCULATION_TODAY);
        sendBroadcast(i);
	    
    }
	/**
	 * Casts without a check, so the key must name a ListPreference in the loaded layout, or a
	 * ClassCastException or NullPointerException follows.
	 */
	private String getListPreferenceEntry(String key) {
    	ListPreference list = (ListPreference) findPreference(key);
    	return (String) list.getEntry();
    }
	private boolean isCheckBoxPreferenceChecked(String key) {
    	CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(key);
    	return checkbox.isChecked();
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
}
