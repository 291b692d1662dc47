package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.data.database.RobinDatabase
import com.qualaro.robin.kotlin.data.model.request.PushNotificationRequest
import com.qualaro.robin.kotlin.data.network.ClientApi
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.utils.StringUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The store apps a merchant previews: their details from the server, the one in use (kept in
 * PrefsStore for the profile screen) and the history of apps opened before (Room).
 */
class ClientRepository private constructor(private val context: Context, private val api: ClientApi) {

    fun fetchApp(appId: String) = api.getClientListAsync(appId)

    /** The app's store settings; developer mode reads the unpublished ones. */
    fun fetchStoreData(appId: String) =
        if (PrefsStore.getBoolean("IS DEVELOPER MODE ENABLED", false)) {
            api.getDevStoreDetailsAsync(appId, StringUtils.getLanguageCode())
        } else {
            api.getStoreDetailsAsync(appId, AppConfig.QUALARO_VERSION, StringUtils.getLanguageCode())
        }

    fun sendPushNotification(request: PushNotificationRequest) = api.sendPushNotificationAsync(request)

    /** Makes app the one the merchant works with. */
    fun selectApp(app: AppInfo) {
        PrefsStore.put("APP ID", app.appid)
        PrefsStore.put("APP NAME", app.name)
        PrefsStore.put("DESC", app.desc)
        PrefsStore.put("CUSTOMER NAME", app.customer_name)
        PrefsStore.put("EMAIL", app.email)
        PrefsStore.put("WEBSITE", app.website)
        PrefsStore.put("LOGO", app.logo)
        PrefsStore.put("PLAY STORE LINK", app.android_link.ifEmpty { app.links.android })
        PrefsStore.put("APCP_ID", app.apcp_id)
    }

    suspend fun addToHistory(app: AppInfo) = withContext(Dispatchers.IO) {
        RobinDatabase.getInstance(context).appDao().insert(app)
    }

    suspend fun history(): List<AppInfo> = withContext(Dispatchers.IO) {
        RobinDatabase.getInstance(context).appDao().getAll()
    }

    companion object {
        fun create(context: Context, api: ClientApi) = ClientRepository(context.applicationContext, api)
    }
}
