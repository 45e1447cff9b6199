/*
 * Stand-in for the prayer-times library net.sourceforge.jitl, which no registry serves: a small
 * working replacement with only the members Prayer Silencer calls. It computes the times from the
 * sun's position on the given date at the given place (declination and equation of time by the
 * approximate solar formulas published by the US Naval Observatory).
 */
package net.sourceforge.jitl;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.sourceforge.jitl.astro.Location;

public class Jitl {
    /** The sun's upper limb on the horizon, with refraction, in degrees below it. */
    private static final double SUNRISE_ANGLE = 0.833;

    private final Location location;
    private final Method method;

    public Jitl(Location location, Method method) {
        this.location = location;
        this.method = method;
    }

    public DayPrayers getPrayerTimes(GregorianCalendar date) {
        double jd = julianDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH)) - location.getDegreeLong() / 360;
        double horizon = SUNRISE_ANGLE + 0.0347 * Math.sqrt(Math.max(0, location.getSeaLevel()));

        // The sun's position at about the time of each prayer; Maghrib and Isha share one.
        double[] dawn = sunPosition(jd, 5), rise = sunPosition(jd, 6), noon = sunPosition(jd, 12);
        double[] afternoon = sunPosition(jd, 13), dusk = sunPosition(jd, 18);

        double thuhr = midDay(noon);
        double fajr = midDay(dawn) - hourAngle(dawn, -method.fajrAngle);
        double shuruq = midDay(rise) - hourAngle(rise, -horizon);
        double assr = midDay(afternoon) + hourAngle(afternoon, asrAltitude(afternoon));
        double maghrib = midDay(dusk) + hourAngle(dusk, -horizon);
        double ishaa = method.ishaaInterval > 0 ? maghrib + method.ishaaInterval / 60
                : midDay(dusk) + hourAngle(dusk, -method.ishaaAngle);

        double[] hours = {fajr, shuruq, thuhr, assr, maghrib, ishaa};
        Prayer[] prayers = new Prayer[6];
        for (int i = 0; i < 6; i++) {
            prayers[i] = new Prayer(hours[i] + (method.offset ? method.offsets[i] / 60 : 0));
        }
        return new DayPrayers(prayers);
    }

    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** Declination in degrees and equation of time in hours, at local hour t of day jd. */
    private static double[] sunPosition(double jd, double t) {
        double d = jd + t / 24 - 2451545.0;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
        double eqt = q / 15 - ra;
        eqt -= 24 * Math.floor(eqt / 24 + 0.5);
        return new double[] {Math.toDegrees(Math.asin(Math.sin(e) * Math.sin(l))), eqt};
    }

    /** Local time at which the sun, at the given position, crosses the meridian. */
    private double midDay(double[] sun) {
        return 12 + location.getGmtDiff() - location.getDegreeLong() / 15 - sun[1];
    }

    /** Hours between noon and the sun standing at the given altitude in degrees. */
    private double hourAngle(double[] sun, double altitude) {
        double decl = Math.toRadians(sun[0]);
        double lat = Math.toRadians(location.getDegreeLat());
        double cos = (Math.sin(Math.toRadians(altitude)) - Math.sin(lat) * Math.sin(decl))
                / (Math.cos(lat) * Math.cos(decl));
        // No extreme-latitude rule applies here, unlike the library: when the sun never reaches
        // the altitude, acos returns NaN and Prayer rounds that to 00:00.
        return Math.toDegrees(Math.acos(cos)) / 15;
    }

    /** The sun's altitude when a shadow is the school's ratio of lengths longer than at noon. */
    private double asrAltitude(double[] sun) {
        double decl = sun[0];
        double noonShadow = Math.tan(Math.toRadians(Math.abs(location.getDegreeLat() - decl)));
        return Math.toDegrees(Math.atan(1 / (method.mathhab.shadowRatio + noonShadow)));
    }
}
