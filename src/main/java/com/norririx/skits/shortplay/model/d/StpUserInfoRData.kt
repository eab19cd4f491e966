/*
 * Room row holding one user's profile, coins, check-in progress and notice flags, keyed by a
 * supplied userId.
 */
package com.norririx.skits.shortplay.model.d

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row defaults to the name Guest, zero coins and firstLogin true.
 */
@Entity(tableName = "table_user_info")
data class StpUserInfoRData(
    @PrimaryKey(autoGenerate = false)
    var userId: String = "",
    var userName: String = "Guest",
    var userCoins: Int = 0,
    var checkedDays: Int = 0,
    var lastCheckTime: Long = 0,
    var msgNotice: Boolean = false,
    var newBookNotice: Boolean = false,
    var firstLogin: Boolean = true
)
