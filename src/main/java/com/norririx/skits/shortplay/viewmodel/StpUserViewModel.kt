/*
 * Keeps one user record in a state flow backed by the Room database. getUserInfo loads or creates
 * the stored row and publishes it, so it should run before the other actions. Each action copies
 * the current flow value, changes it, writes it with insertUserInfo, and then publishes the copy.
 * All work runs in viewModelScope coroutines.
 */
package com.norririx.skits.shortplay.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norririx.skits.shortplay.model.d.StpUserInfoRData
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.DateUtils

/**
 * 用户信息ViewModel
 * 功能：签到、任务奖励、解锁剧集、通知开关
 */
class StpUserViewModel : ViewModel() {


    /**
     * Holds a default StpUserInfoRData until getUserInfo publishes the stored row, so an action
     * called earlier works from these defaults.
     */
    private val mutableUserInfo = MutableStateFlow(StpUserInfoRData())

    val userInfoFlow = mutableUserInfo.asStateFlow()

    fun getUserInfo() {
        viewModelScope.launch {
            var userInfo =
                StpRoomHelp.database.getUserInfo() ?: StpUserInfoRData().also { StpRoomHelp.database.insertUserInfo(it) }
            // A null row stores the default StpUserInfoRData. The reset below changes only the
            // in-memory value, and storage keeps the old count until the next update.
            userInfo?.let {
                // 签到中断或已连续签到满7天时重新开始计数
                if (DateUtils.isBeforeYesterday(it.lastCheckTime) ||
                    (DateUtils.isYesterday(it.lastCheckTime) && it.checkedDays >= 7)
                ) {
                    // Example: if the last check-in was yesterday and 7 days were counted, this
                    // sets 0, so the next changeCheckedDays makes it 1.
                    it.checkedDays = 0
                }
                mutableUserInfo.value = it
            }
        }
    }





    fun taskOver(reward: Int) {
        viewModelScope.launch {
            // Works on a copy so the flow's current object is not changed in place before the
            // write.
            val userInfo = mutableUserInfo.value.copy()
            userInfo.userCoins = mutableUserInfo.value.userCoins + reward
            // The new value is published only after insertUserInfo returns.
            StpRoomHelp.database.insertUserInfo(userInfo)
            mutableUserInfo.value = userInfo
        }
    }


    fun changeCheckedDays(reward: Int) {
        viewModelScope.launch {
            val userInfo = mutableUserInfo.value.copy()
            // Example: 3 days, 50 coins and a reward of 10 give 4 days and 60 coins, with
            // lastCheckTime set to now for getUserInfo's streak check.
            userInfo.checkedDays++
            userInfo.lastCheckTime = System.currentTimeMillis()
            userInfo.userCoins = mutableUserInfo.value.userCoins + reward
            StpRoomHelp.database.insertUserInfo(userInfo)
            mutableUserInfo.value = userInfo
        }
    }


    fun unlockEpisode(cost: Int, callback: (Boolean) -> Unit) {
        viewModelScope.launch {
            val userCoins = mutableUserInfo.value.userCoins
            // Example: with 30 coins, a cost of 40 writes nothing and reports false, while a cost
            // of 30 leaves 0 coins and reports true.
            if (userCoins < cost) {
                callback(false)
            } else {
                val userInfo = mutableUserInfo.value.copy()
                userInfo.userCoins = userCoins - cost
                StpRoomHelp.database.insertUserInfo(userInfo)
                mutableUserInfo.value = userInfo
                callback(true)
            }
        }
    }

    fun changeMsgNotice(){
        viewModelScope.launch {
            val userInfo = mutableUserInfo.value.copy().apply {
                // The flag is flipped from the current value, so each call toggles it.
                msgNotice = !mutableUserInfo.value.msgNotice
            }
            StpRoomHelp.database.insertUserInfo(userInfo)
            mutableUserInfo.value = userInfo
        }
    }


    fun changeNewBookNotice(){
        viewModelScope.launch {
            val userInfo = mutableUserInfo.value.copy().apply {
                // Toggles the same way as changeMsgNotice.
                newBookNotice = !mutableUserInfo.value.newBookNotice
            }
            StpRoomHelp.database.insertUserInfo(userInfo)
            mutableUserInfo.value = userInfo
        }
    }


}
