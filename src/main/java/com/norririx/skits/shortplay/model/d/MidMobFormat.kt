package com.norririx.skits.shortplay.model.d

/** Ad formats as the ad events name them. */
enum class MidMobFormat {
    INTERSTITIAL,
    APPOPEN,
    REWARDED,
    REWARDED_INTERSTITIAL,
    NATIVE;

    val formatName: String get() = name
}
