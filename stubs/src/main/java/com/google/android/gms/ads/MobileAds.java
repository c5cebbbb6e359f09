// Stand-in for the mobile ads SDK, which no registry here serves: there is no ad network to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Starts nothing, unlike the SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
