/*
 * Creates, validates, clears and tracks the six tables listed in TABLES, and hands out one lazily
 * built DAO. createOpenHelper wraps a RoomOpenHelper delegate at schema version 2. On a new file
 * the delegate creates every table and stores the identity hash. On open it records the database
 * and starts invalidation tracking. During validation it compares each table with the schema
 * derived from TABLES. createSql, entityInfo, createInvalidationTracker and clearAllTables all
 * read TABLES, so adding a table or column there changes creation, validation, tracking and
 * clearing together.
 */
package com.norririx.skits.shortplay.model.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ShortPlayDao;
import unnamed.ShortPlayDaoImpl;

/**
 * The Room implementation of StpDatabase, written by hand in place of the annotation processor's
 * output. Room finds it by name. Every column is NOT NULL and the first column of each table is
 * its TEXT primary key, as in the entities and in StpRoomHelp.HistoryTablesMigration.
 */
public final class StpDatabase_Impl extends StpDatabase {
    /**
     * This hash is written into room_master_table on create and passed as both the expected and
     * the legacy hash, so Room rejects a file whose stored hash differs from it.
     */
    private static final String IDENTITY_HASH = "5d1c2a7e9b3f40c8a6e1d2f3b4c5a697";

    // Table name, then each column as name and SQL type, in entity order.
    private static final String[][] TABLES = {
            {"table_user_info", "userId", "TEXT", "userName", "TEXT", "userCoins", "INTEGER",
                    "checkedDays", "INTEGER", "lastCheckTime", "INTEGER", "msgNotice", "INTEGER",
                    "newBookNotice", "INTEGER", "firstLogin", "INTEGER"},
            {"table_albums_history", "albumId", "TEXT", "title", "TEXT", "introduction", "TEXT",
                    "coverUrl", "TEXT", "tags", "TEXT", "totalEpisode", "INTEGER", "playEpisode",
                    "INTEGER", "playSeek", "INTEGER", "saveTime", "INTEGER"},
            {"table_episodes_like", "episodeId", "TEXT", "title", "TEXT", "introduction", "TEXT",
                    "coverUrl", "TEXT", "videoUrl", "TEXT", "sort", "INTEGER", "totalEpisodeCount",
                    "INTEGER", "locking", "INTEGER", "albumId", "TEXT", "saveTime", "INTEGER"},
            {"table_episodes_unlock", "episodeId", "TEXT", "albumId", "TEXT", "saveTime", "INTEGER"},
            {"table_media_history", "historyId", "TEXT", "uri", "TEXT", "saveTime", "INTEGER",
                    "playSeek", "INTEGER", "mediaType", "INTEGER"},
            {"table_browser_history", "historyId", "TEXT", "url", "TEXT", "urlTitle", "TEXT",
                    "saveTime", "INTEGER"},
    };

    /**
     * volatile lets the double-checked locking in getDao publish a fully built DAO to other
     * threads.
     */
    private volatile ShortPlayDao _dao;

    /**
     * Each TABLES row must hold a name and a type for every column, giving it an odd length.
     * Example: the browser row gives CREATE TABLE IF NOT EXISTS `table_browser_history`
     * (`historyId` TEXT NOT NULL, `url` TEXT NOT NULL, `urlTitle` TEXT NOT NULL, `saveTime`
     * INTEGER NOT NULL, PRIMARY KEY(`historyId`)).
     */
    private static String createSql(String[] table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `" + table[0] + "` (");
        for (int i = 1; i < table.length; i += 2) {
            sql.append('`').append(table[i]).append("` ").append(table[i + 1]).append(" NOT NULL, ");
        }
        return sql.append("PRIMARY KEY(`").append(table[1]).append("`))").toString();
    }

    /**
     * Builds the schema Room expects for one table: every column is not null, the first column has
     * primary-key position 1 and the rest 0, and there are no foreign keys or indices. This must
     * agree with createSql, or a database created here fails its own validation.
     */
    private static TableInfo entityInfo(String[] table) {
        Map<String, TableInfo.Column> columns = new HashMap<>();
        for (int i = 1; i < table.length; i += 2) {
            columns.put(table[i], new TableInfo.Column(table[i], table[i + 1], true, i == 1 ? 1 : 0,
                    null, TableInfo.CREATED_FROM_ENTITY));
        }
        return new TableInfo(table[0], columns, new HashSet<>(0), new HashSet<>(0));
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 2 is the schema version the file is opened at. A file at another version is handled
        // through the migrations in config.
        final SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                for (String[] table : TABLES) {
                    db.execSQL(createSql(table));
                }
                // The single row keyed 42 holds the hash that RoomOpenHelper checks on later
                // opens.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                for (String[] table : TABLES) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table[0] + "`");
                }
                // mCallbacks may be null, so each callback loop is guarded.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback cb : mCallbacks) {
                        // Each callback hears of the destructive migration only after every table
                        // is dropped.
                        cb.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback cb : mCallbacks) {
                        cb.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and invalidation tracking is started before any
                // callback's onOpen runs, so callbacks see a tracked database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback cb : mCallbacks) {
                        cb.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Full-text-search sync triggers are removed before any migration runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Validation stops at the first table whose columns differ from entityInfo. The
                // message names that table and prints both the expected and the found schema, and
                // Room then refuses to open the file.
                for (String[] table : TABLES) {
                    final TableInfo expected = entityInfo(table);
                    final TableInfo found = TableInfo.read(db, table[0]);
                    if (!expected.equals(found)) {
                        return new RoomOpenHelper.ValidationResult(false, table[0]
                                + ".\n Expected:\n" + expected + "\n Found:\n" + found);
                    }
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(config.context).name(config.name).callback(callback).build();
        return config.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Every table in TABLES is observed; the two empty maps mean there are no shadow tables
        // and no views.
        final String[] names = new String[TABLES.length];
        for (int i = 0; i < TABLES.length; i++) {
            names[i] = TABLES[i][0];
        }
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), names);
    }

    @Override
    public void clearAllTables() {
        // This throws on the main thread unless main-thread queries are allowed, because it runs a
        // DELETE for every table.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // All deletes share one transaction, so a failure partway leaves every table
            // unchanged.
            super.beginTransaction();
            for (String[] table : TABLES) {
                db.execSQL("DELETE FROM `" + table[0] + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, the checkpoint flushes the write-ahead log and VACUUM
            // shrinks the file. VACUUM is skipped while an outer transaction is open, since SQLite
            // cannot vacuum inside one.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> converters = new HashMap<>();
        // The DAO's type converters are reported under its class so that Room can supply them.
        converters.put(ShortPlayDao.class, ShortPlayDaoImpl.getRequiredConverters());
        return converters;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations exist, so this method and getAutoMigrations both return empty
        // collections.
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specs) {
        return new ArrayList<>();
    }

    @Override
    public ShortPlayDao getDao() {
        // The unlocked read skips the lock once the DAO exists. The second check under the lock
        // keeps two racing threads from each building one.
        if (_dao == null) {
            synchronized (this) {
                if (_dao == null) {
                    _dao = new ShortPlayDaoImpl(this);
                }
            }
        }
        return _dao;
    }
}
