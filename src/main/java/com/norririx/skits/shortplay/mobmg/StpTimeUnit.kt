package com.norririx.skits.shortplay.mobmg

/** Units of the show and click cap windows; value is the server's string for the unit. */
enum class StpTimeUnit(val value: String, val millis: Long) {
    MINUTE("minute", 60_000L),
    HOUR("hour", 3_600_000L),
    DAY("day", 86_400_000L)
}
