package com.norririx.skits.shortplay.model.d

/** Ad event actions as the ad events name them. */
enum class MidMobAction {
    REQUEST,
    MATCHED,
    UNMATCHED,
    SHOW,
    CLICK;

    val actionName: String get() = name
}
