/*
 * Lets the user set their location from a preference row. A click shows a progress dialog and asks
 * LocationFinder for a fix, which comes back through the locationResult callback into
 * saveLocation. If a location arrived and the device is online, a background task looks up
 * elevation and a place name over the network and stores them in mDetail. onPostExecute then calls
 * commitLocation, which writes longitude, latitude, elevation and name into the shared preferences
 * file, persists the name as this preference's value and refreshes the row. With no location or no
 * connection, the dialog is dismissed and a short toast explains why.
 */
package com.evrarel.apps.PrayerSilencer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPreference extends Preference {
	/**
	 * Text that onBindView puts in the row; commitLocation, onSetInitialValue and
	 * onRestoreInstanceState change it.
	 */
	private String mLocationName =""; //For storing temporary Location Name between View rotation
	/**
	 * saveLocation starts a new lookup only when this is null or FINISHED, so a location that
	 * arrives while a lookup is running is ignored.
	 */
	private LocationCalculationTask lastCalculation = null;
	private Context context;
	/**
	 * Created on each click and closed by showNoLocationMessage, by the offline branch of
	 * saveLocation or by commitLocation.
	 */
	private ProgressDialog dialog;
	SilencerApplication app;
	/**
	 * Filled in doInBackground and read by commitLocation from onPostExecute, which AsyncTask runs
	 * on the UI thread after the background work ends.
	 */
	private LocationDetail mDetail = null;
			
	public LocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		app = (SilencerApplication)context.getApplicationContext();
		this.context = context;
		// The row's widget area uses this layout, whose locationPreferenceWidget TextView
		// onBindView fills with the location name.
		setWidgetLayoutResource(R.layout.locationpreference);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The bound view may not contain the TextView, so the name is only set when it is found.
		TextView myTextView = (TextView) view.findViewById(R.id.locationPreferenceWidget);
	    if (myTextView != null)
			myTextView.setText(mLocationName);
	}
	
	
    /**
     * Each click creates a new LocationFinder and hands it the shared locationResult callback, so
     * the outcome arrives later in saveLocation, or never when getLocation returns false.
     */
    protected void onClick() {
    	//Do action when user clicks on the Label
		dialog = ProgressDialog.show(context, "",
                "Determing Location. Please wait...", true);
        
    	// A false result means neither the GPS nor the network provider is enabled and no callback
    	// will follow, so the dialog has to be closed right here.
    	LocationFinder locfinder = new LocationFinder();
	    
        //Requesting the current location
        boolean finderSuccessful = locfinder.getLocation(context, locationResult);
        	
        //Informing the user that the required Location providers are disabled
        if(!finderSuccessful)
	       	showNoLocationMessage();
    }

    private void showNoLocationMessage() {
		// dismiss throws IllegalArgumentException when the dialog's window is no longer attached;
		// that case is ignored so the toast still shows.
		try{dialog.dismiss();}catch(IllegalArgumentException ex){}
		Toast errorMessage = Toast.makeText(context, R.string.noLocationProvider, Toast.LENGTH_SHORT);
		errorMessage.show();
       	Log.i("PrayerSilencer", "Both GPS and Network providers are disabled.");
	}
    
    /**
     * Returns true only when a connectivity service exists and its active network is connected or
     * connecting. No service or no active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() !=null) {
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        return false;
    }

    /*
     * Location has been determined from the Location Manager and now preparing to save it!
     */
    private void saveLocation(Location gotLocation){
    	// This check stops two lookups from running at once. A result that arrives while a task is
    	// pending or running is dropped, and that click's dialog stays open.
    	if(lastCalculation == null || lastCalculation.getStatus().equals(AsyncTask.Status.FINISHED)){
        	// A null location comes from LocationFinder's timeout when neither enabled provider
        	// had a last known fix.
        	if(gotLocation == null)
        		showNoLocationMessage();
        	else{
		   		// Without a connection nothing is saved, even though coordinates are known.
		   		boolean isConnected = isOnline();
		   		
		   		 //Elevation and Geocoding need an Internet connection, without one nothing is saved
	        	if(!isConnected){
	 	    		try{dialog.dismiss();}catch(IllegalArgumentException ex){}
	 	    	    Toast errorMessage = Toast.makeText(context, R.string.noConnectionMessage, Toast.LENGTH_SHORT);
	 	    	    errorMessage.show();
	 	    	    Log.i("PrayerSilencer", "Internet connection is not available so elevation and geocoding can not be done");
	 	       } else{
	 	    	   // A new task is made each time because an AsyncTask instance can only be
	 	    	   // executed once.
	 	    	   lastCalculation = new LocationCalculationTask();
	 	    	   Log.i("PrayerSilencer", "Starting Async Task to calculate Location");
	 	    	   lastCalculation.execute(gotLocation);
	 	       }
        	}
    	}
    }
    
 // asynctask, does all the work in a background thread
    private class LocationCalculationTask extends AsyncTask<Location, LocationDetail, Void> {
       // Executed before doInBackground method is executed
        protected void onPreExecute(){
        }

    	@Override
    	protected Void doInBackground(Location... params) {
        	// Only the first argument is used. saveLocation passes exactly one location, and it is
        	// non-null.
        	Location mLocation = params[0];
        	// Returns 0.0 on any failure, so the coordinates are still saved with zero elevation.
        	double elevation = getElevation(mLocation.getLatitude(), mLocation.getLongitude());
        	String locationName = getLocationName(mLocation.getLatitude(), mLocation.getLongitude());
        	
        	// The platform Geocoder is tried first. An empty result (no address, or no usable
        	// field) falls back to the web lookup, which also returns empty on failure, so the
        	// stored name can be empty.
        	if(locationName.equals(""))
        		locationName = getLocationNameFromGeoNames(mLocation.getLatitude(), mLocation.getLongitude());
        	
        	// Stored as floats, so the coordinates lose precision beyond roughly seven significant
        	// digits.
        	mDetail = new LocationDetail((float)mLocation.getLongitude(), (float)mLocation.getLatitude(), locationName, (float)elevation);
    		return null;
    	
    	}
    	
    	private String getLocationNameFromGeoNames(double lat, double lon) {
    		String closestPlaceName = "";
    		// Returns the nearest populated place's name, or empty when the request, parsing or
    		// the result list fails.
    		final String findNearbyPlaceNameUrl="http://ws.geonames.org/findNearbyPlaceNameJSON?lat=%f&lng=%f";
    		
    		// Locale.US forces a dot as the decimal separator. Under a locale with a decimal
    		// comma, 51.5 would become "51,5" and the query would be malformed.
    		String placeNameServiceUrl = String.format(Locale.US, findNearbyPlaceNameUrl, lat, lon);
    		
    		Log.i("PrayerSilencer", "Reverse geocoding with GeoNames findNearbyPlaceName Web Service for lat: " +  lat + " and lon: " + lon);
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpGet httpget = new HttpGet(placeNameServiceUrl);
    	    
    	   	try {
    	     	HttpResponse response = httpclient.execute(httpget);
    	        Log.i("PrayerSilencer", response.getStatusLine().toString());
    	        HttpEntity entity = response.getEntity();
    		    if (entity != null) {
    				InputStream instream = entity.getContent();
    				String result = convertStreamToString(instream);
    		        Log.i("PrayerSilencer", result);
    		        
    		        JSONObject obj = new JSONObject(result);
    		        JSONArray array = obj.getJSONArray("geonames");
    		        // Only the first entry, the nearest place, is read. If its name is empty, its
    		        // countryCode is used instead.
    		        if(array.length() > 0){
    		        	closestPlaceName = array.getJSONObject(0).getString("name");
    		        	if(closestPlaceName.equals(""))
    		        		closestPlaceName = array.getJSONObject(0).getString("countryCode");
    		        }
    		        else
    	    	        Log.w("PrayerSilencer", "Unable to get the closest populated place for the lat/lng from GeoNames findNearbyPlaceName Web Service");
    		    	instream.close();
    		    }
    		}  catch (ClientProtocolException e) {
    	         // Any failure leaves closestPlaceName as whatever it held before the exception,
    	         // usually empty.
    	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames findNearbyPlaceName Web Service", e);
    		} catch (IOException e) {
   	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames findNearbyPlaceName Web Service", e);
    		} catch (JSONException e) {
    	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames findNearbyPlaceName Web Service", e);
    		}catch (Exception e){
    	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames findNearbyPlaceName Web Service", e);
    		}
    		return closestPlaceName;
		}

		//Calling Geocoding service to determine name of the location based on coordinates
    	private String getLocationName(double latitude, double longitude){
    		String closestPlaceName = "";
    		// Geocoder lookups block, which is acceptable here because this runs in
    		// doInBackground.
    		Geocoder coder = new Geocoder(context);
    		List<Address> address = null;
    	    try {
    	       Log.i("PrayerSilencer", "Using Geocoder to determine name of the Location");
    	       // At most one address is requested. An exception leaves address null, which the
    	       // check below treats the same as no match.
    	       address = coder.getFromLocation(latitude, longitude, 1);
    	    }
    	    catch (IOException e) {
    	       Log.e("PrayerSilencer", "Geocoder location lookup failed", e);
    	    }catch(Exception e){
    	       Log.e("PrayerSilencer", "Geocode location lookup failed", e);
    	    }
    	    
    	    // The first non-empty field wins, in order: locality, sub-admin area, admin area,
    	    // country name. For example, an address with no locality but a sub-admin area yields
    	    // that sub-admin area.
    	    if(address != null && !address.isEmpty()){
    	    	if(address.get(0).getLocality() != null && !address.get(0).getLocality().equals("")){
		    		closestPlaceName = address.get(0).getLocality();
		    		Log.i("PrayerSilencer", "Using Locality name");
    	    	}else if(address.get(0).getSubAdminArea() != null && !address.get(0).getSubAdminArea().equals("")){
		    		closestPlaceName = address.get(0).getSubAdminArea();
		    		Log.i("PrayerSilencer", "Using Sub Admin Area");
    	    	}else if(address.get(0).getAdminArea() != null && !address.get(0).getAdminArea().equals("")){
		    		closestPlaceName = address.get(0).getAdminArea();
		    		Log.i("PrayerSilencer", "Using Admin Area");
    	    	}else if(address.get(0).getCountryName() != null && !address.get(0).getCountryName().equals("")){
		    		closestPlaceName = address.get(0).getCountryName();
		    		Log.i("PrayerSilencer", "Using Country Name");
    	    	}
    	    }else{
    	        Log.w("PrayerSilencer", "Unable to determine the name of the Location with Latitude " + latitude + " and Longitude " + longitude);
    	    }
    		
    		return closestPlaceName;
    	}
    	

    	//  Calling Geonames Web Service to determine the Elevation from the current location
    	private double getElevation(double latitude, double longitude){
    		// Stays 0.0 unless a response is parsed in full.
    		double globalElevation = 0.0;
    		final String globalDemUrl="http://ws.geonames.org/astergdemJSON?lat=%f&lng=%f";
    		
    		// Locale.US keeps the dot as the decimal separator in the query, as in
    		// getLocationNameFromGeoNames.
    		String elevationServiceUrl = String.format(Locale.US, globalDemUrl, latitude, longitude);
    		
    		Log.i("PrayerSilencer", "Using GeoNames astergdem Web Service to get Elevation for lat: " + latitude + " and lon: " + longitude);
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpGet httpget = new HttpGet(elevationServiceUrl);
    	    
    	   	try {
    	     	HttpResponse response = httpclient.execute(httpget);
    	        Log.i("PrayerSilencer", response.getStatusLine().toString());
    	        HttpEntity entity = response.getEntity();
    		    if (entity != null) {
    				InputStream instream = entity.getContent();
    				String result= convertStreamToString(instream);
    		        Log.i("PrayerSilencer", result);
    		        
    		        JSONObject obj = new JSONObject(result);
    		        // A missing astergdem key throws JSONException, which is caught below and
    		        // leaves the elevation at 0.0.
    		        globalElevation = obj.getDouble("astergdem");
    		    	instream.close();
    		    }
    		}  catch (ClientProtocolException e) {
    	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames astergdem Web Service", e);
    		} catch (IOException e) {
   	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames astergdem Web Service", e);
    		} catch (JSONException e) {
    	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames astergdem Web Service", e);
    		}catch (Exception e){
    	         Log.e("PrayerSilencer", "Could not get Elevation from GeoNames astergdem Web Service", e);
    		}
    		return globalElevation;
    	}
    	
    	/**
    	 * Reads the stream line by line and appends a newline after each line. A read error
    	 * returns whatever was collected so far, and the finally block closes the stream in every
    	 * case.
    	 */
    	private String convertStreamToString(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
 
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
        	     Log.e("PrayerSilencer", "Unable to convert Stream to String", e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
              	     Log.e("PrayerSilencer", "Could not close Stream", e);
                }
            }
            return sb.toString();
        }

    	@Override
    	protected void onPostExecute(Void result){
    		// Runs on the UI thread once doInBackground has set mDetail, so the preferences and
    		// the row are updated there.
    		commitLocation();
    		
    		super.onPostExecute(result);
    	}
    }

	/**
	 * Writes the looked-up location into the app-wide preferences file and makes the new name this
	 * preference's own value.
	 */
	private void commitLocation(){
		Log.i("PrayerSilencer", "Saving Location data");
		
		//Removing the progress dialog. Its window is already gone if the screen was turned meanwhile.
		try{dialog.dismiss();}catch(IllegalArgumentException ex){}
		
		// This is the file that MediumWidget reads the location keys from.
		SharedPreferences settings = context.getSharedPreferences("com.evrarel.apps.PrayerSilencer_preferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    // All values are stored as strings, e.g. a latitude of 51.5f is stored as "51.5".
	    editor.putString(app.PREF_LONGITUDE, String.valueOf(mDetail.Longitude));
	    editor.putString(app.PREF_LATITUDE, String.valueOf(mDetail.Latitude));
	    editor.putString(app.PREF_ELEVATION, String.valueOf(mDetail.Elevation));
 	    editor.putString(app.PREF_LOCATION_NAME, mDetail.Name);
	    editor.commit();
	    mLocationName = mDetail.Name;
	    // persistString saves the name under this preference's own key, so onSetInitialValue
	    // restores it on the next start. notifyChanged then rebinds the row with the new text.
	    persistString(mLocationName);
	    
	    notifyChanged();
	}	
	
	/**
	 * Called by LocationFinder either from a provider listener with a fresh fix or from its
	 * timeout with the newest last known fix, or with null when there is none.
	 */
	public LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult(){
        public void gotLocation(Location location){
           //Got the location!
        	Log.i("PrayerSilencer", "Location received");
    		saveLocation(location);
        }
    };
    
  
     @Override
     protected Object onGetDefaultValue(TypedArray a, int index) {
          // The default value is read from the XML attribute as a string.
          return a.getString(index);
     }

     @Override
     protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
          // When restoring, the current mLocationName ("" at first) serves as the fallback if
          // nothing was persisted yet.
          if (restoreValue) {
        	  mLocationName = getPersistedString(mLocationName);
          } else {
        	  mLocationName = (String)defaultValue;
        	  persistString(mLocationName);
          }
     }

     @Override
     protected Parcelable onSaveInstanceState() {
          final Parcelable superState = super.onSaveInstanceState();
          // A persistent preference gets its name back through onSetInitialValue, so only the
          // superclass state is needed.
          if (isPersistent()) {
               // No need to save instance state since it's persistent
               return superState;
          }
         
          final SavedState myState = new SavedState(superState);
          myState.locationName = mLocationName;
          return myState;
     }

     @Override
     protected void onRestoreInstanceState(Parcelable state) {
          // Any other state class means onSaveInstanceState returned only the superclass state.
          if (!state.getClass().equals(SavedState.class)) {
               // Didn't save state for us in onSaveInstanceState
               super.onRestoreInstanceState(state);
               return;
          }
         
          SavedState myState = (SavedState) state;
          super.onRestoreInstanceState(myState.getSuperState());
          mLocationName = myState.locationName;
          notifyChanged();
     }

     /**
      * Carries mLocationName across configuration changes when the preference is not persistent.
      */
     private static class SavedState extends Preference.BaseSavedState {
          String locationName;
         
          /**
           * Reads the name after the superclass fields, in the same order writeToParcel writes
           * them.
           */
          public SavedState(Parcel source) {
               super(source);
               locationName = source.readString();
          }
         
          @Override
          public void writeToParcel(Parcel dest, int flags) {
               super.writeToParcel(dest, flags);
               dest.writeString(locationName);
          }
         
          public SavedState(Parcelable superState) {
               super(superState);
          }
         
          /**
           * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
           */
          public static final Parcelable.Creator<SavedState> CREATOR =
                  new Parcelable.Creator<SavedState>() {
                      public SavedState createFromParcel(Parcel in) {
                          return new SavedState(in);
                      }

                      public SavedState[] newArray(int size) {
                          return new SavedState[size];
                      }
                  };
     }
     
    /**
     * Holds one finished lookup, passed from the background task to commitLocation.
     */
    private class LocationDetail {
      	public float Longitude;
     	public float Latitude;
     	public String Name;
     	public float Elevation;
     	
     	public LocationDetail(float Longitude, float Latitude, String Name, float Elevation){
     		this.Longitude = Longitude;
     		this.Latitude = Latitude;
     		this.Name = Name;
     		this.Elevation = Elevation;
     	}
     };
}
