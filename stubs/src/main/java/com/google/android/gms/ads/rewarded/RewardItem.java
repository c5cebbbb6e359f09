// Stand-in for the mobile ads SDK, which no registry here serves: the reward of a watched ad.
package com.google.android.gms.ads.rewarded;

/**
 * Lacks the SDK's getType and getAmount.
 */
public interface RewardItem {
}
