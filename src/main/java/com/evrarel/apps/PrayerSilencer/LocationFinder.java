package com.evrarel.apps.PrayerSilencer;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * One-shot location lookup. It listens to the network provider, or to GPS only when network is
 * off. If no update arrives within 10 s, it reports the newest last known fix instead. Every
 * outcome goes through LocationResult.gotLocation, which may receive null.
 */
public class LocationFinder {
	SilencerApplication app;
	
    // Providers from which we would to get Location Info. Both disabled
    boolean gps_enabled = false;
    boolean network_enabled = false;
    
    Handler timer;
    LocationManager lm;
    LocationResult locationResult;
   
    public boolean getLocation(Context context, LocationResult result) {

		app = (SilencerApplication)context.getApplicationContext(); 
    	
        // Storing result in the field of the instance
        // for further use for multi-thread access
        locationResult = result;
        
        // The LocationManager is fetched once per instance and reused on later calls.
        if (lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // exceptions will be thrown if provider is not permitted.
        try{gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
        try{network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

        // If both are disabled, we can't determine the Location
        if(!gps_enabled && !network_enabled) return false;

        // Network provider is enabled
        if(network_enabled) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        // Only GPS provider is enabled
        if(!network_enabled && gps_enabled) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        
        // One handler per instance, so a repeated call replaces the pending timeout.
        if (timer == null) timer=new Handler(); else timer.removeCallbacks(getLastKnownLocation);
        // Setting timer for the Location to timeout after 10 seconds
        timer.postDelayed(getLastKnownLocation, 10000);
        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(android.location.Location location) {
        	//New location has been found hence GPS time out timer and Location updates from Network Listener need to be removed
        	timer.removeCallbacks(getLastKnownLocation);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
            
            locationResult.gotLocation(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(android.location.Location location) {
        	//New location has been found hence Network Timeout timer and location updates from GPS Listener need to be removed
        	timer.removeCallbacks(getLastKnownLocation);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
            
            locationResult.gotLocation(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    
    private Runnable getLastKnownLocation = new Runnable() {
        public void run() {
        	// Updates are removed first so a late listener callback can't report after the
        	// fallback has reported.
        	lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
            android.location.Location gps_loc=null,net_loc=null;
			if(gps_enabled) gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled) net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //Returning the most recent location from the two providers
            if(gps_loc!=null && net_loc!=null){
                // Picks the newer fix by getTime(). On a tie the network fix wins, e.g. both at
                // 5000 ms returns net_loc.
                if(gps_loc.getTime()>net_loc.getTime())
                	locationResult.gotLocation(gps_loc);
                else
                	locationResult.gotLocation(net_loc);
                return;
            }

            if(gps_loc!=null){
            	locationResult.gotLocation(gps_loc);
                return;
            }
            if(net_loc!=null){
            	locationResult.gotLocation(net_loc);
                return;
            }
            // Null tells the caller neither provider had any fix, including a cached one.
            locationResult.gotLocation(null);
        }
    };

    /**
     * Callback that receives the Location 
     * determined by {@link LocationFinder}.
     * 
     */
    public static abstract class LocationResult{
        /**
         * Receives the most recent Location information 
         * using {@link android.location.LocationManager}
         *   
         * @param 	location	Most recent Location determined by the
         * 						Android Location Manager, or null if none
         * 						could be determined. {@link android.location.Location}  
         */
        public abstract void gotLocation(Location location);
    }
    
}
