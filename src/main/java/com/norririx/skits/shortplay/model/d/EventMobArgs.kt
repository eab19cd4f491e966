package com.norririx.skits.shortplay.model.d

/**
 * One ad event (StpEventData.setMobEvent); also sent whole as JSON. Absent value, currency and
 * cause are sent as "".
 */
class EventMobArgs(
    val unitId: String,
    val midPositionId: String,
    val mobSource: String? = null,
    val format: String,
    val mobAction: String,
    mobValue: String? = null,
    mobCurrency: String? = null,
    failCause: String? = null,
    val mobExtra: String? = null
) {
    val mobValue: String = mobValue ?: ""
    val mobCurrency: String = mobCurrency ?: ""
    val failCause: String = failCause ?: ""
}
