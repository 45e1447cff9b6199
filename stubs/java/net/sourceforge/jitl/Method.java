/*
 * Stand-in for net.sourceforge.jitl (see Jitl): a calculation method, the sun's depression
 * angles for Fajr and Isha (or a fixed interval from Maghrib to Isha), the Asr school and
 * per-prayer offsets in minutes that apply while offsets are switched on.
 */
package net.sourceforge.jitl;

public class Method {
    public static final Method NONE = new Method(18, 18, 0);
    public static final Method KARACHI_HANAF = new Method(18, 18, 0);
    public static final Method NORTH_AMERICA = new Method(15, 15, 0);
    public static final Method MUSLIM_LEAGUE = new Method(18, 17, 0);
    public static final Method UMM_ALQURRA = new Method(18.5, 0, 90);
    public static final Method EGYPT_SURVEY = new Method(19.5, 17.5, 0);
    public static final Method FIXED_ISHAA = new Method(19.5, 0, 90);

    final double fajrAngle;
    final double ishaaAngle;
    /** Minutes from Maghrib to Isha; used instead of ishaaAngle when above 0. */
    final double ishaaInterval;
    Mathhab mathhab = Mathhab.SHAAFI;
    boolean offset;
    /** Offsets in minutes, in the order Fajr, Shuruq, Thuhr, Assr, Maghrib, Ishaa. */
    final double[] offsets = new double[6];

    private Method(double fajrAngle, double ishaaAngle, double ishaaInterval) {
        this.fajrAngle = fajrAngle;
        this.ishaaAngle = ishaaAngle;
        this.ishaaInterval = ishaaInterval;
    }

    public void setMathhab(Mathhab mathhab) {
        this.mathhab = mathhab;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    public void setFajrOffset(double minutes) {
        offsets[0] = minutes;
    }

    public void setThuhrOffset(double minutes) {
        offsets[2] = minutes;
    }

    public void setAssrOffset(double minutes) {
        offsets[3] = minutes;
    }

    public void setMaghribOffset(double minutes) {
        offsets[4] = minutes;
    }

    public void setIshaaOffset(double minutes) {
        offsets[5] = minutes;
    }
}
