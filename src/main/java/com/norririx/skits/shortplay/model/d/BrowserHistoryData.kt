package com.norririx.skits.shortplay.model.d

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 浏览器历史记录
 */
@Entity(tableName = "table_browser_history")
data class BrowserHistoryData(

    @PrimaryKey(autoGenerate = false)
    var historyId: String = "",

    var url: String = "",

    var urlTitle: String = "",

    var saveTime: Long = 0L

)
