// Stand-in for an ad network's mediation adapter, which no registry here serves: only its class is named.
package com.jirbo.adcolony;

/**
 * Implements no adapter here.
 */
public class AdColonyAdapter {
}
