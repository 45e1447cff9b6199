/*
 * Stand-in for net.sourceforge.jitl (see Jitl): one prayer's local time, to the nearest minute.
 */
package net.sourceforge.jitl;

public class Prayer {
    private final int hour;
    private final int minute;

    Prayer(double hours) {
        long minutes = Math.round(hours * 60);
        minutes = ((minutes % 1440) + 1440) % 1440;
        hour = (int) (minutes / 60);
        minute = (int) (minutes % 60);
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
