package com.norririx.skits.shortplay.mobmg

/** Load and show stages the ad managers report to their listeners. */
enum class StpMobSchedule {
    LOAD_ING,
    LOAD_SUCCESS,
    LOAD_FAILURE,
    DIS_PLAY,
    SHOW_ING,
    SHOW_SUCCESS,
    SHOW_FAILURE,
    CLOSE,
    EARNED_REWARD
}
