package com.norririx.skits.shortplay.mobmg

/** What a native ad slot should do, as StpMgNativeMob.checkShow reports it. */
enum class NativeShowEnum {
    HIDE_VIEW,
    BACKGROUND,
    SHOW_READY,
    WAIT_LOOP
}
