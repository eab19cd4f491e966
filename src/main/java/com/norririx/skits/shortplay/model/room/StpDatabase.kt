/*
 * Declares the Room database with six entity tables at schema version 2 and schema export turned
 * off. Its only accessor is the DAO property, which StpRoomHelp reads.
 */
package com.norririx.skits.shortplay.model.room

import androidx.room.Database
import androidx.room.RoomDatabase
import com.norririx.skits.shortplay.model.d.BrowserHistoryData
import com.norririx.skits.shortplay.model.d.MediaHistoryData
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpUnLockData
import com.norririx.skits.shortplay.model.d.StpUserInfoRData
import unnamed.ShortPlayDao

@Database(
    entities = [StpUserInfoRData::class,
        StpAlbumsRData::class,
        StpEpisodeRData::class,
        StpUnLockData::class,
        MediaHistoryData::class,
        BrowserHistoryData::class],
    version = 2,
    exportSchema = false
)
abstract class StpDatabase : RoomDatabase() {
    /**
     * Room's generated subclass implements this property. StpRoomHelp reads it once, inside its
     * lazy builder.
     */
    abstract val dao: ShortPlayDao
}
