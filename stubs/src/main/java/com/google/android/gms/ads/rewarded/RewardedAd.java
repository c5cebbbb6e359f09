// Stand-in for the mobile ads SDK, which no registry here serves. There is no ad network here: a load
// reports ERROR_CODE_NO_FILL. Only a test's own call to setAdsFill(true) makes loads fill; a filled ad
// shows once, opening, rewarding and closing in turn.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private static boolean adsFill = false;
    private boolean loaded = false;

    public RewardedAd(Context context, String adUnitId) {
    }

    public static void setAdsFill(boolean fill) {
        adsFill = fill;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        // Answers at once from adsFill, where the SDK fetches an ad asynchronously.
        loaded = adsFill;
        if (loaded) {
            callback.onRewardedAdLoaded();
        } else {
            callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        // Shows even when nothing was loaded, where the SDK would report a failure.
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
        });
        callback.onRewardedAdClosed();
    }
}
