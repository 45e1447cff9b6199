/*
 * Holds one prayer's data, either a name with a clock time or a name with a code, plus the
 * silencing flag and the minute offsets ProfileSwitchingService adds to Time.
 */
package com.evrarel.apps.PrayerSilencer;

import android.text.format.Time;

public class PrayerTime {
    public String Name;
    public Time Time;
    public boolean IsExtremeCalculated;
    public int Code;
    public boolean IsSilenced;
    public int StartSilence;
    public int SilenceDuration;

    public PrayerTime(String name, Time time, boolean isExtremeCalculated) {
            Name = name;
            Time = time;
            IsExtremeCalculated = isExtremeCalculated;
    }
    
    public PrayerTime(String name, int code) {
            Name = name;
            Code = code;
    }

}
