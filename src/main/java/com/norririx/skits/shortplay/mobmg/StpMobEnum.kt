package com.norririx.skits.shortplay.mobmg

/**
 * Ad placements. The id is the placement code of the server's ad config (StpMobInfo.mobId) and
 * of the ad events.
 */
enum class StpMobEnum(private val id: Int) {
    OP_SCREEN(1),
    IT_HOME(2),
    IT_BACK(3),
    IT_PLAY(4),
    IT_MEDIA_PLAY(5),
    IT_BROWSER_SEARCH_BACK(6),
    NT_VIDEO(7),
    NT_MUSIC(8),
    NT_BROWSER(9),
    NT_BROWSER_SEARCH(10),
    NT_MEDIA_FOLDER(11),
    RW_TASK(12),
    RI_UNLOCK(13);

    fun placementId(): Int = id

    fun canBeSkipped(): Boolean = name.startsWith("OP_")

    fun isUnlock(): Boolean = this == RI_UNLOCK

    fun isAdFreeSkippable(): Boolean = name.startsWith("RW_")

    fun isNativeHideEnabled(): Boolean = name.startsWith("NT_")
}
