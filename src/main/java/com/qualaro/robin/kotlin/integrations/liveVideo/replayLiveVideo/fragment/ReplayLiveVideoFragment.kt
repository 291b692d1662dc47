package com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.core.model.AppConfig
import com.qualaro.robin.databinding.ReplayLiveVideoBinding
import com.qualaro.robin.kotlin.data.network.ReplayLiveVideoApi
import com.qualaro.robin.kotlin.data.network.RetrofitProvider
import com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.adapter.ReplayProductListAdapter
import com.qualaro.robin.network.ProductParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A recorded live video sale: its name, viewer count and the products shown in it. The replay to
 * show is handed over in the companion fields before the screen starts (NavigationUtils).
 */
class ReplayLiveVideoFragment : Fragment() {

    private lateinit var binding: ReplayLiveVideoBinding
    private val productAdapter = ReplayProductListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ReplayLiveVideoBinding.inflate(inflater, container, false)
        binding.replayLiveVideoFragment = this
        binding.replayProductListAdapter = productAdapter
        binding.executePendingBindings()
        loadProducts()
        return binding.root
    }

    fun close() {
        requireActivity().finish()
    }

    /** The replay's products come with its data: GET /api/v4/replay_live_video/id/{id}. */
    private fun loadProducts() {
        val api = RetrofitProvider.createRetrofit().create(ReplayLiveVideoApi::class.java)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val data = api.getReplayLiveVideoAsync(videoValue, AppConfig.APP_ID).await().data
                if (data != null && data.isJsonObject) {
                    productAdapter.setProducts(ProductParser.parseProducts(JSONObject(data.toString())))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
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
