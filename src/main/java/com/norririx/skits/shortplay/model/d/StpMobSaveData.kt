package com.norririx.skits.shortplay.model.d

import java.util.concurrent.TimeUnit

/**
 * The click maximum defaults to 2 here, not the 5 used in StpMobInfo.
 */
class StpMobSaveData {
    /** 广告的id */
    var mobMidId: Long = 0
    /** 广告类型 */
    var mobMidTypeName: String = ""
    /** 广告单元 id */
    var aUnitId: String = ""


    //展示次数
    var showCount: Int = 0

    //点击次数
    var clickCount: Int = 0

    //展示最大频率 默认5
    var showLimitMax = 5
    //点击最大频率 默认2
    var clickLimitMax = 2

    //展示时间
    var showResetTime: Long = 0L

    //点击时间
    var clickResetTime: Long = 0L

    /**
     * Both windows default to one day, 86,400,000 ms.
     */
    var showLimitTime: Long = TimeUnit.DAYS.toMillis(1)
    var clickLimitTime: Long = TimeUnit.DAYS.toMillis(1)
}
