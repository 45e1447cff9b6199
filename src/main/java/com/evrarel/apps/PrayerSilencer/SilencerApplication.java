package com.evrarel.apps.PrayerSilencer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.sourceforge.jitl.DayPrayers;
import net.sourceforge.jitl.Jitl;
import net.sourceforge.jitl.Mathhab;
import net.sourceforge.jitl.Method;
import net.sourceforge.jitl.astro.Location;

/**
 * Defines the application object that maintains shared functionality across the Activities
 * of the application.
 */
public class SilencerApplication extends Application {

  /**
   * Keys for Preferences
   */
  public final String TAG = "PrayerSilencer";
  /**
   * Milliseconds in one minute.
   */
  public final int MINUTE = 60000; // a minute
  public String TIMES_INVALID = "com.example.apps.PrayerSilencer.TIMES_INVALID";
  public String WIDGET_MAIN = "com.example.apps.PrayerSilencer.WIDGET_MAIN";
  public final String PREFS_NAME = "com.example.apps.PrayerSilencer_preferences";
  public final String PREF_LATITUDE = "Latitude";
  public final String PREF_LONGITUDE = "Longitude";
  public final String PREF_ELEVATION = "Elevation";
  public final String PREF_LOCATION = "geocodedLocation";
  public final String PREF_LOCATION_NAME = "locationName";
  public final String PREF_CALCULATION_METHOD = "standardCalculationMethod";
  public final String PREF_ASR_METHOD = "asrCalculationMethod";
  public final String PREF_FAJR_ADJUSTMENT = "fajrAdjustment";
  public final String PREF_DHUR_ADJUSTMENT = "dhurAdjustment";
  public final String PREF_ASR_ADJUSTMENT = "asrAdjustment";
  public final String PREF_MAGHRIB_ADJUSTMENT = "maghribAdjustment";
  public final String PREF_ISHA_ADJUSTMENT = "ishaAdjustment";
  public final String PREF_SILENCE_TYPE = "silenceType";
  public final String PREF_FAJR_SILENCE = "fajrSilenceEnabled";
  public final String PREF_DHUR_SILENCE = "dhurSilenceEnabled";
  public final String PREF_JUMAH_SILENCE = "jumahSilenceEnabled";
  public final String PREF_ASR_SILENCE = "asrSilenceEnabled";
  public final String PREF_MAGHRIB_SILENCE = "maghribSilenceEnabled";
  public final String PREF_ISHA_SILENCE = "ishaSilenceEnabled";
  public final String PREF_FAJR_START = "fajrSilenceStart";
  public final String PREF_FAJR_DURATION = "fajrSilenceDuration";
  public final String PREF_DHUR_START = "dhurSilenceStart";
  public final String PREF_DHUR_DURATION = "dhurSilenceDuration";
  public final String PREF_JUMAH_START = "jumahSilenceStart";
  public final String PREF_JUMAH_DURATION = "jumahSilenceDuration";
  public final String PREF_ASR_START = "asrSilenceStart";
  public final String PREF_ASR_DURATION = "asrSilenceDuration";
  public final String PREF_MAGHRIB_START = "maghribSilenceStart";
  public final String PREF_MAGHRIB_DURATION = "maghribSilenceDuration";
  public final String PREF_ISHA_START = "ishaSilenceStart";
  public final String PREF_ISHA_DURATION = "ishaSilenceDuration";
  public final String PREF_SERVICE_ENABLED = "serviceEnabled";
  public final String PREF_NOTIFICATIONS_ENABLED = "notificationsEnabled";
  public final String PREF_SATELITTE_VIEW_ENABLED = "satelliteViewEnabled";
  public final String PREF_SENSOR_DELAY = "sensorDelay";
  public final String PREF_TRUE_NORTH_ENABLED = "trueNorthEnabled";
  public final String PREF_DHUR_FIXED = "isDhurFixed";
  public final String PREF_JUMAH_FIXED = "isJumahFixed";
  public final String PREF_ISHA_FIXED = "isIshaFixed";
  public final String PREF_DHUR_TIME = "dhurFixedTime";
  public final String PREF_JUMAH_TIME = "jumahFixedTime";
  public final String PREF_ISHA_TIME = "ishaFixedTime";

  /**
   * Constants sent to the OnAlarmReceiver on each alarm invocation.  These constants control
   * which of 2 days to include in that day's prayer times (potentially used for silencing)
   */
  public final String CALCULATION_DAY = "com.example.apps.PrayerSilencer.CalculationDay";
  /**
   * Values carried under CALCULATION_DAY to select which day the receiver computes.
   */
  public final int CALCULATION_TODAY = 0;
  public final int CALCULATION_TOMMOROW = 1;

  /**
   * Constants sent to the OnAlarmReceiver on each alarm invocation to a) define the
   * alarm name b) define actions to be taken when the Alarm.
   */
  public final String PARM_REQUEST_TYPE = "com.example.apps.PrayerSilencer.RequestType";
  /**
   * Values carried under PARM_REQUEST_TYPE. INIT is sent only by updateService here.
   */
  public final int PARM_REQUEST_INIT = 1;
  public final int PARM_REQUEST_NORMAL = 2;
  public final int PARM_REQUEST_SILENT = 3;
  public final String PARM_NEXT_PRAYER = "com.example.apps.PrayerSilencer.NextPrayer";
  /**
   * Values carried under PARM_NEXT_PRAYER, matching positions in the array from updatePrayerTimes.
   */
  public final int PARM_FAJR = 0;
  public final int PARM_SUNRISE = 1;
  public final int PARM_DHUR = 2;
  public final int PARM_ASR = 3;
  public final int PARM_MAGHRIB = 4;
  public final int PARM_ISHA = 5;
  public final int NONE = 0;

  public final int DIALOG_ABOUT = 1;
  public final int DIALOG_VISIT_WEBSITE = -1;
  public final int DIALOG_SEND_FEEDBACK = -3;
  public final int DIALOG_FIRST_RUN = 10;
  public int SCREEN_FIRST = 1;
  public int SCREEN_SECOND = 2;
  public final int SHAFI = 1;
  public final int HANAFI = 2;

  /**
   * Calculation method constants
   */
  public final int UNIVERSITY_OF_ISLAMIC_SCIENCES_KARACHI = 1;
  public final int ISLAMIC_SCOIETY_OF_NORTH_AMERICA = 2;
  public final int MUSLIM_WORLD_LEAGUE = 3;
  public final int UMM_AL_QURAA = 4;
  public final int EGYPTIAN_GENERAL_AUTHORITY_OF_SURVEY = 5;
  public final int FIXED_ISHA_INTERVAL = 6;
  public boolean preferenceChanged = false;

  @Override
  public void onCreate() {
    Log.i(TAG, "PrayerSilencer application has started");
    // Every process start schedules the init alarm, so silencing resumes after the app is killed
    // or the device restarts the process.
    updateService(true);
  }

  @Override
  public void onTerminate() {
  }

  /**
   * Schedules the on alarm receiver to start after 3 minutes
   * or stops the alarm receiver and all associated services
   * @param serviceEnabled whether to schedule or cancel the alarm
   */
  private void updateService(boolean serviceEnabled) {
    if (serviceEnabled) {
      AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

      Intent i = new Intent(this, OnAlarmReceiver.class);

      i.putExtra(PARM_REQUEST_TYPE, PARM_REQUEST_INIT);
      i.putExtra(PARM_NEXT_PRAYER, NONE);

      // FLAG_UPDATE_CURRENT makes an existing PendingIntent for this receiver carry these new
      // extras.
      PendingIntent pi =
          PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
      Log.i(TAG, "Service will be started in 3 minutes");
      // 180000 ms is 3 minutes. RTC_WAKEUP fires even if the device sleeps. Setting an alarm with
      // an equal PendingIntent replaces any pending one, so each process start pushes the init
      // alarm 3 minutes out.
      mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
          + 180000L, pi);
    } else {
      AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(this, OnAlarmReceiver.class);
      // The intent must match the scheduled one (same receiver, request code 0) for cancel to find
      // it. Extras are ignored when PendingIntents are compared, so none are needed here.
      PendingIntent pi =
          PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

      Log.i(TAG, "Service is stopping. Next Alarm has been cancelled.");
      mgr.cancel(pi);
    }
  }

  public boolean unlockKeyPurchased() {
    return true;
  }

  public boolean isInFreeMode(Context context) {
    String freeApplication = "com.example.apps.PrayerSilencer";
    String proKey = "com.example.apps.PrayerSilencerPro";
    // SIGNATURE_MATCH is returned only when both packages are installed and share a signing
    // certificate. When the Pro package is absent, this reports free mode.
    int sigMatch = context.getPackageManager().checkSignatures(freeApplication, proKey);
    return sigMatch != PackageManager.SIGNATURE_MATCH;
  }

  public boolean adsAreDisabled() {
    // An "admob" entry in the hosts file indicates that someone is trying to
    // disable the AdMob ads by redirecting requests.
    BufferedReader in;
    String str;

    try {
      in = new BufferedReader(new FileReader("/etc/hosts"));
      while ((str = in.readLine()) != null) {
        if (str.contains("admob")) {
          return true;
        }
      }
    } catch (IOException e) {
      Log.i(TAG, "Error reading hosts file", e);
    }

    return false;
  }

  /**
   * Determines if the location has been set by providing latitude and longitude.
   * @param settings The preferences for the current application
   * @return true if both latitude and longitude are non-zero
   */
  public boolean isLocationSet(SharedPreferences settings) {
    float longitude = Float.parseFloat(settings.getString(PREF_LONGITUDE, "0"));
    float latitude = Float.parseFloat(settings.getString(PREF_LATITUDE, "0"));
    // A location lying exactly on the equator or the prime meridian counts as unset. Non-numeric
    // stored strings throw NumberFormatException.
    return longitude != 0 && latitude != 0;
  }

  /**
   * Determines the prayer times for the location and preferences passed
   * @param settings The preferences for the current application
   * @param date The date for which to calculate prayer times
   * @param forSilencing Indicates if the prayer times are going to be used to silence the phone
   * @return the prayer times for the given date
   */
  public PrayerTime[] getPrayerTimes(SharedPreferences settings, Calendar date, boolean forSilencing) {
    Location location = getLocation(settings);
    Method method = getMethod(settings);
    Jitl jitl = new Jitl(location, method);

    // The cast requires callers to pass a GregorianCalendar. Any other Calendar subclass throws
    // ClassCastException here.
    DayPrayers prayers = jitl.getPrayerTimes((GregorianCalendar) date);
    return updatePrayerTimes(settings, date, prayers, forSilencing);
  }

  /**
   * Creates a location from the string representations stored in preferences
   * @param settings The preferences for the current application
   * @return the configured location
   */
  public Location getLocation(SharedPreferences settings) {
    double longitude = Double.parseDouble(settings.getString(PREF_LONGITUDE, "0"));
    double latitude = Double.parseDouble(settings.getString(PREF_LATITUDE, "0"));
    double elevation = Double.parseDouble(settings.getString(PREF_ELEVATION, "0"));
    int dst = 0;
    if (isInDst()) {
      dst = 1;
    }
    // The Location constructor takes latitude before longitude, although the preferences are read
    // in the opposite order. An unset location computes times for 0,0.
    Location location = new Location(latitude, longitude, getTimeDifference(), dst);
    location.setSeaLevel(elevation);
    return location;
  }

  private Mathhab getMathhab(int mathhabSetting) {
    // Any value other than SHAFI, including unknown ones, maps to Hanafi.
    return mathhabSetting == SHAFI ? Mathhab.SHAAFI : Mathhab.HANAFI;
  }

  /**
   * Creates a Method from the string representations stored in preferences
   * @param settings The preferences for the current application
   * @return the configured calculation method
   */
  private Method getMethod(SharedPreferences settings) {
    Method method = Method.NONE;
    // A stored method outside 1..6 leaves Method.NONE, and its mathhab and offsets are then set on
    // that shared constant. The defaults are Karachi (1) and Hanafi (2).
    int prayerMethod = Integer.parseInt(settings.getString(PREF_CALCULATION_METHOD, "1"));
    int mathab = Integer.parseInt(settings.getString(PREF_ASR_METHOD, "2"));
    double fajrAdjustment = Double.parseDouble(settings.getString(PREF_FAJR_ADJUSTMENT, "0"));
    double dhurAdjustment = Double.parseDouble(settings.getString(PREF_DHUR_ADJUSTMENT, "0"));
    double asrAdjustment = Double.parseDouble(settings.getString(PREF_ASR_ADJUSTMENT, "0"));
    double maghribAdjustment = Double.parseDouble(settings.getString(PREF_MAGHRIB_ADJUSTMENT, "0"));
    double ishaAdjustment = Double.parseDouble(settings.getString(PREF_ISHA_ADJUSTMENT, "0"));

    switch (prayerMethod) {
      case UNIVERSITY_OF_ISLAMIC_SCIENCES_KARACHI:
        method = Method.KARACHI_HANAF;
        break;
      case ISLAMIC_SCOIETY_OF_NORTH_AMERICA:
        method = Method.NORTH_AMERICA;
        break;
      case MUSLIM_WORLD_LEAGUE:
        method = Method.MUSLIM_LEAGUE;
        break;
      case UMM_AL_QURAA:
        method = Method.UMM_ALQURRA;
        break;
      case EGYPTIAN_GENERAL_AUTHORITY_OF_SURVEY:
        method = Method.EGYPT_SURVEY;
        break;
      case FIXED_ISHA_INTERVAL:
        method = Method.FIXED_ISHAA;
        break;
    }

    method.setMathhab(getMathhab(mathab));

    // Offsets are switched on before the per-prayer adjustments are applied. The adjustments are
    // parsed as doubles, so non-numeric strings throw here.
    method.setOffset(true);
    method.setFajrOffset(fajrAdjustment);
    method.setThuhrOffset(dhurAdjustment);
    method.setAssrOffset(asrAdjustment);
    method.setMaghribOffset(maghribAdjustment);
    method.setIshaaOffset(ishaAdjustment);

    return method;
  }

  /**
   * Sets the hour and minute on the given date and converts it to a Time object
   * @param date the date to update
   * @param hour the hour of day
   * @param minute the minute
   * @return the resulting Time
   */
  private Time convertPrayerTime(Calendar date, int hour, int minute) {
    // This mutates the caller's Calendar in place, so after each call date holds that prayer's
    // hour and minute. Seconds and milliseconds already in date are kept in the resulting Time.
    date.set(Calendar.HOUR_OF_DAY, hour);
    date.set(Calendar.MINUTE, minute);

    Time time = new Time();
    time.set(date.getTimeInMillis());
    return time;
  }

  /**
   * Updates PrayerTimes to be used by the application from preferences
   * @param settings The preferences for the current application
   * @param date The date for which the prayer times apply
   * @param prayers The calculated prayer times
   * @param forSilencing Indicates if the prayer times are going to be used to silence the phone
   * @return the prayer times in order Fajr, Sunrise, Dhur, Asr, Maghrib, Isha
   */
  private PrayerTime[] updatePrayerTimes(SharedPreferences settings,
                                         Calendar date,
                                         DayPrayers prayers,
                                         boolean forSilencing) {

    PrayerTime fajr = new PrayerTime("Fajr", PARM_FAJR);
    fajr.Time = convertPrayerTime(date, prayers.fajr().getHour(), prayers.fajr().getMinute());
    fajr.IsSilenced = settings.getBoolean(PREF_FAJR_SILENCE, false);
    fajr.StartSilence = Integer.parseInt(settings.getString(PREF_FAJR_START, "0"));
    fajr.SilenceDuration = Integer.parseInt(settings.getString(PREF_FAJR_DURATION, "10"));

    PrayerTime sunrise = new PrayerTime("Sunrise", PARM_SUNRISE);
    sunrise.Time = convertPrayerTime(date, prayers.shuruq().getHour(), prayers.shuruq().getMinute());
    // Sunrise is never silenced. Its start and duration are not read from preferences.
    sunrise.IsSilenced = false;

    PrayerTime zhur = new PrayerTime("Dhur", PARM_DHUR);

    // only change the Dhur time when it is used for silencing
    if (forSilencing && date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {

      // check for Jumah specifically and change the Dhur time
      if (settings.getBoolean(PREF_JUMAH_FIXED, false)) {
        // Fixed times are stored as "HH:mm" in 24-hour form. A value without ':' or with
        // non-numeric parts throws an exception when it is split and parsed.
        String fixedTime = settings.getString(PREF_JUMAH_TIME, "13:25");
        zhur.Time = convertPrayerTime(date,
                Integer.valueOf(fixedTime.split(":")[0]),
                Integer.valueOf(fixedTime.split(":")[1]));
      } else {
        zhur.Time = convertPrayerTime(date, prayers.thuhr().getHour(), prayers.thuhr().getMinute());
      }

      // Always a Friday, so never a normal dhur
      zhur.IsSilenced = settings.getBoolean(PREF_JUMAH_SILENCE, false);
      zhur.StartSilence = Integer.parseInt(settings.getString(PREF_JUMAH_START, "0"));
      zhur.SilenceDuration = Integer.parseInt(settings.getString(PREF_JUMAH_DURATION, "10"));
    } else {

      // check to see if we should change the Dhur time to a fixed time
      if (forSilencing && settings.getBoolean(PREF_DHUR_FIXED, false)) {
        String dhurFixedTime = settings.getString(PREF_DHUR_TIME, "13:30");
        zhur.Time = convertPrayerTime(date,
                Integer.valueOf(dhurFixedTime.split(":")[0]),
                Integer.valueOf(dhurFixedTime.split(":")[1]));
        zhur.IsSilenced = settings.getBoolean(PREF_DHUR_SILENCE, false);
        zhur.StartSilence = Integer.parseInt(settings.getString(PREF_DHUR_START, "0"));
        zhur.SilenceDuration = Integer.parseInt(settings.getString(PREF_DHUR_DURATION, "10"));
      } else {
        zhur.Time = convertPrayerTime(date, prayers.thuhr().getHour(), prayers.thuhr().getMinute());
        zhur.IsSilenced = settings.getBoolean(PREF_DHUR_SILENCE, false);
        zhur.StartSilence = Integer.parseInt(settings.getString(PREF_DHUR_START, "0"));
        zhur.SilenceDuration = Integer.parseInt(settings.getString(PREF_DHUR_DURATION, "10"));
      }
    }

    PrayerTime asr = new PrayerTime("Asr", PARM_ASR);
    asr.Time = convertPrayerTime(date, prayers.assr().getHour(), prayers.assr().getMinute());
    asr.IsSilenced = settings.getBoolean(PREF_ASR_SILENCE, false);
    asr.StartSilence = Integer.parseInt(settings.getString(PREF_ASR_START, "0"));
    asr.SilenceDuration = Integer.parseInt(settings.getString(PREF_ASR_DURATION, "10"));

    PrayerTime maghrib = new PrayerTime("Maghrib", PARM_MAGHRIB);
    maghrib.Time = convertPrayerTime(date, prayers.maghrib().getHour(), prayers.maghrib().getMinute());
    maghrib.IsSilenced = settings.getBoolean(PREF_MAGHRIB_SILENCE, false);
    maghrib.StartSilence = Integer.parseInt(settings.getString(PREF_MAGHRIB_START, "0"));
    maghrib.SilenceDuration = Integer.parseInt(settings.getString(PREF_MAGHRIB_DURATION, "10"));

    PrayerTime isha = new PrayerTime("Isha", PARM_ISHA);

    // only use the fixed Isha time when determining the next silence period
    if (forSilencing && settings.getBoolean(PREF_ISHA_FIXED, false)) {
      String fixedTime = settings.getString(PREF_ISHA_TIME, "20:30");
      isha.Time = convertPrayerTime(date,
              Integer.valueOf(fixedTime.split(":")[0]),
              Integer.valueOf(fixedTime.split(":")[1]));
    } else {
      isha.Time = convertPrayerTime(date, prayers.ishaa().getHour(), prayers.ishaa().getMinute());
    }
    isha.IsSilenced = settings.getBoolean(PREF_ISHA_SILENCE, false);
    isha.StartSilence = Integer.parseInt(settings.getString(PREF_ISHA_START, "0"));
    isha.SilenceDuration = Integer.parseInt(settings.getString(PREF_ISHA_DURATION, "10"));

    // The array index of each entry equals its PARM_ constant (Fajr 0 through Isha 5), so callers
    // can index by PARM_ value. Keep this order in step with those constants.
    PrayerTime prayerTimes[] = {fajr, sunrise, zhur, asr, maghrib, isha};
    return prayerTimes;
  }

  private boolean isInDst() {
    Calendar calendar = GregorianCalendar.getInstance();
    return calendar.getTimeZone().inDaylightTime(calendar.getTime());
  }

  private double getTimeDifference() {
    Calendar calendar = GregorianCalendar.getInstance();
    // ZONE_OFFSET is the raw zone offset without daylight saving, which getLocation passes
    // separately as the dst flag. For example, -18000000 ms gives -5 and 19800000 ms (India) 5.5.
    return calendar.get(Calendar.ZONE_OFFSET) / (60.0 * 60 * 1000);
  }
}
