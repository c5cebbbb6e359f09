// Stand-in for an ad network's mediation adapter, which no registry here serves: consent goes nowhere.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    /**
     * Ignored here, while Vungle records the consent.
     */
    public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion) {
    }
}
