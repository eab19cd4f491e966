/*
 * Stores and reads user info, album history, liked and unlocked episodes, media history and
 * browser history in SQLite through Room. The constructor builds one reusable statement adapter
 * per table and operation, and these fields plus the database handle are the only state the
 * methods share. Each DAO method wraps its work in a Callable and passes it, with the caller's
 * Continuation, to CoroutinesRoom.execute, which resumes the coroutine with the Callable's result.
 * Insert, delete and clear methods open an explicit transaction and commit only after
 * setTransactionSuccessful is reached, so an exception rolls back the whole call. Read methods
 * acquire a pooled RoomSQLiteQuery, bind any argument up front, map cursor rows to data objects by
 * column name, and close the cursor and release the query in a finally block.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.norririx.skits.shortplay.model.d.BrowserHistoryData;
import com.norririx.skits.shortplay.model.d.MediaHistoryData;
import com.norririx.skits.shortplay.model.d.StpAlbumsRData;
import com.norririx.skits.shortplay.model.d.StpEpisodeRData;
import com.norririx.skits.shortplay.model.d.StpUnLockData;
import com.norririx.skits.shortplay.model.d.StpUserInfoRData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ShortPlayDaoImpl implements ShortPlayDao {
    /**
     * Database handle that every adapter below is built against and on which every method opens
     * its transactions and queries, so all work in this class targets one database.
     */
    public final RoomDatabase __db;

    /**
     * Writes user info rows; insertUserInfo reuses its one statement for every element of the
     * array it is given.
     */
    public final EntityInsertionAdapter<StpUserInfoRData> __insertionAdapterOfStpUserInfoRData;

    /**
     * Writes album history rows for insertAlbumsHistory; a row that clashes on a key replaces the
     * stored one rather than failing.
     */
    public final EntityInsertionAdapter<StpAlbumsRData> __insertionAdapterOfStpAlbumsRData;

    /**
     * Writes rows into the liked-episode table, which __deletionAdapterOfStpEpisodeRData deletes
     * from and findLikedEpisode reads.
     */
    public final EntityInsertionAdapter<StpEpisodeRData> __insertionAdapterOfStpEpisodeRData;

    /**
     * Writes rows into the unlock table that getUnlockedEpisodeIds later reads by albumId.
     */
    public final EntityInsertionAdapter<StpUnLockData> __insertionAdapterOfStpUnLockData;

    /**
     * Writes media history rows; getVideoHistory and getAudioHistory read them back split by the
     * mediaType value bound here.
     */
    public final EntityInsertionAdapter<MediaHistoryData> __insertionAdapterOfMediaHistoryData;

    /**
     * Writes browser history rows that the two recent-history queries read, and that
     * deleteBrowserHistory and clearBrowserHistory remove.
     */
    public final EntityInsertionAdapter<BrowserHistoryData> __insertionAdapterOfBrowserHistoryData;

    /**
     * Deletes a liked-episode row matched on episodeId alone; the other fields of the passed
     * object play no part in the match.
     */
    public final EntityDeletionOrUpdateAdapter<StpEpisodeRData> __deletionAdapterOfStpEpisodeRData;

    /**
     * Deletes one browser history row matched on historyId.
     */
    public final EntityDeletionOrUpdateAdapter<BrowserHistoryData> __deletionAdapterOfBrowserHistoryData;

    /**
     * Single reusable statement that wipes the browser history table; a caller must acquire it and
     * hand it back with release, as clearBrowserHistory does in a finally block.
     */
    public final SharedSQLiteStatement __preparedStmtOfClearBrowserHistory;

    /**
     * Only defines the SQL text and parameter binding for each adapter; no statement runs here.
     * Each createQuery column list and its bind method must stay in step: the n-th column name
     * pairs with bind index n.
     */
    public ShortPlayDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStpUserInfoRData = new EntityInsertionAdapter<StpUserInfoRData>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes SQLite delete any existing row that clashes on a primary or
                // unique key and insert the new one, so saving a clashing user again overwrites it
                // instead of raising a constraint error. Eight columns, eight placeholders.
                return "INSERT OR REPLACE INTO `table_user_info` (`userId`,`userName`,`userCoins`,`checkedDays`,`lastCheckTime`,`msgNotice`,`newBookNotice`,`firstLogin`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StpUserInfoRData value) {
                statement.bindString(1, value.getUserId());
                statement.bindString(2, value.getUserName());
                statement.bindLong(3, value.getUserCoins());
                statement.bindLong(4, value.getCheckedDays());
                statement.bindLong(5, value.getLastCheckTime());
                // SQLite has no boolean storage class, so each flag is stored as an integer: true
                // becomes 1 and false becomes 0. getUserInfo turns these back into booleans with a
                // non-zero test.
                final int _tmp = value.getMsgNotice() ? 1 : 0;
                statement.bindLong(6, _tmp);
                final int _tmp_1 = value.getNewBookNotice() ? 1 : 0;
                statement.bindLong(7, _tmp_1);
                final int _tmp_2 = value.getFirstLogin() ? 1 : 0;
                statement.bindLong(8, _tmp_2);
            }
        };
        this.__insertionAdapterOfStpAlbumsRData = new EntityInsertionAdapter<StpAlbumsRData>(__db) {
            @Override
            public String createQuery() {
                // Nine columns; the ninth placeholder takes saveTime, the value getAlbumsHistory
                // sorts on.
                return "INSERT OR REPLACE INTO `table_albums_history` (`albumId`,`title`,`introduction`,`coverUrl`,`tags`,`totalEpisode`,`playEpisode`,`playSeek`,`saveTime`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            // Text fields go through bindString and counters, positions and times through
            // bindLong; an int such as totalEpisode widens to long with no loss.
            @Override
            public void bind(SupportSQLiteStatement statement, StpAlbumsRData value) {
                statement.bindString(1, value.getAlbumId());
                statement.bindString(2, value.getTitle());
                statement.bindString(3, value.getIntroduction());
                statement.bindString(4, value.getCoverUrl());
                statement.bindString(5, value.getTags());
                statement.bindLong(6, value.getTotalEpisode());
                statement.bindLong(7, value.getPlayEpisode());
                statement.bindLong(8, value.getPlaySeek());
                statement.bindLong(9, value.getSaveTime());
            }
        };
        this.__insertionAdapterOfStpEpisodeRData = new EntityInsertionAdapter<StpEpisodeRData>(__db) {
            @Override
            public String createQuery() {
                // Ten columns for the liked-episode table; albumId sits ninth, between locking and
                // saveTime, so it is a string binding at index 9 among numeric ones.
                return "INSERT OR REPLACE INTO `table_episodes_like` (`episodeId`,`title`,`introduction`,`coverUrl`,`videoUrl`,`sort`,`totalEpisodeCount`,`locking`,`albumId`,`saveTime`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StpEpisodeRData value) {
                statement.bindString(1, value.getEpisodeId());
                statement.bindString(2, value.getTitle());
                statement.bindString(3, value.getIntroduction());
                statement.bindString(4, value.getCoverUrl());
                statement.bindString(5, value.getVideoUrl());
                statement.bindLong(6, value.getSort());
                statement.bindLong(7, value.getTotalEpisodeCount());
                statement.bindLong(8, value.getLocking());
                // A string bound between two long values; moving albumId in the column list above
                // means moving this index with it.
                statement.bindString(9, value.getAlbumId());
                statement.bindLong(10, value.getSaveTime());
            }
        };
        this.__insertionAdapterOfStpUnLockData = new EntityInsertionAdapter<StpUnLockData>(__db) {
            @Override
            public String createQuery() {
                // Three columns; getUnlockedEpisodeIds reads back episodeId filtered on the
                // albumId bound at index 2.
                return "INSERT OR REPLACE INTO `table_episodes_unlock` (`episodeId`,`albumId`,`saveTime`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StpUnLockData value) {
                statement.bindString(1, value.getEpisodeId());
                statement.bindString(2, value.getAlbumId());
                statement.bindLong(3, value.getSaveTime());
            }
        };
        this.__insertionAdapterOfMediaHistoryData = new EntityInsertionAdapter<MediaHistoryData>(__db) {
            @Override
            public String createQuery() {
                // mediaType is the fifth value; rows holding 1 or 2 there are the ones
                // getVideoHistory and getAudioHistory return, and a row with any other value is
                // stored but returned by neither.
                return "INSERT OR REPLACE INTO `table_media_history` (`historyId`,`uri`,`saveTime`,`playSeek`,`mediaType`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, MediaHistoryData value) {
                statement.bindString(1, value.getHistoryId());
                statement.bindString(2, value.getUri());
                statement.bindLong(3, value.getSaveTime());
                statement.bindLong(4, value.getPlaySeek());
                statement.bindLong(5, value.getMediaType());
            }
        };
        this.__insertionAdapterOfBrowserHistoryData = new EntityInsertionAdapter<BrowserHistoryData>(__db) {
            @Override
            public String createQuery() {
                // Four columns; a row that clashes on a key replaces the stored one instead of
                // adding a duplicate.
                return "INSERT OR REPLACE INTO `table_browser_history` (`historyId`,`url`,`urlTitle`,`saveTime`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BrowserHistoryData value) {
                statement.bindString(1, value.getHistoryId());
                statement.bindString(2, value.getUrl());
                statement.bindString(3, value.getUrlTitle());
                statement.bindLong(4, value.getSaveTime());
            }
        };
        this.__deletionAdapterOfStpEpisodeRData = new EntityDeletionOrUpdateAdapter<StpEpisodeRData>(__db) {
            @Override
            public String createQuery() {
                // Matches on episodeId only; if no row has that id the statement changes nothing
                // and raises no error.
                return "DELETE FROM `table_episodes_like` WHERE `episodeId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StpEpisodeRData value) {
                statement.bindString(1, value.getEpisodeId());
            }
        };
        this.__deletionAdapterOfBrowserHistoryData = new EntityDeletionOrUpdateAdapter<BrowserHistoryData>(__db) {
            @Override
            public String createQuery() {
                // Matches on historyId only, so the url, title and saveTime of the passed object
                // are not compared.
                return "DELETE FROM `table_browser_history` WHERE `historyId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, BrowserHistoryData value) {
                statement.bindString(1, value.getHistoryId());
            }
        };
        this.__preparedStmtOfClearBrowserHistory = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row in the browser history table is removed.
                final String _query = "delete from table_browser_history";
                return _query;
            }
        };
    }

    /**
     * Inserts or replaces every element of rData as one unit of work and resolves to Unit. An
     * empty array still opens and commits a transaction but changes no rows. If any element fails
     * the whole batch rolls back: with three rows where the second throws, the first is undone
     * too.
     */
    @Override
    public Object insertUserInfo(final StpUserInfoRData[] rData,
            final Continuation<? super Unit> cont) {
        // The true argument marks the block as transactional for Room's scheduling; the
        // transaction itself is still opened explicitly inside the Callable.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // beginTransaction sits before the try, so endTransaction is only reached for a
                // transaction that actually began.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfStpUserInfoRData.insert(rData);
                    // Marking success must follow the insert: endTransaction commits only when
                    // this was called and rolls back otherwise.
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Runs on success and on exception alike, ending the transaction so the
                    // connection is not left inside it.
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Saves album history entries in one transaction; each keeps the saveTime the caller set, and
     * that value alone decides its place in getAlbumsHistory.
     */
    @Override
    public Object insertAlbumsHistory(final StpAlbumsRData[] rData,
            final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfStpAlbumsRData.insert(rData);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Adds or replaces liked-episode rows in one transaction; afterwards findLikedEpisode can find
     * each by episodeId and deleteEpisode can remove it.
     */
    @Override
    public Object insertEpisodes(final StpEpisodeRData[] rData,
            final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfStpEpisodeRData.insert(rData);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Records unlock rows in one transaction; each then shows up in getUnlockedEpisodeIds under
     * the albumId it carries.
     */
    @Override
    public Object insertUnlocks(final StpUnLockData[] rData,
            final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfStpUnLockData.insert(rData);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Stores media history entries in one transaction; which of the two history reads returns an
     * entry depends only on its mediaType.
     */
    @Override
    public Object insertMediaHistory(final MediaHistoryData[] rData,
            final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfMediaHistoryData.insert(rData);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Stores browser history entries in one transaction. Nothing here trims the table; the reads
     * cap what they return at 6 or 20 rows.
     */
    @Override
    public Object insertBrowserHistory(final BrowserHistoryData[] rData,
            final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfBrowserHistoryData.insert(rData);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Removes the liked-episode row whose episodeId matches the argument, inside a transaction.
     * The affected-row count from handle is discarded, so the caller cannot tell whether a row
     * existed.
     */
    @Override
    public Object deleteEpisode(final StpEpisodeRData episode,
            final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __deletionAdapterOfStpEpisodeRData.handle(episode);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Deletes one browser history row by historyId in a transaction; unlike clearBrowserHistory it
     * leaves all other rows in place.
     */
    @Override
    public Object deleteBrowserHistory(final BrowserHistoryData history,
            final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __deletionAdapterOfBrowserHistoryData.handle(history);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, cont);
    }

    /**
     * Empties the browser history table in a transaction and resolves to Unit. The shared
     * statement is acquired before the transaction and released in the outer finally, so it goes
     * back for reuse even if beginTransaction or the delete throws.
     */
    @Override
    public Object clearBrowserHistory(final Continuation<? super Unit> cont) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearBrowserHistory.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        // executeUpdateDelete returns the number of rows removed, for example 5
                        // when five entries existed; that count is dropped here.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Handing the statement back lets later calls reuse it; without this the
                    // shared statement stays marked as in use.
                    __preparedStmtOfClearBrowserHistory.release(_stmt);
                }
            }
        }, cont);
    }

    /**
     * Reads the one user-info row, or null when the table is empty. With no ORDER BY, if the table
     * held several rows SQLite could return any one of them. The false flag runs it as a plain
     * read, and the cancellation signal lets cancelling the calling coroutine stop the work.
     */
    @Override
    public Object getUserInfo(final Continuation<? super StpUserInfoRData> cont) {
        final String _sql = "select * from table_user_info limit 1";
        // The 0 is the number of bind arguments this query takes; the object comes from Room's
        // shared pool and must be released once the cursor is done.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StpUserInfoRData>() {
            @Override
            public StpUserInfoRData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name, not assumed, since select * follows
                    // table order; a missing column makes getColumnIndexOrThrow throw before any
                    // row is read.
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
                    final int _cursorIndexOfUserCoins = CursorUtil.getColumnIndexOrThrow(_cursor, "userCoins");
                    final int _cursorIndexOfCheckedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "checkedDays");
                    final int _cursorIndexOfLastCheckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastCheckTime");
                    final int _cursorIndexOfMsgNotice = CursorUtil.getColumnIndexOrThrow(_cursor, "msgNotice");
                    final int _cursorIndexOfNewBookNotice = CursorUtil.getColumnIndexOrThrow(_cursor, "newBookNotice");
                    final int _cursorIndexOfFirstLogin = CursorUtil.getColumnIndexOrThrow(_cursor, "firstLogin");
                    final StpUserInfoRData _result;
                    // moveToFirst is false on an empty result, which is the only path to a null
                    // return.
                    if (_cursor.moveToFirst()) {
                        final String _tmpUserId;
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        final String _tmpUserName;
                        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
                        final int _tmpUserCoins;
                        _tmpUserCoins = _cursor.getInt(_cursorIndexOfUserCoins);
                        final int _tmpCheckedDays;
                        _tmpCheckedDays = _cursor.getInt(_cursorIndexOfCheckedDays);
                        final long _tmpLastCheckTime;
                        _tmpLastCheckTime = _cursor.getLong(_cursorIndexOfLastCheckTime);
                        final boolean _tmpMsgNotice;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfMsgNotice);
                        // Reverses the 1/0 storage of the insert adapter: any non-zero value, not
                        // only 1, reads as true.
                        _tmpMsgNotice = _tmp != 0;
                        final boolean _tmpNewBookNotice;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfNewBookNotice);
                        _tmpNewBookNotice = _tmp_1 != 0;
                        final boolean _tmpFirstLogin;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfFirstLogin);
                        _tmpFirstLogin = _tmp_2 != 0;
                        // Arguments follow the same order as the columns of the insert statement,
                        // userId first and firstLogin last.
                        _result = new StpUserInfoRData(_tmpUserId,_tmpUserName,_tmpUserCoins,_tmpCheckedDays,_tmpLastCheckTime,_tmpMsgNotice,_tmpNewBookNotice,_tmpFirstLogin);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed before the pooled query is released, and both happen
                    // even when reading throws, so neither is held after an error.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    /**
     * Returns every album history row, newest saveTime first; an empty table yields an empty list,
     * not null. For saveTime values 300, 100 and 200 the order is 300, 200, 100, and rows with
     * equal saveTime come back in an order SQLite does not define.
     */
    @Override
    public Object getAlbumsHistory(final Continuation<? super List<StpAlbumsRData>> cont) {
        final String _sql = "select * from table_albums_history order by saveTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StpAlbumsRData>>() {
            @Override
            public List<StpAlbumsRData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfIntroduction = CursorUtil.getColumnIndexOrThrow(_cursor, "introduction");
                    final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
                    final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
                    final int _cursorIndexOfTotalEpisode = CursorUtil.getColumnIndexOrThrow(_cursor, "totalEpisode");
                    final int _cursorIndexOfPlayEpisode = CursorUtil.getColumnIndexOrThrow(_cursor, "playEpisode");
                    final int _cursorIndexOfPlaySeek = CursorUtil.getColumnIndexOrThrow(_cursor, "playSeek");
                    final int _cursorIndexOfSaveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTime");
                    // Presizing to the row count avoids regrowing the list as rows are added.
                    final List<StpAlbumsRData> _result = new ArrayList<StpAlbumsRData>(_cursor.getCount());
                    // The cursor starts before the first row, so the first moveToNext lands on row
                    // one and the loop stops after the last; no row is skipped.
                    while (_cursor.moveToNext()) {
                        final StpAlbumsRData _item;
                        final String _tmpAlbumId;
                        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpIntroduction;
                        _tmpIntroduction = _cursor.getString(_cursorIndexOfIntroduction);
                        final String _tmpCoverUrl;
                        _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
                        final String _tmpTags;
                        _tmpTags = _cursor.getString(_cursorIndexOfTags);
                        final int _tmpTotalEpisode;
                        _tmpTotalEpisode = _cursor.getInt(_cursorIndexOfTotalEpisode);
                        final int _tmpPlayEpisode;
                        _tmpPlayEpisode = _cursor.getInt(_cursorIndexOfPlayEpisode);
                        final long _tmpPlaySeek;
                        _tmpPlaySeek = _cursor.getLong(_cursorIndexOfPlaySeek);
                        final long _tmpSaveTime;
                        _tmpSaveTime = _cursor.getLong(_cursorIndexOfSaveTime);
                        _item = new StpAlbumsRData(_tmpAlbumId,_tmpTitle,_tmpIntroduction,_tmpCoverUrl,_tmpTags,_tmpTotalEpisode,_tmpPlayEpisode,_tmpPlaySeek,_tmpSaveTime);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    /**
     * Lists the episodeId of every unlock row for albumId, in no requested order; an albumId with
     * no rows gives an empty list.
     */
    @Override
    public Object getUnlockedEpisodeIds(final String albumId,
            final Continuation<? super List<String>> cont) {
        final String _sql = "select episodeId from table_episodes_unlock where albumId == ?";
        // One argument slot, filled just below at index 1.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The value is bound as a parameter, not spliced into the SQL text, and is captured now,
        // before the Callable runs.
        _statement.bindString(_argIndex, albumId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final List<String> _result = new ArrayList<String>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _item;
                        // Only episodeId is selected, so it is column 0 and no name lookup is
                        // needed.
                        _item = _cursor.getString(0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    /**
     * Looks up a liked-episode row by episodeId and returns it, or null when none matches; limit 1
     * caps the result at one row even if several matched.
     */
    @Override
    public Object findLikedEpisode(final String episodeId,
            final Continuation<? super StpEpisodeRData> cont) {
        final String _sql = "select * from table_episodes_like where episodeId == ? limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, episodeId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StpEpisodeRData>() {
            @Override
            public StpEpisodeRData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeId");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfIntroduction = CursorUtil.getColumnIndexOrThrow(_cursor, "introduction");
                    final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
                    final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
                    final int _cursorIndexOfSort = CursorUtil.getColumnIndexOrThrow(_cursor, "sort");
                    final int _cursorIndexOfTotalEpisodeCount = CursorUtil.getColumnIndexOrThrow(_cursor, "totalEpisodeCount");
                    final int _cursorIndexOfLocking = CursorUtil.getColumnIndexOrThrow(_cursor, "locking");
                    final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
                    final int _cursorIndexOfSaveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTime");
                    final StpEpisodeRData _result;
                    // An empty result leaves _result null, telling the caller the episode is not
                    // in the liked table.
                    if (_cursor.moveToFirst()) {
                        final String _tmpEpisodeId;
                        _tmpEpisodeId = _cursor.getString(_cursorIndexOfEpisodeId);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpIntroduction;
                        _tmpIntroduction = _cursor.getString(_cursorIndexOfIntroduction);
                        final String _tmpCoverUrl;
                        _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
                        final String _tmpVideoUrl;
                        _tmpVideoUrl = _cursor.getString(_cursorIndexOfVideoUrl);
                        final int _tmpSort;
                        _tmpSort = _cursor.getInt(_cursorIndexOfSort);
                        final int _tmpTotalEpisodeCount;
                        _tmpTotalEpisodeCount = _cursor.getInt(_cursorIndexOfTotalEpisodeCount);
                        final int _tmpLocking;
                        _tmpLocking = _cursor.getInt(_cursorIndexOfLocking);
                        final String _tmpAlbumId;
                        _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
                        final long _tmpSaveTime;
                        _tmpSaveTime = _cursor.getLong(_cursorIndexOfSaveTime);
                        _result = new StpEpisodeRData(_tmpEpisodeId,_tmpTitle,_tmpIntroduction,_tmpCoverUrl,_tmpVideoUrl,_tmpSort,_tmpTotalEpisodeCount,_tmpLocking,_tmpAlbumId,_tmpSaveTime);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    /**
     * Returns at most the 6 newest browser history rows by saveTime: with 4 rows stored it returns
     * all 4, with 10 it returns the 6 with the highest saveTime. Row mapping is the same as in
     * getLatestBrowserHistory, which caps at 20.
     */
    @Override
    public Object getRecentBrowserHistory(final Continuation<? super List<BrowserHistoryData>> cont) {
        final String _sql = "select * from table_browser_history order by saveTime DESC limit 6";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BrowserHistoryData>>() {
            @Override
            public List<BrowserHistoryData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyId");
                    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                    final int _cursorIndexOfUrlTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "urlTitle");
                    final int _cursorIndexOfSaveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTime");
                    final List<BrowserHistoryData> _result = new ArrayList<BrowserHistoryData>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final BrowserHistoryData _item;
                        final String _tmpHistoryId;
                        _tmpHistoryId = _cursor.getString(_cursorIndexOfHistoryId);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        final String _tmpUrlTitle;
                        _tmpUrlTitle = _cursor.getString(_cursorIndexOfUrlTitle);
                        final long _tmpSaveTime;
                        _tmpSaveTime = _cursor.getLong(_cursorIndexOfSaveTime);
                        // Arguments follow the insert statement's column order: historyId, url,
                        // urlTitle, saveTime.
                        _item = new BrowserHistoryData(_tmpHistoryId,_tmpUrl,_tmpUrlTitle,_tmpSaveTime);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    /**
     * Returns media history rows whose mediaType equals 1, newest saveTime first; rows with any
     * other mediaType are left out, and no match gives an empty list.
     */
    @Override
    public Object getVideoHistory(final Continuation<? super List<MediaHistoryData>> cont) {
        final String _sql = "select * from table_media_history where mediaType == 1 order by saveTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MediaHistoryData>>() {
            @Override
            public List<MediaHistoryData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyId");
                    final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    final int _cursorIndexOfSaveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTime");
                    final int _cursorIndexOfPlaySeek = CursorUtil.getColumnIndexOrThrow(_cursor, "playSeek");
                    final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
                    final List<MediaHistoryData> _result = new ArrayList<MediaHistoryData>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MediaHistoryData _item;
                        final String _tmpHistoryId;
                        _tmpHistoryId = _cursor.getString(_cursorIndexOfHistoryId);
                        final String _tmpUri;
                        _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        final long _tmpSaveTime;
                        _tmpSaveTime = _cursor.getLong(_cursorIndexOfSaveTime);
                        final long _tmpPlaySeek;
                        _tmpPlaySeek = _cursor.getLong(_cursorIndexOfPlaySeek);
                        final int _tmpMediaType;
                        // mediaType is read back even though the WHERE clause fixes it at 1 here,
                        // because the data object's constructor takes it.
                        _tmpMediaType = _cursor.getInt(_cursorIndexOfMediaType);
                        _item = new MediaHistoryData(_tmpHistoryId,_tmpUri,_tmpSaveTime,_tmpPlaySeek,_tmpMediaType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    /**
     * Same mapping as getVideoHistory but filtered on mediaType 2; an entry written with mediaType
     * 1 shows up only in getVideoHistory, not here.
     */
    @Override
    public Object getAudioHistory(final Continuation<? super List<MediaHistoryData>> cont) {
        final String _sql = "select * from table_media_history where mediaType == 2 order by saveTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MediaHistoryData>>() {
            @Override
            public List<MediaHistoryData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyId");
                    final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
                    final int _cursorIndexOfSaveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTime");
                    final int _cursorIndexOfPlaySeek = CursorUtil.getColumnIndexOrThrow(_cursor, "playSeek");
                    final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
                    final List<MediaHistoryData> _result = new ArrayList<MediaHistoryData>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MediaHistoryData _item;
                        final String _tmpHistoryId;
                        _tmpHistoryId = _cursor.getString(_cursorIndexOfHistoryId);
                        final String _tmpUri;
                        _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        final long _tmpSaveTime;
                        _tmpSaveTime = _cursor.getLong(_cursorIndexOfSaveTime);
                        final long _tmpPlaySeek;
                        _tmpPlaySeek = _cursor.getLong(_cursorIndexOfPlaySeek);
                        final int _tmpMediaType;
                        _tmpMediaType = _cursor.getInt(_cursorIndexOfMediaType);
                        _item = new MediaHistoryData(_tmpHistoryId,_tmpUri,_tmpSaveTime,_tmpPlaySeek,_tmpMediaType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    /**
     * Same query shape as getRecentBrowserHistory with a cap of 20 rows instead of 6; with 25 rows
     * stored, the 5 with the oldest saveTime are left out.
     */
    @Override
    public Object getLatestBrowserHistory(final Continuation<? super List<BrowserHistoryData>> cont) {
        final String _sql = "select * from table_browser_history order by saveTime DESC limit 20";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BrowserHistoryData>>() {
            @Override
            public List<BrowserHistoryData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfHistoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "historyId");
                    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                    final int _cursorIndexOfUrlTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "urlTitle");
                    final int _cursorIndexOfSaveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "saveTime");
                    final List<BrowserHistoryData> _result = new ArrayList<BrowserHistoryData>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final BrowserHistoryData _item;
                        final String _tmpHistoryId;
                        _tmpHistoryId = _cursor.getString(_cursorIndexOfHistoryId);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        final String _tmpUrlTitle;
                        _tmpUrlTitle = _cursor.getString(_cursorIndexOfUrlTitle);
                        final long _tmpSaveTime;
                        _tmpSaveTime = _cursor.getLong(_cursorIndexOfSaveTime);
                        _item = new BrowserHistoryData(_tmpHistoryId,_tmpUrl,_tmpUrlTitle,_tmpSaveTime);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, cont);
    }

    // This DAO needs no type converters.
    public static List<Class<?>> getRequiredConverters() {
        // Returns an empty immutable list; every column here maps directly to a String, int or
        // long, with booleans stored as ints, so nothing needs converting.
        return Collections.emptyList();
    }
}
