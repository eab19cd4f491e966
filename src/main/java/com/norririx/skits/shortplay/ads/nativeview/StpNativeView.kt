/*
 * Shows a Google native ad in a layout inflated into this frame. The constructor inflates the
 * layout, onFinishInflate caches its child views by id, and bindAd copies the NativeAd's assets
 * into those views and registers them with the NativeAdView. Shared state is the styles holder:
 * assigning it repaints asset backgrounds and decides whether the call-to-action button shows.
 * bindAd depends on onFinishInflate having run, since every view field is null until then; absent
 * ids are skipped through safe calls.
 */
package com.norririx.skits.shortplay.ads.nativeview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.norririx.skits.shortplay.R.drawable as DrawableIds
import com.norririx.skits.shortplay.R.layout as LayoutRes
import com.norririx.skits.shortplay.R.styleable as StyleableIds
import com.norririx.skits.shortplay.R.id as ViewIds

class StpNativeView : FrameLayout {
    private var nativeAd: NativeAd? = null
    private var adView: NativeAdView? = null
    private var headline: TextView? = null
    private var secondary: TextView? = null
    private var body: TextView? = null
    private var icon: ImageView? = null
    private var mediaView: MediaView? = null
    private var cta: Button? = null
    private var background: ConstraintLayout? = null

    /**
     * Each assignment, including the default one made in bindAd, immediately reapplies backgrounds
     * and CTA visibility.
     */
    var styles: DrawableHolder? = null
        set(styles) {
            field = styles
            applyBackground()
        }

    interface AdLayoutLoadListener

    fun setLayoutLoadListener(adLayoutLoadListener: AdLayoutLoadListener?) {
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : this(context, attrs, defStyle, 0)
    /**
     * The layout comes from the native_layout attribute, falling back to stp_native_view_b.
     * Recycling happens in finally, so the TypedArray is released even when inflation throws.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        val array = context.theme.obtainStyledAttributes(attrs, StyleableIds.StpNativeView, 0, 0)
        try {
            val layout_res = array.getResourceId(StyleableIds.StpNativeView_native_layout, LayoutRes.stp_native_view_b)
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(layout_res, this)
        } finally {
            array.recycle()
        }
    }

    /**
     * True only when a store name exists and no advertiser does. Store "X" with advertiser null
     * gives true; when both are present it gives false, and bindAd shows the advertiser instead.
     */
    fun isStoreListing(nativeAd: NativeAd): Boolean {
        val store = nativeAd.store
        val advertiser = nativeAd.advertiser
        return (!TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser))
    }

    private fun applyBackground() {
        // With no holder, neither backgrounds nor CTA visibility change.
        val d = styles ?: return
        val drawable = d.drawable

        // One drawable instance is shared by the text and icon views, while the media view always
        // gets its own fixed resource.
        if (drawable != null) {
            headline?.setBackground(drawable)
            secondary?.setBackground(drawable)
            body?.setBackground(drawable)
            mediaView?.setBackgroundResource(DrawableIds.stpad_media)
            icon?.setBackground(drawable)
        }
        updateCtaVisibility(d.mode)
    }

    /**
     * Only mode 2 shows the button. Any other value, for example 0, hides it. Nothing happens when
     * the layout has no cta view.
     */
    fun updateCtaVisibility(mode: Int) {
        val ctaView = cta ?: return

        when (mode) {
            2 -> {
                ctaView.visibility = View.VISIBLE
                ctaView.setBackgroundResource(DrawableIds.stpad_base)
            }

            else -> ctaView.visibility = View.GONE
        }
    }

    fun bindAd(nativeAd: NativeAd, drawableId: Int) {
        // A transparent default is installed so the setter runs before binding. The resulting CTA
        // visibility depends on the mode the builder leaves in the holder.
        if (styles == null) {
            val drawable = ColorDrawable().apply { setColor(Color.TRANSPARENT) }
            styles = DrawableHolder.Builder().withDrawable(drawable).getHolder()
        }
        this.nativeAd = nativeAd
        val store = nativeAd.store
        val advertiser = nativeAd.advertiser
        val ad_title = nativeAd.headline
        val ad_description = nativeAd.body
        val ad_button = nativeAd.callToAction
        val img = nativeAd.icon
        background?.setBackgroundResource(drawableId)
        adView?.setCallToActionView(cta)
        adView?.setHeadlineView(headline)
        // Media is registered only while visible and backed by content. Once hidden here, later
        // binds skip media entirely.
        if (mediaView?.getVisibility() == VISIBLE) {
            if (nativeAd.mediaContent != null) {
                adView?.setMediaView(mediaView)
            } else {
                mediaView?.setVisibility(GONE)
            }
        }
        headline?.text = ad_title
        cta?.text = ad_button
        if (secondary != null) {
            secondary?.visibility = VISIBLE
            // When neither store nor advertiser applies, the view stays visible with empty text
            // and is not registered.
            var second_text = ""
            if (isStoreListing(nativeAd)) {
                second_text = store.toString()
                adView?.setStoreView(secondary)
            } else if (!TextUtils.isEmpty(advertiser)) {
                second_text = advertiser.toString()
                adView?.setAdvertiserView(secondary)
            }
            secondary?.text = second_text
        }
        if (img != null) {
            icon?.setVisibility(VISIBLE)
            icon?.setImageDrawable(img.drawable)
        } else {
            icon?.setVisibility(GONE)
        }
        if (body != null) {
            body?.text = ad_description
            adView?.setBodyView(body)
        }
        // The ad is attached only after all asset views are registered.
        adView?.setNativeAd(nativeAd)
        adView?.rootView?.requestLayout()
    }

    /**
     * An id missing from the chosen layout leaves its field null.
     */
    override fun onFinishInflate() {
        adView = findViewById(ViewIds.native_ad_view)
        headline = findViewById(ViewIds.primary)
        secondary = findViewById(ViewIds.secondary)
        body = findViewById(ViewIds.body)
        cta = findViewById(ViewIds.cta)
        icon = findViewById(ViewIds.icon)
        mediaView = findViewById(ViewIds.media_view)
        background = findViewById(ViewIds.background)
        super.onFinishInflate()
    }
}
