// Stand-in for the Google Mobile Ads SDK: a rewarded interstitial that loads at once (fails offline) and shows through StandIn.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidEventListener;

    private RewardedInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedInterstitialAdLoadCallback loadCallback) {
        StandIn.load(context, loadCallback, new RewardedInterstitialAd(adUnitId));
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    /**
     * Every show grants the reward at once, before the dismiss callback, whereas the SDK calls the
     * listener only once the user has earned the reward.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        StandIn.show(activity, callback, paidEventListener, () -> rewardListener.onUserEarnedReward(new RewardItem() {
        }));
    }
}
