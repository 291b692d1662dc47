package com.qualaro.robin.helper.cart

import android.app.Activity
import android.content.Context
import com.qualaro.utils.StoreUiHelper

/**
 * Redraws the cart count on the toolbar and the bottom bar of the screen showing, after the cart
 * changed outside it (sign-in, a restored cart).
 */
object CartBadgeUpdater {

    @JvmStatic
    fun updateBadge(context: Context?) {
        val activity = context as? Activity ?: return
        StoreUiHelper.updateCartBadge(activity, activity)
    }
}
