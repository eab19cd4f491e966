/*
 * Builds one app-wide Room database the first time it is used and exposes only its DAO. The 1→2
 * migration creates the two history tables. The create callback runs the same migration, so fresh
 * installs and upgrades get those tables from the same SQL.
 */
package com.norririx.skits.shortplay.model.room

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.norririx.skits.shortplay.common.StpApplication
import unnamed.ShortPlayDao

object StpRoomHelp {

    /**
     * The same array is passed to addMigrations and looped over in the create callback.
     */
    private val migrations = arrayOf(HistoryTablesMigration)

    /**
     * The builder runs only on the first read of database. Kotlin's default lazy is synchronized,
     * so concurrent first reads still build a single instance.
     */
    private val databaseLazy = lazy {
        Room.databaseBuilder(
            StpApplication.getInstance().applicationContext,
            StpDatabase::class.java, "ShortPlayDb"
        ).addCallback(RoomCreateCallback)
            .addMigrations(*migrations).build().dao
    }

    val database: ShortPlayDao get() = databaseLazy.value

    object RoomCreateCallback : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            // The loop ignores each element and calls HistoryTablesMigration each time. With one
            // entry in migrations it runs once.
            migrations.forEach { _ ->
                HistoryTablesMigration.migrate(db)
            }
        }
    }

    /**
     * IF NOT EXISTS keeps these statements from failing when Room has already created the entity
     * tables on a fresh install. The column definitions must match MediaHistoryData and
     * BrowserHistoryData, because Room checks the opened schema against the entities.
     */
    object HistoryTablesMigration : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // 媒体播放记录表
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `table_media_history` (`historyId` TEXT NOT NULL, `uri` TEXT NOT NULL, `saveTime` INTEGER NOT NULL, `playSeek` INTEGER NOT NULL, `mediaType` INTEGER NOT NULL, PRIMARY KEY(`historyId`))"
            )

            // 浏览器记录表
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `table_browser_history` (`historyId` TEXT NOT NULL, `url` TEXT NOT NULL, `urlTitle` TEXT NOT NULL, `saveTime` INTEGER NOT NULL, PRIMARY KEY(`historyId`))"
            )
        }
    }
}
