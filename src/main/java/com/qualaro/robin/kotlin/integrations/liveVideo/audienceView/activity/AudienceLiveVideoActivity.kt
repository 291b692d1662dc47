/*
 * Inflates activity_audience_live_video and does nothing more; no extras are read and no state is
 * saved.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.R

/** Hosts AudienceLiveVideoFragment, the store's current live video sale. */
class AudienceLiveVideoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audience_live_video)
    }
}
