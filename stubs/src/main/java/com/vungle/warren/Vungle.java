// Stand-in for an ad network's SDK, which no registry here serves: only its consent values are named.
package com.vungle.warren;

public class Vungle {
    public enum Consent {
        /**
         * Lacks the SDK's OPTED_OUT.
         */
        OPTED_IN
    }
}
