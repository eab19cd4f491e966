// Stand-in for the Google Mobile Ads SDK: an app-open ad that loads at once (fails offline) and shows through StandIn.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;

public class AppOpenAd {
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidEventListener;

    private AppOpenAd() {
    }

    /**
     * Ignores adUnitId and adRequest, which the SDK uses to fetch the ad; here loading succeeds
     * whenever a network is connected.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, AppOpenAdLoadCallback loadCallback) {
        StandIn.load(context, loadCallback, new AppOpenAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public void show(Activity activity) {
        StandIn.show(activity, callback, paidEventListener, null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
