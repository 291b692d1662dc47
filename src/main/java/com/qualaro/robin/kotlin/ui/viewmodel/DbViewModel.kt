package com.qualaro.robin.kotlin.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.qualaro.robin.kotlin.data.database.RobinDatabase
import com.qualaro.robin.kotlin.data.database.entity.WidgetSchedule
import java.util.concurrent.Executors

/**
 * The home page widget schedules kept in Room. Reads are LiveData; writes run off the main thread,
 * where Room allows them.
 */
class DbViewModel(application: Application) : AndroidViewModel(application) {

    private val dao = RobinDatabase.getInstance(application).analyticsDao()
    private val schedules: LiveData<List<WidgetSchedule>> = dao.getSchedules()

    fun getSchedules(): LiveData<List<WidgetSchedule>> = schedules

    /** Replaces the stored schedules with these. */
    fun saveSchedules(list: List<WidgetSchedule>) = writer.execute {
        RobinDatabase.getInstance(getApplication()).runInTransaction {
            dao.deleteAll()
            dao.insertAll(list)
        }
    }

    fun clearSchedules() = writer.execute { dao.deleteAll() }

    private companion object {
        val writer = Executors.newSingleThreadExecutor()
    }
}
