package com.qualaro.robin.kotlin.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored schedule row: the home widget at position with addonName is shown only between
 * startTime and endTime, and show is its state at the last check. Read and written as
 * WidgetSchedule.
 */
@Entity(tableName = "widget_timer")
data class WidgetTimer(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val position: Int,
    val addonName: String,
    val addOnType: String,
    val startTime: String?,
    val endTime: String?,
    val show: Boolean
)
