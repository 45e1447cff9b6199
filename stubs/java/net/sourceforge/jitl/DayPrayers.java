/*
 * Stand-in for net.sourceforge.jitl (see Jitl): the six times of one day.
 */
package net.sourceforge.jitl;

/**
 * Returns each of the day's six prayers by its fixed position in one array, Fajr first.
 */
public class DayPrayers {
    private final Prayer[] prayers;

    DayPrayers(Prayer[] prayers) {
        this.prayers = prayers;
    }

    public Prayer fajr() {
        return prayers[0];
    }

    public Prayer shuruq() {
        return prayers[1];
    }

    public Prayer thuhr() {
        return prayers[2];
    }

    public Prayer assr() {
        return prayers[3];
    }

    public Prayer maghrib() {
        return prayers[4];
    }

    public Prayer ishaa() {
        return prayers[5];
    }
}
