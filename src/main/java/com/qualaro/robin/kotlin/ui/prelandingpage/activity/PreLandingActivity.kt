/*
 * Hosts the pre-landing screen by inflating its layout, with no logic of its own.
 */
package com.qualaro.robin.kotlin.ui.prelandingpage.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.R

class PreLandingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_landing)
    }
}
