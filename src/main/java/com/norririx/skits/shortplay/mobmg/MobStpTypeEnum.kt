package com.norririx.skits.shortplay.mobmg

/** Ad types; the name is the server's StpMobInfo.mobTypeName. */
enum class MobStpTypeEnum {
    STP_M_OP,
    STP_M_IT,
    STP_M_RW,
    STP_M_NT
}
