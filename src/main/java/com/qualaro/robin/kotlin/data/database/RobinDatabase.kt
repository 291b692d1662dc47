/*
 * Defines the Room database that holds AppInfo and WidgetTimer rows and exposes one DAO for each.
 * Its companion extends SingletonHolder and overrides create, which builds the database from a
 * Context passed as the first argument.
 */
package com.qualaro.robin.kotlin.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.core.util.SingletonHolder
import com.qualaro.robin.kotlin.data.database.dao.WidgetTimerDao
import com.qualaro.robin.kotlin.data.database.entity.WidgetTimer

@Database(
    entities = [AppInfo::class, WidgetTimer::class],
    version = 3,
    exportSchema = false
)
abstract class RobinDatabase : RoomDatabase() {
    abstract fun appDao(): AppInfo.ClientHistoryDao

    abstract fun analyticsDao(): WidgetTimerDao

    companion object : SingletonHolder<RobinDatabase>() {

        // Expects the Context as the first argument.
        override fun create(args: Array<Any?>): RobinDatabase {
            // An empty array, a null first element or any non-Context value throws here, before
            // the cast below can fail.
            if (args.isEmpty() || args[0] !is Context) {
                throw IllegalArgumentException("Context must not be null")
            }

            // Because of fallbackToDestructiveMigration, a version change with no migration drops
            // and recreates the tables, and every stored row is lost.
            return Room
                .databaseBuilder(args[0] as Context, RobinDatabase::class.java, "robin_database-db")
                .fallbackToDestructiveMigration()
                .build()
        }


    }

}
