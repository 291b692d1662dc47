/*
 * A Room DAO over the widget_timer table that reads and writes rows through WidgetSchedule rather
 * than the WidgetTimer entity.
 */
package com.qualaro.robin.kotlin.data.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.qualaro.robin.kotlin.data.database.entity.WidgetSchedule
import com.qualaro.robin.kotlin.data.database.entity.WidgetTimer

/**
 * The home page widget schedules, in page order.
 */
@Dao
interface WidgetTimerDao {
    /**
     * The LiveData emits the list again whenever the table changes.
     */
    @Query("SELECT * FROM widget_timer ORDER BY position")
    fun getSchedules(): LiveData<List<WidgetSchedule>>

    @Insert(entity = WidgetTimer::class)
    fun insertAll(schedules: List<WidgetSchedule>)

    /**
     * Changes only the show flag of the one row matched by id.
     */
    @Query("UPDATE widget_timer SET show = :show WHERE id = :id")
    fun updateShow(id: Int, show: Boolean)

    @Query("DELETE FROM widget_timer")
    fun deleteAll()
}
