package com.qualaro.robin.kotlin.data.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.data.network.PreviewApi
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.mvvm.repository.ClientRepository
import com.qualaro.robin.storage.Prefs
import kotlinx.coroutines.launch

/**
 * The preview app's start: finding a store app (QR code, app id and code, search) and the
 * developer mode that lists all apps. Five taps on the developer icon turn developer mode on; a
 * tap while it is on turns it off.
 */
class PreviewViewModel(private val api: PreviewApi, private val repository: ClientRepository) : ViewModel() {

    private var developerLevel = 0
    private var developerEnabled = false

    fun setDeveloperLevel(level: Int) {
        developerLevel = level
    }

    fun setDeveloperEnabled(enabled: Boolean) {
        developerEnabled = enabled
    }

    fun toggleDeveloperMode(onEnabled: () -> Unit, onDisabled: () -> Unit) {
        if (developerEnabled) {
            developerLevel = 0
            storeDeveloperMode(false)
            onDisabled()
        } else if (++developerLevel >= DEVELOPER_TAPS) {
            storeDeveloperMode(true)
            onEnabled()
        }
    }

    private fun storeDeveloperMode(enabled: Boolean) {
        developerEnabled = enabled
        // The splash copies the Prefs flag into PrefsStore on every start.
        Prefs.putBoolean("developer_mode_enabled", enabled)
        PrefsStore.put("IS DEVELOPER MODE ENABLED", enabled)
    }

    /** Like searchByAppId; an unknown app id gives a LiveData without a list, which the scan refuses. */
    fun verifyScanned(appId: String, success: (LiveData<List<AppInfo>>) -> Unit, error: (Throwable) -> Unit) =
        callApi({ api.getAppByAppIdAsync(appId) }, {
            success(if (it.data.isEmpty()) MutableLiveData() else MutableLiveData(it.data))
        }, error)

    /** Like verifyScanned; an unknown app id fails with invalidMessage. */
    fun verifyCredentials(appId: String, success: (LiveData<List<AppInfo>>) -> Unit, error: (Throwable) -> Unit, invalidMessage: String) =
        callApi({ api.getAppByAppIdAsync(appId) }, {
            if (it.data.isEmpty()) error(Throwable(invalidMessage)) else success(MutableLiveData(it.data))
        }, error)

    fun searchByStoreName(name: String, success: (LiveData<MutableList<AppInfo>>) -> Unit, error: (Throwable) -> Unit) =
        callApi({ api.getClientListAsync(name) }, { success(MutableLiveData(it.data.toMutableList())) }, error)

    fun searchByAppId(appId: String, success: (LiveData<List<AppInfo>>) -> Unit, error: (Throwable) -> Unit) =
        callApi({ api.getAppByAppIdAsync(appId) }, { success(MutableLiveData(it.data)) }, error)

    /** The apps opened before on this device. */
    fun getClients(success: (List<AppInfo>) -> Unit, error: (Throwable) -> Unit) {
        viewModelScope.launch {
            try {
                success(repository.history())
            } catch (e: Exception) {
                error(e)
            }
        }
    }

    /** Makes app the one the profile screen shows. */
    fun loadAppDetails(app: AppInfo, onLoaded: () -> Unit) {
        repository.selectApp(app)
        onLoaded()
    }

    fun saveSelectedApp(app: AppInfo) {
        viewModelScope.launch { repository.addToHistory(app) }
    }

    fun saveApp(app: AppInfo) {
        repository.selectApp(app)
        saveSelectedApp(app)
    }

    private companion object {
        const val DEVELOPER_TAPS = 5
    }
}
