// Stand-in for the Google Mobile Ads SDK: a native ad with plain text labels.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    private final AdListener adListener;
    private OnPaidEventListener paidEventListener;
    private boolean impressed;
    private boolean destroyed;

    public NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Fixed text, unlike the SDK's NativeAd, which returns the loaded ad's assets; the icon, store
     * and media below are always null here.
     */
    public String getHeadline() {
        return "Sponsored headline";
    }

    public String getBody() {
        return "Sponsored body text";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Advertiser";
    }

    public String getStore() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public MediaContent getMediaContent() {
        return null;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidEventListener = listener;
    }

    public void destroy() {
        destroyed = true;
        paidEventListener = null;
    }

    /** Shown in a NativeAdView: one impression and its revenue per ad. */
    void recordImpression() {
        if (impressed || destroyed) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
        if (paidEventListener != null) paidEventListener.onPaidEvent(new AdValue("USD", 10_000L));
    }

    /** A tap on one of the asset views of its NativeAdView. */
    void recordClick() {
        if (!destroyed && adListener != null) adListener.onAdClicked();
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
