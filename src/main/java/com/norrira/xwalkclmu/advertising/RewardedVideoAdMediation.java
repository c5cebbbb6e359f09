/*
 * Gates music downloads behind a rewarded video ad. The constructor sets consent options for the
 * ad mediation networks and starts loading the first ad. showRewardedVideo() either shows a loaded
 * ad and starts the download once the reward is earned, or downloads at once when no ad is ready
 * or the JSON marks a file update. Closing an ad starts loading the next one. Playback that was
 * running before an ad is paused while it shows and resumed afterwards. Each download runs on its
 * own thread through DownloadFiles.
 */
package com.norrira.xwalkclmu.advertising;

import android.support.annotation.NonNull;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.norrira.xwalkclmu.MainActivity;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

public class RewardedVideoAdMediation {

    private RewardedAd rewardedAd;
    private MainActivity mainActivity;
    /**
     * Holds the JSON of the latest showRewardedVideo() call, which both no-ad branches download
     * from.
     */
    private String m_sDownloadJSON = "";
    /**
     * Set from the player state each time an ad is about to be shown, then read by
     * restartPlayback() after that ad closes or fails to show.
     */
    private boolean m_bRestartPlayback = false;

    public RewardedVideoAdMediation(MainActivity mainActivityIn) {
        mainActivity = mainActivityIn;

        VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
        AdColonyBundleBuilder.setGdprConsentString("1");
        AdColonyBundleBuilder.setGdprRequired(true);
        new PublisherAdRequest.Builder()
                .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                .build();
        Chartboost.setPIDataUseConsent(mainActivity, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);

        // Loading is asynchronous. Until it completes, isLoaded() is false and showRewardedVideo()
        // downloads without an ad.
        rewardedAd = createAndLoadRewardedAdAdmob();
    }

    /**
     * Builds a new RewardedAd on every call and starts its load; callers store the result in the
     * field, replacing the previous ad object.
     */
    public RewardedAd createAndLoadRewardedAdAdmob() {
        RewardedAd admobRewardedAd = new RewardedAd(mainActivity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
                Log.d("TAG", "Ad successfully loaded.");
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // The error code only chooses the log message. No retry happens here; the next
                // load comes from an ad closing or from the not-loaded branch of
                // showRewardedVideo().
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        // The ad request was invalid; for instance, the ad unit ID was incorrect.
                        Log.d("TAG", "The ad request was invalid; for instance, the ad unit ID was incorrect.");
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        // The ad request was unsuccessful due to network connectivity.
                        Log.d("TAG", "The ad request was unsuccessful due to network connectivity.");
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        // The ad request was successful, but no ad was returned due to lack of ad inventory.
                        Log.d("TAG", "The ad request was successful, but no ad was returned due to lack of ad inventory.");
                        break;
                    default:
                        break;
                }
                Log.d("TAG", "Ad failed to load.");
            }
        };

        AdRequest rewardedAdRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build())
                .build();
        admobRewardedAd.loadAd(rewardedAdRequest, adLoadCallback);

        return admobRewardedAd;
    }

    public void showRewardedVideo(String sDownloadJSON) {
        // onUserEarnedReward downloads this call's JSON, even when a later call replaces the field.
        m_sDownloadJSON = sDownloadJSON;

        // A music file update is downloaded directly, without an ad
        if (!isMusicFileUpdate(sDownloadJSON)) {
            // Show the ad; the download starts once the user earned the reward
            if (rewardedAd.isLoaded()) {
                // Reset for every shown ad so an earlier ad's state does not carry over; playback
                // resumes only if it was running when this ad started.
                m_bRestartPlayback = false;
                if (mainActivity.getPlayingStatus()) {
                    m_bRestartPlayback = true;
                }

                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                        Log.d("TAG", "The rewarded ad opened.");
                        // This pause pairs with restartPlayback() in the closed and failed-to-show
                        // callbacks.
                        mainActivity.javascriptPlayerPause();
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                        Log.d("TAG", "The rewarded ad closed.");
                        // The next ad starts loading as soon as this one closes, before playback
                        // resumes.
                        rewardedAd = createAndLoadRewardedAdAdmob();
                        restartPlayback();
                    }

                    // The download starts only when the reward is earned, which can happen before
                    // the ad closes; closing without a reward downloads nothing.
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem reward) {
                        // User earned reward.
                        DownloadFile(sDownloadJSON, false);
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad was not shown.
                        Log.d("TAG", "The rewarded ad failed.");
                        // No new ad is loaded on this path, so the same ad object stays in the
                        // field.
                        restartPlayback();
                    }
                };
                rewardedAd.show(mainActivity, adCallback);
            } else {
                Log.d("TAG", "The rewarded ad wasn't loaded yet.");
                // The download still starts without an ad, and a fresh load begins so a later call
                // may show one.
                rewardedAd = createAndLoadRewardedAdAdmob();
                DownloadFile(m_sDownloadJSON, false);
            }
        } else {
            // This is just a music file update, so no ad is shown
            DownloadFile(m_sDownloadJSON, true);
        }
    }

    /**
     * Resumes playback only when the player was running at the moment the ad was shown.
     */
    private void restartPlayback() {
        if (m_bRestartPlayback)
            mainActivity.javascriptPlayerPlay();
    }

    /**
     * Each call starts its own thread and keeps no reference to it, so downloads are not tracked
     * after they start.
     */
    public void DownloadFile(String sDownloadJSON, boolean bIsDownloadUpdate) {
        DownloadFiles dl = new DownloadFiles(sDownloadJSON, mainActivity, bIsDownloadUpdate);
        new Thread(dl).start();
    }

    /**
     * A throwaway DownloadFiles instance is used only for its JSON check; constructing it starts
     * no download.
     */
    private boolean isMusicFileUpdate(String sDownloadJSON) {
        DownloadFiles dl = new DownloadFiles(sDownloadJSON, mainActivity, false);
        return dl.isDownloadUpdate(sDownloadJSON);
    }
}
