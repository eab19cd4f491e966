// Stand-in for the Google Mobile Ads SDK: the view a native ad is shown in.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(View view) {
        registerAssetView(view);
    }

    public void setBodyView(View view) {
        registerAssetView(view);
    }

    public void setCallToActionView(View view) {
        registerAssetView(view);
    }

    public void setAdvertiserView(View view) {
        registerAssetView(view);
    }

    public void setStoreView(View view) {
        registerAssetView(view);
    }

    public void setMediaView(MediaView view) {
        registerAssetView(view);
    }

    /** Binds the ad; its impression is recorded on the next turn of the main loop. */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        new Handler(Looper.getMainLooper()).post(ad::recordImpression);
    }

    private void registerAssetView(View view) {
        if (view != null) {
            view.setOnClickListener(v -> {
                if (nativeAd != null) nativeAd.recordClick();
            });
        }
    }
}
