/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no
 * registry reachable here serves. There is no ad service here: nothing is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** Completes at once: there is no ad service to set up. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener runs on the calling thread before initialize returns.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
