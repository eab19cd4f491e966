// Stand-in for the Google Mobile Ads SDK: the reward handed to the earned-reward listener.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
