/*
 * Activity whose creation only sets the activity_geo_location layout as its content; it holds no
 * state or other logic.
 */
package com.qualaro.robin.kotlin.ui.multiplegeo.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.qualaro.robin.R

class GeoLocationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geo_location)
    }
}
