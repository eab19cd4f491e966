/*
 * Declares suspend Room queries over the app's tables, so callers run them from coroutines. Every
 * insert takes any number of rows. The ordered reads come back newest first by saveTime, and the
 * single-row lookups return null when nothing matches.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.norririx.skits.shortplay.model.d.BrowserHistoryData
import com.norririx.skits.shortplay.model.d.MediaHistoryData
import com.norririx.skits.shortplay.model.d.StpAlbumsRData
import com.norririx.skits.shortplay.model.d.StpEpisodeRData
import com.norririx.skits.shortplay.model.d.StpUnLockData
import com.norririx.skits.shortplay.model.d.StpUserInfoRData

/**
 * The Room DAO of StpDatabase; ShortPlayDaoImpl implements it. Every insert replaces a row with the
 * same key, so there is no separate update.
 */
@Dao
interface ShortPlayDao {
    /**
     * REPLACE deletes the row with the conflicting key and inserts the new object whole, so a
     * field left unset on it does not keep the old value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUserInfo(vararg rData: StpUserInfoRData)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlbumsHistory(vararg rData: StpAlbumsRData)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEpisodes(vararg rData: StpEpisodeRData)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUnlocks(vararg rData: StpUnLockData)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMediaHistory(vararg rData: MediaHistoryData)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBrowserHistory(vararg rData: BrowserHistoryData)

    /**
     * Room matches the row by the entity's primary key only; when no row has that key, nothing is
     * deleted.
     */
    @Delete
    suspend fun deleteEpisode(episode: StpEpisodeRData)

    @Delete
    suspend fun deleteBrowserHistory(history: BrowserHistoryData)

    /**
     * Deletes every browser history row in one statement.
     */
    @Query("delete from table_browser_history")
    suspend fun clearBrowserHistory()

    /**
     * With no order, limit 1 yields whichever row SQLite returns first; null when the table is
     * empty.
     */
    @Query("select * from table_user_info limit 1")
    suspend fun getUserInfo(): StpUserInfoRData?

    @Query("select * from table_albums_history order by saveTime DESC")
    suspend fun getAlbumsHistory(): List<StpAlbumsRData>

    /**
     * Returns only ids; an album with no unlock rows gives an empty list.
     */
    @Query("select episodeId from table_episodes_unlock where albumId == :albumId")
    suspend fun getUnlockedEpisodeIds(albumId: String): List<String>

    /**
     * Null means the episode has no row in the like table.
     */
    @Query("select * from table_episodes_like where episodeId == :episodeId limit 1")
    suspend fun findLikedEpisode(episodeId: String): StpEpisodeRData?

    @Query("select * from table_browser_history order by saveTime DESC limit 6")
    suspend fun getRecentBrowserHistory(): List<BrowserHistoryData>

    /**
     * Uses the same order as the six-row recent query, capped at 20 rows.
     */
    @Query("select * from table_browser_history order by saveTime DESC limit 20")
    suspend fun getLatestBrowserHistory(): List<BrowserHistoryData>

    /**
     * Filters on mediaType 1, and the audio query filters on 2, so rows with any other value
     * appear in neither list.
     */
    @Query("select * from table_media_history where mediaType == 1 order by saveTime DESC")
    suspend fun getVideoHistory(): List<MediaHistoryData>

    @Query("select * from table_media_history where mediaType == 2 order by saveTime DESC")
    suspend fun getAudioHistory(): List<MediaHistoryData>
}
