package com.qualaro.robin.kotlin.session

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.core.model.AppConfig
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.utils.StringUtils

/**
 * Asks the customer to rate the app on Google Play, until they rate it or decline for good.
 * Shown with its condition, it comes on every LAUNCHES_BETWEEN_PROMPTS-th call (one per home
 * screen start); without it (the customer has a delivered order), it comes at once.
 */
class RatingPrompt {

    fun show(showWithCondition: Boolean, activity: Activity) {
        if (PrefsStore.getBoolean(RATING_COMPLETED, false) || activity.isFinishing) return
        if (showWithCondition) {
            val launches = (PrefsStore.get(LAUNCH_COUNT, 0) as? Int ?: 0) + 1
            PrefsStore.put(LAUNCH_COUNT, launches)
            if (launches % LAUNCHES_BETWEEN_PROMPTS != 0) return
        }
        AlertDialog.Builder(activity)
            .setTitle(StringUtils.fetchTranslation("rate_app_title", "Enjoying ${AppConfig.APP_NAME}?"))
            .setMessage(StringUtils.fetchTranslation("rate_app_message", "Please take a moment to rate us on Google Play."))
            .setPositiveButton(StringUtils.fetchTranslation("rate_app_now", "Rate now")) { _, _ ->
                PrefsStore.put(RATING_COMPLETED, true)
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName))
                )
            }
            .setNeutralButton(StringUtils.fetchTranslation("rate_app_later", "Later"), null)
            .setNegativeButton(StringUtils.fetchTranslation("rate_app_never", "No, thanks")) { _, _ ->
                PrefsStore.put(RATING_COMPLETED, true)
            }
            .show()
    }

    companion object {
        const val RATING_COMPLETED = "rating_completed"
        const val LAUNCH_COUNT = "rating_prompt_launches"
        const val LAUNCHES_BETWEEN_PROMPTS = 5
    }
}
