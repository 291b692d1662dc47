/*
 * Plays a recorded live video sale and lists the products shown in it. onCreateView binds the
 * layout, then starts loadProducts, which fetches the replay on the main dispatcher. The response
 * fills productAdapter through ProductParser, and its video_url goes to play, which builds the
 * player. onStart and onStop switch that player between playing and paused, and onDestroyView
 * cancels the fetch and releases the player. The companion fields are static, so every instance
 * and caller shares one replay selection.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.model.AppConfig
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.qualaro.robin.databinding.ReplayLiveVideoBinding
import com.qualaro.robin.kotlin.data.network.ReplayLiveVideoApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.adapter.ReplayProductListAdapter
import com.qualaro.robin.network.ProductParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A recorded live video sale: its recording playing, its name, viewer count and the products shown
 * in it. The replay to show is handed over in the companion fields before the screen starts
 * (NavigationUtils).
 */
class ReplayLiveVideoFragment : Fragment() {

    private lateinit var binding: ReplayLiveVideoBinding
    private val productAdapter = ReplayProductListAdapter()
    private var player: SimpleExoPlayer? = null
    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // videoValue is a static field, so it can be empty when the process is recreated;
        // restoring the saved copy before loadProducts keeps the request on the same replay.
        savedInstanceState?.getString("videoValue")?.let { videoValue = it }
        binding = ReplayLiveVideoBinding.inflate(inflater, container, false)
        // Lets the layout call close, and hands it the adapter for the product list;
        // executePendingBindings applies both at once, not on the next frame.
        binding.replayLiveVideoFragment = this
        binding.replayProductListAdapter = productAdapter
        binding.executePendingBindings()
        loadProducts()
        return binding.root
    }

    fun close() {
        requireActivity().finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("videoValue", videoValue)
    }

    override fun onStart() {
        super.onStart()
        // player stays null until the fetch succeeds with a URL, so this does nothing on the first
        // start; play turns playback on itself.
        player?.playWhenReady = true
    }

    override fun onStop() {
        // Pauses without releasing, so the same player resumes from its position in onStart.
        player?.playWhenReady = false
        super.onStop()
    }

    override fun onDestroyView() {
        // Cancelling stops a pending await, so a late response cannot build a player after the
        // view is gone; the release then frees the decoder.
        loadJob?.cancel()
        loadJob = null
        player?.release()
        player = null
        super.onDestroyView()
    }

    /** The replay's recording and products come with its data: GET /api/v4/replay_live_video/id/{id}. */
    private fun loadProducts() {
        // A new Retrofit instance is built on every load.
        val api = RetrofitProvider.createRetrofit().create(ReplayLiveVideoApi::class.java)
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                // await suspends without blocking the main thread; data is a JSON element of the
                // response, possibly null.
                val data = api.getReplayLiveVideoAsync(videoValue, AppConfig.APP_ID).await().data
                // isAdded guards the requireContext calls in play; a detached fragment simply
                // ignores the response.
                if (data != null && data.isJsonObject && isAdded) {
                    // Converts the JSON element to org.json text so ProductParser can read it.
                    val replay = JSONObject(data.toString())
                    productAdapter.setProducts(ProductParser.parseProducts(replay))
                    // optString gives an empty string when video_url is missing, which play treats
                    // as no video.
                    play(replay.optString("video_url"))
                }
            } catch (e: Exception) {
                // Network and parse failures are only logged; the screen stays with no products
                // and no video.
                e.printStackTrace()
            }
        }
    }

    private fun play(url: String) {
        // With no URL no player is made, so the lifecycle callbacks keep seeing null.
        if (url.isEmpty()) return
        val view = PlayerView(requireContext())
        player = SimpleExoPlayer.Builder(requireContext()).build().also {
            view.player = it
            it.setMediaItem(MediaItem.fromUri(url))
            it.prepare()
            it.playWhenReady = true
        }
        binding.replayVideoContainer.addView(view)
    }

    companion object {
        @JvmField
        var videoValue: String = ""

        @JvmField
        var viewerCount: String = ""

        @JvmField
        var liveVideoName: String = ""
    }
}
