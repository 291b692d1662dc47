/*
 * Starts loading the current live video once the view exists. The load fills in the name, the
 * viewer count and the product list, and it is cancelled when the view goes. A static flag is set
 * in onViewCreated and cleared in onDestroyView, so other code can ask isFullOpenView while this
 * screen is up.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.core.model.AppConfig
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.data.network.LiveVideoApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.adapter.ReplayProductListAdapter
import com.qualaro.robin.network.ProductParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The store's current live video sale for the audience: its name, viewer count and the products
 * on sale in it. No video SDK runs here, so the stream itself is not shown.
 */
class AudienceLiveVideoFragment : Fragment() {

    private val productAdapter = ReplayProductListAdapter()
    /**
     * The running load; kept so onDestroyView can cancel it before the views it writes to are
     * gone.
     */
    private var liveJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_audience_live_video, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set before the load, so the flag is up while the screen shows even if the load fails.
        fullOpenView = true
        view.findViewById<RecyclerView>(R.id.live_products_list).adapter = productAdapter
        view.findViewById<View>(R.id.live_close).setOnClickListener { requireActivity().finish() }
        loadLiveVideo(view)
    }

    override fun onDestroyView() {
        liveJob?.cancel()
        liveJob = null
        fullOpenView = false
        super.onDestroyView()
    }

    /** GET /api/v1/live_video/current_live: {title, views, products}. */
    private fun loadLiveVideo(view: View) {
        val api = RetrofitProvider.createRetrofit().create(LiveVideoApi::class.java)
        // Runs in a scope of its own rather than the view's lifecycle, which is why onDestroyView
        // must cancel liveJob by hand.
        liveJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val data = api.audienceLiveVideoDataAsync(AppConfig.APP_ID).await().data
                // isAdded stops writes after the fragment has been detached. A null data, or one
                // that is not a JSON object, leaves the views empty.
                if (data != null && data.isJsonObject && isAdded) {
                    val live = JSONObject(data.toString())
                    view.findViewById<TextView>(R.id.live_video_name).text = live.optString("title")
                    view.findViewById<TextView>(R.id.live_viewer_count).text = live.optString("views")
                    // ProductParser gets the whole live object, not just its products field.
                    productAdapter.setProducts(ProductParser.parseProducts(live))
                }
            } catch (e: Exception) {
                // Any failure is only printed, bad JSON and cancellation alike, and the views stay
                // as they were.
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * One flag shared by all instances, set and cleared by each fragment's own view lifecycle.
         */
        private var fullOpenView = false

        /** True while the live video fills the screen; widget slide-ins are skipped then. */
        @JvmStatic
        fun isFullOpenView(): Boolean = fullOpenView
    }
}
