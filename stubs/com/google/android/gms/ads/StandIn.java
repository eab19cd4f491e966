// Stand-in for the Google Mobile Ads SDK: what its full-screen ads share (no network, no ad; a shown ad is a view over the activity that a tap clicks, closed on the next turn of the main loop).
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public final class StandIn {
    private StandIn() {
    }

    /** Loads a full-screen ad on the next turn of the main loop: a network error while the device is offline, else the ad. */
    public static <T> void load(Context context, AdLoadCallback<T> loadCallback, T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            if (network != null && network.isConnected()) loadCallback.onAdLoaded(ad);
            else loadCallback.onAdFailedToLoad(new LoadAdError(2, "Network error"));
        });
    }

    /** Shows a full-screen ad: showed, impression, its revenue, the reward (if any), then dismissed. */
    public static void show(Activity activity, FullScreenContentCallback callback, OnPaidEventListener paidEventListener,
                            Runnable reward) {
        FullScreenContentCallback cb = callback != null ? callback : new FullScreenContentCallback() {
        };
        View ad = new View(activity);
        ad.setContentDescription("Advertisement");
        ad.setOnClickListener(v -> cb.onAdClicked());
        ViewGroup content = activity.getWindow() == null ? null : activity.findViewById(android.R.id.content);
        if (content != null) content.addView(ad, new ViewGroup.LayoutParams(-1, -1));
        cb.onAdShowedFullScreenContent();
        cb.onAdImpression();
        if (paidEventListener != null) paidEventListener.onPaidEvent(new AdValue("USD", 10_000L));
        if (reward != null) reward.run();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (content != null) content.removeView(ad);
            cb.onAdDismissedFullScreenContent();
        });
    }
}
