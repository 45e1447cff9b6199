/*
 * Stand-in for net.sourceforge.jitl (see Jitl): the school that sets the time of Asr, when an
 * object's shadow is one (Shafi) or two (Hanafi) lengths longer than at noon.
 */
package net.sourceforge.jitl;

public enum Mathhab {
    SHAAFI(1), HANAFI(2);

    final int shadowRatio;

    Mathhab(int shadowRatio) {
        this.shadowRatio = shadowRatio;
    }
}
