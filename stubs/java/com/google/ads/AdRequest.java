/*
 * Stand-in for the ad service's com.google.ads.AdRequest (an ad service is not rebuilt here):
 * it only keeps the test devices the app names.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    private final Set<String> testDevices = new HashSet<String>();

    public AdRequest addTestDevice(String testDevice) {
        testDevices.add(testDevice);
        return this;
    }
}
