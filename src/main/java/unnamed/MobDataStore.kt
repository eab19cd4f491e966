package unnamed

import com.google.gson.Gson
import com.norririx.skits.shortplay.mobmg.MobStpTypeEnum
import com.norririx.skits.shortplay.mobmg.StpMobEnum
import com.norririx.skits.shortplay.mobmg.StpTimeUnit
import com.norririx.skits.shortplay.model.d.StpMobInfo
import com.norririx.skits.shortplay.model.d.StpMobSaveData

/**
 * Ad unit config per placement and type, from the server's list, with its show and click caps.
 * Each entry is kept as JSON in PrefStore, so counts survive a restart.
 */
object MobDataStore {
    private val gson = Gson()

    private fun key(mobId: Long, typeName: String) = "mob_save_${mobId}_$typeName"

    private fun read(key: String): StpMobSaveData? =
        PrefStore.getInstance().getString(key)?.let { gson.fromJson(it, StpMobSaveData::class.java) }

    private fun read(mobEnum: StpMobEnum, type: MobStpTypeEnum): StpMobSaveData? =
        read(key(mobEnum.placementId().toLong(), type.name))

    private fun write(data: StpMobSaveData) {
        PrefStore.getInstance().putString(key(data.mobMidId, data.mobMidTypeName), gson.toJson(data))
    }

    private fun unitMillis(unit: String): Long =
        (StpTimeUnit.entries.firstOrNull { it.value == unit } ?: StpTimeUnit.DAY).millis

    /** Keeps the counts of an entry already stored and takes the unit id and caps from the server. */
    fun saveMobInfo(info: StpMobInfo) {
        val data = read(key(info.mobId, info.mobTypeName)) ?: StpMobSaveData()
        data.mobMidId = info.mobId
        data.mobMidTypeName = info.mobTypeName
        data.aUnitId = info.unitId
        data.showLimitMax = info.showLimitMax
        data.clickLimitMax = info.clickLimitMax
        data.showLimitTime = info.showLimit * unitMillis(info.showLimitUnit)
        data.clickLimitTime = info.clickLimit * unitMillis(info.clickLimitUnit)
        write(data)
    }

    /** The config of a placement, or null when there is none or its show or click cap is reached. */
    fun getSaveData(mobEnum: StpMobEnum, type: MobStpTypeEnum): StpMobSaveData? {
        val data = read(mobEnum, type) ?: return null
        val now = System.currentTimeMillis()
        val shows = if (now - data.showResetTime < data.showLimitTime) data.showCount else 0
        val clicks = if (now - data.clickResetTime < data.clickLimitTime) data.clickCount else 0
        return if (shows >= data.showLimitMax || clicks >= data.clickLimitMax) null else data
    }

    fun recordShow(mobEnum: StpMobEnum, type: MobStpTypeEnum) {
        val data = read(mobEnum, type) ?: return
        val now = System.currentTimeMillis()
        if (now - data.showResetTime >= data.showLimitTime) {
            data.showCount = 0
            data.showResetTime = now
        }
        data.showCount++
        write(data)
    }

    fun recordClick(mobEnum: StpMobEnum, type: MobStpTypeEnum) {
        val data = read(mobEnum, type) ?: return
        val now = System.currentTimeMillis()
        if (now - data.clickResetTime >= data.clickLimitTime) {
            data.clickCount = 0
            data.clickResetTime = now
        }
        data.clickCount++
        write(data)
    }

    /** True while less than the given hours have passed since the time. */
    fun isWithinHours(time: Long, hours: Long): Boolean =
        System.currentTimeMillis() - time < hours * StpTimeUnit.HOUR.millis
}
