/*
 * Plays the video named by the intent's "url" extra in the layout's player view, then hides the
 * system bars and action bar and locks portrait orientation. onCreate builds the player, attaches
 * it to the view, loads the media, starts playback and then calls enterFullScreen. onPause pauses
 * playback and onDestroy releases the player through the view. Setup exceptions are only printed,
 * so the activity stays open.
 */
package com.qualaro.robin.kotlin.ui.videoview.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds

class FullScreenVideoActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate; the other methods reach the player through the view's nullable
     * player property.
     */
    private lateinit var player: SimpleExoPlayer

    fun enterFullScreen() {
        try {
            // A swipe shows the hidden bars briefly, then they hide again.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            supportActionBar?.hide()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // If the view's parent isn't a RelativeLayout, this cast throws, the catch prints it,
            // and the remaining steps are skipped.
            val layoutParams = findViewById<PlayerView>(ViewIds.videoPlayerView).layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            val playerView = findViewById<PlayerView>(ViewIds.videoPlayerView)
            playerView.layoutParams = layoutParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_video)
        try {
            val playerView = PlayerView(this)
            player = SimpleExoPlayer.Builder(this).build()
            findViewById<PlayerView>(ViewIds.videoPlayerView).player = player
            // Throws if the extra is absent; the catch leaves an empty player.
            val url = intent.getStringExtra("url")!!
            val videoUri = url.toString()
            // Scales the video to fit inside the view, keeping its aspect ratio.
            findViewById<PlayerView>(ViewIds.videoPlayerView).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            val mediaItem = MediaItem.fromUri(videoUri)
            findViewById<PlayerView>(ViewIds.videoPlayerView).player?.setMediaItem(mediaItem)
            findViewById<PlayerView>(ViewIds.videoPlayerView).player?.prepare()
            findViewById<PlayerView>(ViewIds.videoPlayerView).player?.playWhenReady = true
            enterFullScreen()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        findViewById<PlayerView>(ViewIds.videoPlayerView).player?.release()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Keeps the position; only onCreate sets playWhenReady to true, so playback doesn't
        // restart on return.
        findViewById<PlayerView>(ViewIds.videoPlayerView).player?.playWhenReady = false
    }
}
