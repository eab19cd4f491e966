/*
 * Room row marking one episode as unlocked; episodeId is the supplied primary key, so each episode
 * has one row.
 */
package com.norririx.skits.shortplay.model.d

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "table_episodes_unlock")
data class StpUnLockData(
    @PrimaryKey(autoGenerate = false)
    var episodeId: String = "",
    var albumId: String = "",
    var saveTime: Long = 0
)
