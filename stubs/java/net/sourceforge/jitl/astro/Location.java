/*
 * Stand-in for the prayer-times library net.sourceforge.jitl, which no registry serves: a small
 * working replacement with only the members Prayer Silencer calls. A place on the earth.
 */
package net.sourceforge.jitl.astro;

public class Location {
    private final double degreeLat;
    private final double degreeLong;
    private final double gmtDiff;
    private final int dst;
    private double seaLevel;

    /**
     * @param gmtDiff hours from GMT without daylight saving, e.g. 5.5 for India
     * @param dst 1 when daylight saving adds an hour, else 0
     */
    public Location(double degreeLat, double degreeLong, double gmtDiff, int dst) {
        this.degreeLat = degreeLat;
        this.degreeLong = degreeLong;
        this.gmtDiff = gmtDiff;
        this.dst = dst;
    }

    /** @param seaLevel height above sea level in metres */
    public void setSeaLevel(double seaLevel) {
        this.seaLevel = seaLevel;
    }

    public double getDegreeLat() {
        return degreeLat;
    }

    public double getDegreeLong() {
        return degreeLong;
    }

    public double getGmtDiff() {
        return gmtDiff + dst;
    }

    public double getSeaLevel() {
        return seaLevel;
    }
}
