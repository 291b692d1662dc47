package com.qualaro.robin.kotlin.customWidget.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.qualaro.robin.kotlin.ui.viewmodel.DbViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time windows of scheduled home widgets. A widget is active from its start to its end time; a
 * blank or unreadable bound leaves that side open. startScheduleCheck looks at the stored
 * schedules now (and with repeat, every minute while the activity lives) and stores those whose
 * state changed, which makes the page show or hide them.
 */
class ScheduleChecker {

    private val handler = Handler(Looper.getMainLooper())
    private var check: Runnable? = null

    fun isActive(startTime: String?, endTime: String?): Boolean {
        val now = Date()
        val start = parse(startTime)
        val end = parse(endTime)
        return (start == null || !now.before(start)) && (end == null || now.before(end))
    }

    fun startScheduleCheck(activity: Activity, dbViewModel: DbViewModel, repeat: Boolean) {
        check?.let { handler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                if (activity.isFinishing || activity.isDestroyed) return
                val schedules = dbViewModel.getSchedules().value.orEmpty()
                val updated = schedules.map { it.copy(show = isActive(it.startTime, it.endTime)) }
                if (updated != schedules) dbViewModel.saveSchedules(updated)
                if (repeat) handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        check = runnable
        runnable.run()
    }

    private fun parse(time: String?): Date? {
        if (time.isNullOrBlank()) return null
        for (pattern in PATTERNS) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(time.trim())
            } catch (e: ParseException) {
                // try the next form
            }
        }
        return null
    }

    private companion object {
        const val CHECK_INTERVAL_MS = 60_000L
        val PATTERNS = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
    }
}
