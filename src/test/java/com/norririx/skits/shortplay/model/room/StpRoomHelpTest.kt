/*
 * Tests the Room DAO behind StpRoomHelp.database on Robolectric's in-process SQLite. Before each
 * test every table is emptied, so rows never carry over between tests. The tests check that a
 * second insert with the same key replaces the row, that history reads come newest first and split
 * by type, and that unlocks are read per album. They also check that a liked episode can be found
 * and deleted, and that a hand-built version-1 file opens through HistoryTablesMigration and
 * passes Room's schema check.
 */
package com.norririx.skits.shortplay.model.room

import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.norririx.skits.shortplay.model.d.BrowserHistoryData
import com.norririx.skits.shortplay.model.d.MediaHistoryData
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpUnLockData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ShortPlayDaoImpl

@RunWith(RobolectricTestRunner::class)
class StpRoomHelpTest {
    private val dao get() = StpRoomHelp.database

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { (dao as ShortPlayDaoImpl).__db.clearAllTables() }

    @Test
    fun albumHistoryIsNewestFirstWithResumeValues() = runBlocking {
        dao.insertAlbumsHistory(StpAlbumsRData(albumId = "a1", saveTime = 1000))
        dao.insertAlbumsHistory(StpAlbumsRData(albumId = "a2", saveTime = 2000))
        // The same key a1 again replaces the row. a1 now has saveTime 3000 and sorts before a2 at
        // 2000, with episode 7 at seek 4500.
        dao.insertAlbumsHistory(StpAlbumsRData(albumId = "a1", playEpisode = 7, playSeek = 4500, saveTime = 3000))
        val albums = dao.getAlbumsHistory()
        assertEquals(listOf("a1", "a2"), albums.map { it.albumId })
        assertEquals(7 to 4500L, albums[0].playEpisode to albums[0].playSeek)
    }

    @Test
    fun unlocksAreKeptPerAlbum() = runBlocking {
        dao.insertUnlocks(StpUnLockData("e6", "a1", 1), StpUnLockData("e7", "a1", 2), StpUnLockData("x6", "a2", 3))
        // A second e6 with saveTime 4 adds no row: a1 still gives exactly e6 and e7, and a2's x6
        // stays separate.
        dao.insertUnlocks(StpUnLockData("e6", "a1", 4))
        assertEquals(setOf("e6", "e7"), dao.getUnlockedEpisodeIds("a1").toSet())
        assertEquals(listOf("x6"), dao.getUnlockedEpisodeIds("a2"))
    }

    @Test
    fun likeIsStoredAndRemoved() = runBlocking {
        val episode = StpEpisodeRData(episodeId = "e1", title = "Ep 1", albumId = "a1", saveTime = 5)
        dao.insertEpisodes(episode)
        // The row read back must equal the inserted object.
        assertEquals(episode, dao.findLikedEpisode("e1"))
        // Deleted by passing the same object, after which the lookup returns null.
        dao.deleteEpisode(episode)
        assertNull(dao.findLikedEpisode("e1"))
    }

    @Test
    fun mediaHistoryIsPerTypeNewestFirst() = runBlocking {
        dao.insertMediaHistory(MediaHistoryData("v1", "content://v/1", 1000, mediaType = 1))
        dao.insertMediaHistory(MediaHistoryData("v2", "content://v/2", 2000, mediaType = 1))
        dao.insertMediaHistory(MediaHistoryData("m1", "content://m/1", 3000, mediaType = 2))
        // mediaType 1 rows are read as video history, newest saveTime first; type 2 rows are read
        // as audio history.
        assertEquals(listOf("v2", "v1"), dao.getVideoHistory().map { it.historyId })
        assertEquals(listOf("content://m/1"), dao.getAudioHistory().map { it.uri })
    }

    @Test
    fun browserHistoryKeepsOneRowPerAddressDeletesAndClears() = runBlocking {
        dao.insertBrowserHistory(BrowserHistoryData("h1", "https://a.example", "A", 1000))
        dao.insertBrowserHistory(BrowserHistoryData("h2", "https://b.example", "B", 2000))
        // h1 again with saveTime 3000 replaces its row, so three inserts leave two rows: h1 at
        // 3000, then h2 at 2000.
        dao.insertBrowserHistory(BrowserHistoryData("h1", "https://a.example", "A", 3000))
        assertEquals(listOf("h1" to 3000L, "h2" to 2000L), dao.getLatestBrowserHistory().map { it.historyId to it.saveTime })
        // Only the id is given, and that is enough for the delete to find the h1 row.
        dao.deleteBrowserHistory(BrowserHistoryData("h1"))
        assertEquals(listOf("h2"), dao.getRecentBrowserHistory().map { it.historyId })
        dao.clearBrowserHistory()
        assertEquals(0, dao.getLatestBrowserHistory().size)
    }

    @Test
    fun versionOneDatabaseMigratesAndValidates() = runBlocking(Dispatchers.IO) {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        context.openOrCreateDatabase("v1.db", 0, null).use {
            // Only these four tables exist in the hand-made file, so the media history table used
            // below must come from the migration.
            it.execSQL("CREATE TABLE `table_user_info` (`userId` TEXT NOT NULL, `userName` TEXT NOT NULL, `userCoins` INTEGER NOT NULL, `checkedDays` INTEGER NOT NULL, `lastCheckTime` INTEGER NOT NULL, `msgNotice` INTEGER NOT NULL, `newBookNotice` INTEGER NOT NULL, `firstLogin` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
            it.execSQL("CREATE TABLE `table_albums_history` (`albumId` TEXT NOT NULL, `title` TEXT NOT NULL, `introduction` TEXT NOT NULL, `coverUrl` TEXT NOT NULL, `tags` TEXT NOT NULL, `totalEpisode` INTEGER NOT NULL, `playEpisode` INTEGER NOT NULL, `playSeek` INTEGER NOT NULL, `saveTime` INTEGER NOT NULL, PRIMARY KEY(`albumId`))")
            it.execSQL("CREATE TABLE `table_episodes_like` (`episodeId` TEXT NOT NULL, `title` TEXT NOT NULL, `introduction` TEXT NOT NULL, `coverUrl` TEXT NOT NULL, `videoUrl` TEXT NOT NULL, `sort` INTEGER NOT NULL, `totalEpisodeCount` INTEGER NOT NULL, `locking` INTEGER NOT NULL, `albumId` TEXT NOT NULL, `saveTime` INTEGER NOT NULL, PRIMARY KEY(`episodeId`))")
            it.execSQL("CREATE TABLE `table_episodes_unlock` (`episodeId` TEXT NOT NULL, `albumId` TEXT NOT NULL, `saveTime` INTEGER NOT NULL, PRIMARY KEY(`episodeId`))")
            // One unlock row checks that data written before the migration survives it.
            it.execSQL("INSERT INTO table_episodes_unlock VALUES ('e6', 'a1', 1)")
            // Setting the file's user version to 1 makes Room run the migration from version 1 on
            // first open and validate the schema afterwards.
            it.version = 1
        }
        val db = Room.databaseBuilder(context, StpDatabase::class.java, "v1.db")
            .addMigrations(StpRoomHelp.HistoryTablesMigration).build()
        // The first query opens the file, so the migration runs here.
        assertEquals(listOf("e6"), db.dao.getUnlockedEpisodeIds("a1"))
        db.dao.insertMediaHistory(MediaHistoryData("v1", "content://v/1", 1, mediaType = 1))
        assertNotNull(db.dao.getVideoHistory().singleOrNull())
        db.close()
    }
}
