/*
 * Stand-in for the ad service's com.google.ads.AdRequest (an ad service is not rebuilt here):
 * it takes the test devices the app names and asks for nothing.
 */
package com.google.ads;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    /**
     * The device id is ignored here, while the real AdRequest records it.
     */
    public AdRequest addTestDevice(String testDevice) {
        return this;
    }
}
