/*
 * Shows the preview layout and registers the activity as an observer of its own lifecycle, though
 * this class declares no lifecycle handlers.
 */
package com.qualaro.robin.kotlin.ui.preview.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleObserver
import com.qualaro.robin.R

class PreviewActivityKt:AppCompatActivity(), LifecycleObserver {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_kt)
        lifecycle.addObserver(this)
    }

}
