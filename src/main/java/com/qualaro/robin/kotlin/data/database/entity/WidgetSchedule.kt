package com.qualaro.robin.kotlin.data.database.entity

/**
 * The time window of a home page widget and whether it is shown now. id 0 lets the database number
 * a new row.
 */
data class WidgetSchedule(
    val id: Int,
    val position: Int,
    val addonName: String,
    val addOnType: String,
    val startTime: String?,
    val endTime: String?,
    val show: Boolean
)
