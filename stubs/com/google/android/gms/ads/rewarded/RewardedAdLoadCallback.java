// Stand-in for the Google Mobile Ads SDK: told when a rewarded ad has loaded or failed.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
