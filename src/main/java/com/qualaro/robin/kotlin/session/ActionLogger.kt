package com.qualaro.robin.kotlin.session

import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * The trail of what the user did: each entry goes to the device log and becomes a Sentry
 * breadcrumb, so a crash report shows the steps that led to it.
 */
object ActionLogger {

    fun log(tag: String, message: String) = record(tag, message, SentryLevel.INFO)

    fun logError(tag: String, message: String) = record(tag, message, SentryLevel.ERROR)

    /** A button of a push notification tapped on the given screen. */
    fun logAction(screen: String, actionId: String?) = record(screen, "action ${actionId ?: ""}", SentryLevel.INFO)

    private fun record(tag: String, message: String, level: SentryLevel) {
        if (level == SentryLevel.ERROR) Log.e(tag, message) else Log.i(tag, message)
        try {
            val breadcrumb = Breadcrumb(message)
            breadcrumb.category = tag
            breadcrumb.level = level
            Sentry.addBreadcrumb(breadcrumb)
        } catch (e: Exception) {
            Log.w("ActionLogger", "breadcrumb not kept: $e")
        }
    }
}
