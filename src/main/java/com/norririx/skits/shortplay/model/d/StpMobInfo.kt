/*
 * Holds one ad slot's settings: its ids, type and sort order, plus intervals, caps and time units
 * for shows and clicks.
 */
package com.norririx.skits.shortplay.model.d

import com.norririx.skits.shortplay.mobmg.StpTimeUnit

/**
 * Every property has a default, so an instance can be built with no arguments. Both units default
 * to StpTimeUnit.DAY.value.
 */
data class StpMobInfo(
    /** 广告id */
    var mobId: Long = 0,

    /** 渠道 id */
    var unitId: String = "",

    /** 广告类型 */
    var mobTypeName: String = "",

    /** 排序 */
    var sort: Int = 0,

    /** 单次展示时间间隔 */
    var showLimit: Int = 1,

    /** 单次点击时间间隔 */
    var clickLimit: Int = 1,

    /** 最大展示次数*/
    var showLimitMax: Int = 5,

    /** 最大展示频率单位*/
    var showLimitUnit: String = StpTimeUnit.DAY.value,

    /** 最大点击次数*/
    var clickCountMax: Int = 1,

    /** 最大展示次数*/
    var showCountMax: Int = 1,

    var clickLimitMax: Int = 5,

    /** 最大点击频率单位*/
    var clickLimitUnit: String = StpTimeUnit.DAY.value
)
