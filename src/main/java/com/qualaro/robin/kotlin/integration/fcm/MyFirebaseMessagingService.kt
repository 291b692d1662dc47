/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications that open
 * SplashActivityKt. Data messages go to CleverTap when a stored preference enables it. Otherwise
 * they go to handleDataMessage, which records any campaign id with an expiry and builds a
 * notification whose intent carries the push's routing keys. Messages with no data but a
 * notification part are shown through showNotification. Both notification paths post under id 0,
 * so a new push replaces the one already shown.
 */
package com.qualaro.robin.kotlin.integration.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.clevertap.android.sdk.CleverTapAPI
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt
import app.core.model.AppConfig
import java.sql.Date
import java.sql.Timestamp
import org.json.JSONException

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        try {
            if(message.data.isNotEmpty()){
                // The stored value is turned into text and parsed, so only "true" in any letter
                // case enables CleverTap; the false default leaves it off.
                if(PrefsStore.getValue("IS CLEVERTAP ENABLED", false).toString().toBoolean()){
                    // CleverTap reads the payload as a Bundle, so every data entry is copied in as
                    // a string extra.
                    val extras = Bundle().apply {
                        for((key, value) in message.data){
                            putString(key, value)
                        }
                    }
                    // Data pushes that CleverTap does not recognise as its own are dropped here
                    // and never reach handleDataMessage.
                    if (CleverTapAPI.getNotificationInfo(extras).fromCleverTap) {
                        CleverTapAPI.createNotification(applicationContext, extras);
                    }
                } else {
                    handleDataMessage(message)
                }
            }else{
                if (message.notification != null) {
                    showNotification(message.notification?.title, message.notification?.body)
                }
            }
        } catch (ex: Throwable) {
            // Any error while handling is printed and swallowed, so the base class's
            // onMessageReceived still runs afterwards.
            ex.printStackTrace()
        }

        super.onMessageReceived(message)
    }

    override fun onNewToken(token: String) {
    }

    private fun showNotification(title: String?, body: String?) {
        val intent = Intent(this, SplashActivityKt::class.java)
        // Clears the activities above an existing splash instance instead of stacking a new one on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(0, notificationBuilder.build())
    }

    private fun handleDataMessage(message: RemoteMessage) {
        val data = message.data as Map<String, String>
        // Title and body come from the message's notification part and may be null for a data-only
        // push.
        val title = message.notification?.title
        val body = message.notification?.body
        try {
            val name = data["name"]
            // A push without a name is ignored: no campaign is stored and nothing is shown.
            if (name.isNullOrEmpty()) return
            if (data.containsKey("campaign_id")) {
                try {
                    AppConfig.setNotificationCampaignId(this.applicationContext, data["campaign_id"])
                    val currentTimeStamp = Timestamp(System.currentTimeMillis())
                    // The expiry is now plus 21,600,000 ms, which is six hours. A push at 12:00
                    // gives a campaign id valid until 18:00.
                    val expiry = Date(currentTimeStamp.time).time + 21600000
                    AppConfig.setNotificationCampaignIdTime(this.applicationContext, expiry)
                } catch (e: Exception) {
                    // A failure while storing the campaign is reported but does not stop the
                    // notification from being built.
                    MyApplicationKt.reportException(e, true)
                    e.printStackTrace()
                }
            }
        } catch (e: JSONException) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
            return
        }
        try {
            val intent = Intent(this, SplashActivityKt::class.java)
            // The splash activity always receives name and type, and gets value, sort and
            // sortParam only when the push carries them.
            intent.putExtra("name", data["name"])
            intent.putExtra("type", data["type"])
            if (data.containsKey("value")) {
                intent.putExtra("value", data["value"])
            }
            if (data.containsKey("sort")) {
                intent.putExtra("sort", data["sort"])
            }
            if(data.containsKey("sortParam")) {
                intent.putExtra("sortParam", data["sortParam"])
            }
            // Assigning flags replaces any earlier ones, leaving only NEW_TASK, which a service
            // needs in order to start an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT
            )
            val defaultSoundUri =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(this,"")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
            val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(0, notificationBuilder.build())
        } catch (e: JSONException) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }
}
