/*
 * Shows the day's and the next day's prayer times as two lists on the two pages of a ViewFlipper;
 * horizontal swipes move between the pages, and two indicator images mark which page is showing.
 * The activity also offers an about dialog, a quick-start guide dialog and an ads-disabled dialog.
 * onCreate reads the shared preferences, picks the layout from the app's mode, and builds one
 * gesture detector that is shared by the activity and both lists before filling the lists through
 * showTimes. onResume rebuilds the lists when the application's preferenceChanged flag is set, and
 * showTimes clears that flag. The firstRun flag is stored as false at once, so the quick-start
 * dialog is shown only on the first launch.
 */
package com.evrarel.apps.PrayerSilencer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for the positive and neutral buttons of both versions of the about
 * dialog.
 */
public class SalaatTimes extends Activity implements DialogInterface.OnClickListener {
	
	/**
	 * The id passed to showDialog when ads are disabled. onCreateDialog compares it with the app's
	 * DIALOG_ABOUT and DIALOG_FIRST_RUN ids.
	 */
	private static final int ERROR_DIALOG = 0;
	private Menu mMenu;
	protected UnhandledExceptionHandler damageReport = new UnhandledExceptionHandler(this);
	
	/**
	 * These column keys are used both when the row maps are built and in the adapter's from array,
	 * so the two must match.
	 */
	private static final String PRAYER_NAME_COLUMN = "name";
	private static final String PRAYER_TIME_COLUMN = "time";
	/**
	 * Holds app.SCREEN_FIRST or app.SCREEN_SECOND. The swipe handler keeps it in step with the
	 * flipper's shown page and with the indicator images.
	 */
	private int currentScreen; 
	
	MyGestureDetector myDetector;
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	SilencerApplication app;
	SharedPreferences settings;
	/**
	 * Read once in onCreate. The first of onStart or onResume to see it true shows the quick-start
	 * dialog and then clears it.
	 */
	boolean firstRun;

	/**
	 * Direction codes for animateInFrom and animateOutTo. Those helpers only handle these two
	 * values.
	 */
	private static final int RIGHT = 1;
    private static final int LEFT = 0;

    ViewFlipper flipper;
    
    ImageView firstScreenIndicator;
    ImageView secondScreenIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
            
		app = (SilencerApplication)getApplicationContext();
		
		//remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//load a different view if it's the free verison, free version has an advert		
		settings = this.getSharedPreferences("com.evrarel.apps.PrayerSilencer_preferences", MODE_PRIVATE);
    	// The default of true applies when no key has been stored yet, which means this is the
    	// first launch.
    	firstRun = settings.getBoolean("firstTime", true);
    	
    	if (firstRun == true)
    	{
    		// The stored value becomes false right away, so later launches skip the guide. The
    		// field keeps true for this instance until the dialog has been shown.
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("firstTime", false);
    		editor.commit();
    	}
    	
		if (app.isInFreeMode(this) == true)
		{			    	 
			setContentView(R.layout.main_free);
			
			// The AdView exists only in the free layout, so it is looked up inside this branch.
			// The request marks the emulator as a test device.
			AdView adView = (AdView)this.findViewById(R.id.adView);
			AdRequest request = new AdRequest();
			request.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(request);
		}
		
		else if (app.unlockKeyPurchased() == true)
		{						
			setContentView(R.layout.main);
		}    

		damageReport.run();
		// route uncaught exceptions to the damage report handler
		Thread.setDefaultUncaughtExceptionHandler(damageReport);
		
		//get the flipper for the beautiful transition		
        flipper = (ViewFlipper) this.findViewById(R.id.flipperBackground);
		
        //for gesture recognition
		myDetector = new MyGestureDetector();
		// A single detector serves the activity's own touches and the lists' touches, so a fling
		// works wherever it starts.
		gestureDetector = new GestureDetector(myDetector);
		// This listener is attached to both lists because a ListView handles its own touches, and
		// those touches would not reach the activity's onTouchEvent.
		gestureListener = new View.OnTouchListener()
		{//Define a new OnTouchListener
            public boolean onTouch(View v, MotionEvent event)
            {
            	return gestureDetector.onTouchEvent(event);
            }
		};
		
		firstScreenIndicator = (ImageView)findViewById(R.id.firstScreenIndicator);
		secondScreenIndicator = (ImageView)findViewById(R.id.secondScreenIndicator);
		
		// The activity starts on the first page, so the first indicator is set to visible and the
		// second to gone.
		currentScreen = app.SCREEN_FIRST;
		updateScreenIndicator(firstScreenIndicator, true);
		updateScreenIndicator(secondScreenIndicator, false);		
		
		showTimes();
	}
	
	//sets the orientation of the screen indicators depending on the currently available screen
	private void updateScreenIndicator(ImageView screenIndicator, boolean isVisible)
	{
		if (isVisible == true)
			screenIndicator.setImageResource(R.drawable.visible);
		else
			screenIndicator.setImageResource(R.drawable.gone);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retDialog = null;

		
		// The free and pro about dialogs differ only in their message and in the label of the
		// positive button. In both, the positive and neutral buttons are handled by this
		// activity's onClick.
		if (id == app.DIALOG_ABOUT) {
			if (app.isInFreeMode(this) == true)
			{
        		//Create the new dialog given the builder
	        	retDialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setIcon(R.drawable.menu_about)
					.setTitle(R.string.aboutDialogTitle)
					.setMessage(R.string.dialogueMessage)
					.setPositiveButton(R.string.upgrade, this)
					.setNeutralButton(R.string.sendFeedback, this)
					.setNegativeButton(R.string.button_close, null) // will dismiss dialog when clicked
					.create();				
			}
			else
			{
        		//Create the new dialog given the builder
	        	retDialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setIcon(R.drawable.menu_about)
					.setTitle(R.string.aboutDialogTitle)
					.setMessage(R.string.proDialogueMessage)
					.setPositiveButton(R.string.appFeedback, this)
					.setNeutralButton(R.string.sendFeedback, this)
					.setNegativeButton(R.string.button_close, null) // will dismiss dialog when clicked
					.create();				
				
			}
		}
		else if (id == ERROR_DIALOG){
			// This dialog cannot be cancelled, and its only button calls finish(), so accepting it
			// closes the activity.
			retDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.adsDisabledTitle)
				.setMessage(R.string.adsDisabled)
				.setCancelable(false)
				.setPositiveButton(R.string.dialogAccept, 
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) 
					{		
						finish();
					}  
				})
				.create();
		}
		else if (id == app.DIALOG_FIRST_RUN)
		{
			//Quickstart guide
			WebView quickStart = new WebView(this);
			WebSettings settings = quickStart.getSettings();
			// JavaScript is turned on for the bundled guide page.
			settings.setJavaScriptEnabled(true);

			// Returning true after loading the URL in the same view keeps any link the guide
			// follows inside this dialog.
			quickStart.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});

			quickStart.loadUrl("file:///android_asset/user_guide/Prayer Silencer.htm");

	        retDialog = new AlertDialog.Builder(this)
		      .setTitle(getString(R.string.title_about))
		      .setNegativeButton(R.string.button_close, null)
		      .setView(quickStart)
		      .create();
			
			
		}
		
		// For an id that matches none of the branches, this returns null.
		return retDialog;
	}
	     
	//To handle the click events for the dialog
	public void onClick(DialogInterface dialog, int which) {
		// Neutral sends feedback with no body text. Positive opens the market link for the pro
		// version; it does this for both the free and the pro dialog, even though their button
		// labels differ.
		if (which == Dialog.BUTTON_NEUTRAL)
		{
		      sendFeedback(null);
		}
		else if (which==Dialog.BUTTON_POSITIVE)
		{
      	  //Intent to open the market page
		      Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
		      
		      browserIntent.setData(Uri.parse(getString(R.string.appMarketLinkPro)));
		      
		      startActivity(browserIntent);
		}
	}

	/**
	 * Offers an email to the feedback address, with the given text when there is one.
	 */
	void sendFeedback(String text) {
		      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		      
		      // The device's Build.PRODUCT name is added to the subject to identify the device.
		      String theSubject = getString(R.string.feedbackSubject) + android.os.Build.PRODUCT;
		      String[] mailTo = {getString(R.string.feedbackAddress)};
		      
		      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailTo);
		      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, theSubject);
		      emailIntent.setType("message/rfc822");
		      // The damage report sends the kept stack trace as the text.
		      if (text != null)
		    	  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		      
		      // This checks that some activity can handle the email intent. Without the check,
		      // startActivity would throw ActivityNotFoundException when none can.
		      Boolean hasSendRecipients = getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0;
		      if (hasSendRecipients)
		      {
		    	  startActivity(emailIntent);
		      }
		      else
		      {
		    	  Log.e("PrayerSilencer", "Can not send feedback as there are no recipients or no Activity to handle email intent");
		      }
	}
	
	protected void onResume() {
		super.onResume();
		
  	  	// Rebuilds both lists when the settings changed while another screen was in front.
  	  	if (app.preferenceChanged == true)
  	  		showTimes();
		
	  	// onStart runs before onResume and has already cleared the flag, so this branch only fires
	  	// if onStart did not show the guide.
	  	if (firstRun == true)
	  	{
    		showDialog(app.DIALOG_FIRST_RUN);    		
    	    firstRun = false;
	  	}
	}
	
	@Override
	protected void onStart() {
	  super.onStart();

  	  	// When ads are disabled, the blocking dialog is shown on every start.
  	  	if (app.adsAreDisabled() == true)
  	  	{
  	  		showDialog(ERROR_DIALOG);
  	  	}

	  	if (firstRun == true)
	  	{
    		showDialog(app.DIALOG_FIRST_RUN);    		
    	    firstRun = false;
	  	}
	  	
	}
	
	@Override
	protected void onStop() {
	  super.onStop();
	}	
	
	//returns the name of the location, which is either the name the user assigned, or the name of the geocoded location
	private String getLocationName()
	{
		String retName = "";
		
		// A name the user set takes priority over the stored location value. When neither is
		// stored, the result is an empty string.
		String locValue = settings.getString(app.PREF_LOCATION_NAME, "");
				
		if (locValue.equals("") == false)
			retName = settings.getString(app.PREF_LOCATION_NAME, "");
		else
			retName = settings.getString(app.PREF_LOCATION, "");
		
		return retName;
	}
	
	private void showTimes()
	{
		// Decides whether the rows show real times or a dash.
		boolean isLocationSet = app.isLocationSet(settings);
		
		//set the heading texts
		TextView view = (TextView)findViewById(R.id.locationText);
		view.setText(getLocationName());
		view = (TextView)findViewById(R.id.todayText);
		view.setText("Today");
		view = (TextView)findViewById(R.id.tommorowText);
		view.setText("Tommorow");
		
	    // The two arrays are paired by index: the name goes to prayerName and the time goes to
	    // prayerTime in each singlerow view.
	    String[] from = {PRAYER_NAME_COLUMN, PRAYER_TIME_COLUMN};
	    int[] to = {R.id.prayerName, R.id.prayerTime};    

		ListView todayList = (ListView)findViewById(R.id.todaylist);
		ListView tommorowList = (ListView)findViewById(R.id.tommorowlist);
		
		//set the dividers heigh to 0
		todayList.setDividerHeight(0);
		// A divider height of zero draws the rows with no separator lines.
		tommorowList.setDividerHeight(0);
		
		//add the touch listener
		todayList.setOnTouchListener(gestureListener);
		// Lets a fling that starts on a list turn the page.
		tommorowList.setOnTouchListener(gestureListener);
		
		//get the times for today
		Calendar now = GregorianCalendar.getInstance();
		
		app.getPrayerTimes(settings, now, false);
		
		//get the list for today of name/time and add to the hash map array for display
		List<HashMap<String, String>> todayMap = getPrayerHashMap(app.getPrayerTimes(settings, now, false), isLocationSet);  	    
	    
		//get the times for tommorow	
		now.add(Calendar.DAY_OF_MONTH, 1);
		
		// The date was moved forward by one day above, so this fetch is for the next day.
		// Calendar.add rolls over months and years, so 31 Jan becomes 1 Feb.
		List<HashMap<String, String>> tommorowMap = getPrayerHashMap(app.getPrayerTimes(settings, now, false), isLocationSet);       

	    SimpleAdapter todayAdapter = new SimpleAdapter(this, todayMap, R.layout.singlerow, from, to);
	    todayList.setAdapter(todayAdapter);  	    

		SimpleAdapter tommorowAdapter = new SimpleAdapter(this, tommorowMap, R.layout.singlerow, from, to);
	    tommorowList.setAdapter(tommorowAdapter);
	    
	    // Clears the flag so that onResume does not rebuild the lists again until the preferences
	    // change.
	    app.preferenceChanged = false;
	}
	
	/**
	 * Builds one map per PrayerTime, in the same order as the array. Each map holds the name, plus
	 * either the formatted time or a dash when no location is set.
	 */
	private List<HashMap<String, String>> getPrayerHashMap(PrayerTime[] times, boolean isLocationSet)
	{
		List<HashMap<String, String>> salaatTimeMaps = new ArrayList<HashMap<String, String>>();		

		for (int i = 0; i < times.length; i++)
		{
    	    HashMap<String, String> map = new HashMap<String, String>();

    	    map.put(PRAYER_NAME_COLUMN, times[i].Name);
    	    
    	    if (isLocationSet == true)
    	    	map.put(PRAYER_TIME_COLUMN, times[i].Time.format("%I:%M %P") );
    	    else
    	    	map.put(PRAYER_TIME_COLUMN, "-");

    	    salaatTimeMaps.add(map);
		}
		
		return salaatTimeMaps;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(R.menu.optionsmenu, menu);
		
		// The home item from the shared menu is hidden and disabled on this screen.
		MenuItem thisItem = menu.findItem(R.id.home);
		thisItem.setVisible(false);
		thisItem.setEnabled(false);
		
		MenuItem subMenuItem = menu.findItem(R.id.preferences);
		// The preferences item carries an intent. onOptionsItemSelected returns false for this
		// item, so the framework starts the Preferences activity.
		subMenuItem.setIntent(new Intent(this, Preferences.class));

		return true;
	}
		
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// Only the about item is handled here. Every other item returns false.
		switch (item.getItemId()) {
		case R.id.about:	    			
			showDialog(app.DIALOG_ABOUT);			
			handled = true;
			break;
		default:
			break;
		}
		
		return handled;
	}
	  
	//handle touch events in the activity
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Passes touches that no child view consumed to the same detector the lists use.
		return gestureDetector.onTouchEvent(event);
	}
	
	class MyGestureDetector extends SimpleOnGestureListener {
		/**
		 * A fling must travel more than 120 pixels horizontally, drift at most 250 pixels
		 * vertically, and move faster than 200 pixels per second horizontally.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private float downXValue;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// A fling that drifts too far vertically is ignored. For example, going from y=100 to
			// y=400 is a drift of 300, which exceeds 250.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Example: a fling from x=400 to x=250 travels 150, which exceeds 120. With a
				// velocityX of -500, whose absolute value exceeds 200, the view moves to the
				// second page. The same fling while already on the second page does nothing.
				if (currentScreen == app.SCREEN_FIRST)
				{
					flipper.setInAnimation(animateInFrom(RIGHT));
					flipper.setOutAnimation(animateOutTo(LEFT));
				    flipper.showNext();				
				    
				    //update indication of the screen
				    updateScreenIndicator(firstScreenIndicator, false);
				    updateScreenIndicator(secondScreenIndicator, true);
				    
				    currentScreen = app.SCREEN_SECOND;
				}
			
				
				
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				
				// A left-to-right fling only goes back when the second page is showing.
				if (currentScreen == app.SCREEN_SECOND)
				{
					flipper.setInAnimation(animateInFrom(LEFT));
					flipper.setOutAnimation(animateOutTo(RIGHT));
				    flipper.showPrevious();
				    
				  //update indication of the screen
				    updateScreenIndicator(firstScreenIndicator, true);
				    updateScreenIndicator(secondScreenIndicator, false);
					
					currentScreen = app.SCREEN_FIRST;
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e("PrayerSilencer", "Error on detecting swipe", e);
		}
		// Returns false in every case, including after a page change.
		return false;
		
		}	

	}
	  
	/**
	 * RIGHT starts the view one full width to the right of its place, and LEFT starts it one full
	 * width to the left. Either way it ends at its own position.
	 */
	private Animation animateInFrom(int fromDirection)
	{
		Animation aIn = null;
		switch (fromDirection) {
	    case RIGHT:
	      // Animation to come from the right
	    	aIn = new TranslateAnimation(
	              Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF,
	              0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	              Animation.RELATIVE_TO_SELF, 0.0f);
	      break;
	    case LEFT:
	      // Animation to come from the left
	    	aIn = new TranslateAnimation(
	              Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
	              0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	              Animation.RELATIVE_TO_SELF, 0.0f);
	      break;
		}
		
		// Each transition takes 900 ms and speeds up as it goes.
		aIn.setDuration(900);
		aIn.setInterpolator(new AccelerateInterpolator());		
		
		return aIn;
	}
	
	/**
	 * Mirrors animateInFrom: the view starts in place and ends one full width off to the given
	 * side. The in and out animations for a swipe share the same duration and interpolator, so the
	 * two pages move together.
	 */
	private Animation animateOutTo(int toDirection)
	{
		Animation aOut = null;
		
		switch (toDirection) {
	    case RIGHT:
	      // Animation to go out to the right
	    	aOut = new TranslateAnimation(
	              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	              +1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	              Animation.RELATIVE_TO_SELF, 0.0f);
	      break;
	    case LEFT:
	      // Animation to go out to the left
	    	aOut = new TranslateAnimation(
	              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	              -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
	              Animation.RELATIVE_TO_SELF, 0.0f);
	      break;
		}
		
		aOut.setDuration(900);
		aOut.setInterpolator(new AccelerateInterpolator());		
		
		return aOut;
	}
}
