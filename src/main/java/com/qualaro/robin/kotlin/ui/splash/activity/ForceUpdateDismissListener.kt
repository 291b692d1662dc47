package com.qualaro.robin.kotlin.ui.splash.activity

import android.app.Activity
import com.qualaro.widget.other.MessageDialog

/**
 * The forced-update message stops the start: however it is closed (update or not), the splash
 * screen closes, so an outdated app never reaches its pages.
 */
class ForceUpdateDismissListener(private val activity: Activity) : MessageDialog.DismissCallback {
    override fun onDismiss() {
        activity.finish()
    }
}
