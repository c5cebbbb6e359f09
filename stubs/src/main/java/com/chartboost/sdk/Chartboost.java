// Stand-in for an ad network's SDK, which no registry here serves: consent goes nowhere.
package com.chartboost.sdk;

import android.content.Context;

public class Chartboost {
    public enum CBPIDataUseConsent {
        NO_BEHAVIORAL
    }

    /**
     * Ignored here, while Chartboost stores the consent.
     */
    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }
}
