// Stand-in for an ad network's mediation adapter, which no registry here serves: consent goes nowhere.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    public static void setGdprConsentString(String consentString) {
    }

    public static void setGdprRequired(boolean required) {
    }

    /**
     * Always empty, so the settings above are dropped.
     */
    public static Bundle build() {
        return new Bundle();
    }
}
