package com.norririx.skits.shortplay.ads.nativeview

import android.graphics.drawable.Drawable

/** Styling of a StpNativeView: the drawable behind its text and icon views, and the CTA mode (2 shows it). */
class DrawableHolder private constructor(val drawable: Drawable?) {
    val mode: Int = 2

    class Builder {
        private var drawable: Drawable? = null

        fun withDrawable(drawable: Drawable): Builder {
            this.drawable = drawable
            return this
        }

        fun getHolder(): DrawableHolder = DrawableHolder(drawable)
    }
}
