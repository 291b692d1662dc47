package com.qualaro.robin.kotlin.session

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import java.util.Locale

/**
 * What the app launch event tells the store's analytics about the device and the app.
 */
class DeviceInfo {

    fun getType(): String = "app"

    /** The maker's app version this build is. */
    fun getVersion(): String = AppConfig.QUALARO_VERSION

    /** The platform and the app's package, e.g. "android:com.example.shop". */
    fun getPlatform(context: Context): String = "android:" + context.packageName

    fun getDeviceOs(): String = "Android " + Build.VERSION.RELEASE

    /** "tablet" from a smallest width of 600 dp, else "mobile". */
    fun getDeviceType(): String {
        val configuration: Configuration = Resources.getSystem().configuration
        return if (configuration.smallestScreenWidthDp >= 600) "tablet" else "mobile"
    }

    /** Whether the store shows the add-to-cart button on product cells. */
    fun getDefaultAddToCart(): Boolean = FeatureFlags.addToCartButtonViewEnabled

    fun getDeviceCountry(): String = Locale.getDefault().country

    /** The app reads no location for analytics, so the coordinates are sent empty. */
    fun getDeviceLatitude(): String = ""

    fun getDeviceLongitude(): String = ""

    fun getDeviceDpi(): Int = Resources.getSystem().displayMetrics.densityDpi
}
