/*
 * Produces a map link for the device's last known position, for use by custom delivery.
 * getLocationUrl first requires the GPS provider to be enabled and offers a settings dialog if it
 * is not. buildMapsUrl then checks location permission, tries the GPS fix, and falls back to the
 * most accurate fix among the enabled providers. Each refusal or missing fix returns an empty
 * string instead of a link, so callers must treat empty as no location yet.
 */
package com.qualaro.robin.kotlin.integration.customdelivery

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CustomDeliveryLocator {
    /**
     * Set only when the GPS provider supplies a fix; the fallback path leaves these fields
     * unchanged.
     */
    private var latitude: String? = null
    private var longitude: String? = null

    /**
     * Request code sent with the permission request, so the host activity can match the permission
     * result to it.
     */
    private val requestCode = 1

    private fun showGpsDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        // The dialog cannot be cancelled, so the user has to pick Yes to open location settings or
        // No to dismiss it.
        builder.setMessage("Enable GPS")
                .setCancelable(false)
                .setPositiveButton("Yes", ({ dialog, which -> openLocationSettings(context, dialog, which) }))
                .setNegativeButton("No", ({ dialog, which -> dismissDialog(dialog, which) }
                        ))
        val alert: AlertDialog = builder.create()
        alert.show()
    }

    private fun buildMapsUrl(mContext: Context, locationManager: LocationManager): String {
        if(!(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            // Requires mContext to be an Activity; any other context fails the cast. The method
            // returns at once because the grant arrives later, asynchronously.
            ActivityCompat.requestPermissions(mContext as Activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
            return ""
        }

        // With only a coarse grant, the GPS read is skipped and the code goes straight to the
        // provider scan.
        val lastLocation = if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
        if (lastLocation != null) {
            latitude = lastLocation.latitude.toString()
            longitude = lastLocation.longitude.toString()
            return "https://maps.google.com?q=$latitude,$longitude"
        }

        var bestLocation: Location? = null
        locationManager.getProviders(true).forEach {
            val l = locationManager.getLastKnownLocation(it) ?: return@forEach
            // Accuracy is a radius in meters, so the lower value wins: a 20 m fix replaces a 50 m
            // one.
            if (bestLocation == null || l.accuracy < bestLocation!!.accuracy) {
                bestLocation = l
            }
        }
        if (bestLocation == null) {
            return ""
        }
        // For a fix at latitude 12.5 and longitude 77.25, the query part is "12.5,77.25".
        return "https://maps.google.com?q=${bestLocation?.latitude},${bestLocation?.longitude}"
    }

    fun getLocationUrl(mContext: Context): String {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDialog(mContext)
            return ""
        }
        return buildMapsUrl(mContext, locationManager)
    }

    companion object {

        private fun openLocationSettings(context: Context, dialog: DialogInterface, id: Int) {
            // on selecting yes, open location settings
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        private fun dismissDialog(dialog: DialogInterface, id: Int) {
            dialog.cancel() // dismiss dialog
        }
    }
}
