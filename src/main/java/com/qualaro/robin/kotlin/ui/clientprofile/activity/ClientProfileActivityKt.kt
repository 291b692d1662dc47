/*
 * Shows a screen that only inflates the activity_client_profile_kt layout when created and adds no
 * behaviour of its own.
 */
package com.qualaro.robin.kotlin.ui.clientprofile.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.R

class ClientProfileActivityKt : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_profile_kt)
    }
}
