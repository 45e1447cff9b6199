/*
 * Stand-in for the ad service's com.google.ads.AdView (an ad service is not rebuilt here): a
 * plain View that the free layout inflates; loadAd takes the request and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here: the real AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
