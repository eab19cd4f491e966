/*
 * Checks that StpUserViewModel's coin and check-in changes persist in the Room database and are
 * picked up by a fresh view model. Main is swapped for an unconfined dispatcher and the tables are
 * cleared before each test, and settle joins the scope's children after each call, so every write
 * has finished before it is read.
 */
package com.norririx.skits.shortplay.viewmodel

import androidx.lifecycle.viewModelScope
import com.norririx.skits.shortplay.model.room.StpRoomHelp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ShortPlayDaoImpl

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class StpUserViewModelTest {

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Empties every table on IO, so getUserInfo has to create the user row afresh.
        runBlocking(Dispatchers.IO) { (StpRoomHelp.database as ShortPlayDaoImpl).__db.clearAllTables() }
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    // Waits for every coroutine the view model has launched.
    private fun StpUserViewModel.settle() = runBlocking {
        // Joins each child job of viewModelScope, so the launched database work is done before
        // anything is asserted.
        viewModelScope.coroutineContext.job.children.forEach { it.join() }
    }

    @Test
    fun userRowIsCreatedOnceAndCoinsAreKeptAcrossViewModels() {
        val first = StpUserViewModel()
        first.getUserInfo()
        first.settle()
        assertEquals(0, runBlocking { StpRoomHelp.database.getUserInfo() }?.userCoins)
        // Trace: the row starts at 0, taskOver(30) makes 30, and unlocking for 20 succeeds with 10
        // left.
        first.taskOver(30)
        first.settle()
        var unlocked = false
        first.unlockEpisode(20) { unlocked = it }
        first.settle()
        assertEquals(true to 10, unlocked to first.userInfoFlow.value.userCoins)
        first.changeCheckedDays(15)
        first.settle()

        val second = StpUserViewModel()
        second.getUserInfo()
        second.settle()
        // changeCheckedDays(15) adds 15 coins (10 + 15 = 25) and sets checkedDays to 1, and a new
        // view model reads the same row.
        assertEquals(25 to 1, second.userInfoFlow.value.let { it.userCoins to it.checkedDays })
        // A price of 30 against 25 coins fails and leaves the stored balance unchanged.
        second.unlockEpisode(30) { unlocked = it }
        second.settle()
        assertEquals(false to 25, unlocked to runBlocking { StpRoomHelp.database.getUserInfo()!!.userCoins })
    }
}
