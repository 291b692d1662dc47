/*
 * Shows a horizontally scrolling list of replay videos in a RecyclerView backed by a
 * ReplayVideoAdapter, which is built once during construction from the title, view-all and
 * view-count values. Callers feed items through setData, which applies padding from the section
 * JSON, hands the list to the adapter and redraws it. Video taps travel from the adapter's click
 * callback through this widget to whatever OnVideoClickListener is registered at that moment.
 */
package com.qualaro.robin.kotlin.customWidget.replayvideo

import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.replayvideo.adapter.ReplayVideoAdapter
import com.qualaro.robin.kotlin.session.DialogHelper
import model.ActionItem
import org.json.JSONObject

class ReplayVideoWidget(
    private val context: Context,
    title: JSONObject,
    viewAllEnabled: Boolean,
    viewCount: Boolean
) : RecyclerView(context) {
    private lateinit var replayLiveVideoWidgetAdapter: ReplayVideoAdapter
    private var listener: OnVideoClickListener? = null
    var showTopBottomPadding: Boolean = false
    /**
     * These initializers run before the init block because they are declared above it, so
     * setupRecyclerView sees the constructor values; reassigning them later does not rebuild the
     * adapter.
     */
    var widgetTitle: JSONObject = title
    var viewall: Boolean = viewAllEnabled
    var showViewCount: Boolean = viewCount

    init {
        setupRecyclerView()
    }

    private fun applyPadding(sectionJsonObject: JSONObject) {
        try {
            val defaultPadding = if (sectionJsonObject.has("padding")) {
                DialogHelper.dpToPx(sectionJsonObject.getInt("padding"))
            } else {
                0
            }
            // getBoolean throws when this key is missing, and the catch then leaves both padding
            // and layout params unchanged, even though the padding key itself is optional.
            val showTopBottomPadding = sectionJsonObject.getBoolean("showTopBottomPadding")


            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            // Example: padding 8 with the flag true pads all four sides by dpToPx(8); with false,
            // only left and right are padded.
            if (showTopBottomPadding) {
                setPadding(
                    defaultPadding,
                    defaultPadding,
                    defaultPadding,
                    defaultPadding
                )
            } else {
                setPadding(defaultPadding, 0, defaultPadding, 0)
            }

            layoutParams = params
        } catch (e: Exception) {
            e.printStackTrace()
            MyApplicationKt.reportException(e, true)
        }
    }

    private fun setupRecyclerView() {
        try {
            layoutManager = LinearLayoutManager(
                this.context,
                HORIZONTAL,
                false
            )
            replayLiveVideoWidgetAdapter = ReplayVideoAdapter(context, widgetTitle, viewall, showViewCount)
            setAdapter(replayLiveVideoWidgetAdapter)
            setNestedScrollingEnabled(true)

            // Set click listener
            replayLiveVideoWidgetAdapter.setClickListener(object : ReplayVideoAdapter.ClickListener {
                override fun onVideoClick(position: Int) {
                    // The listener field is read at tap time, so it may be set before or after
                    // setData; taps are dropped while it is null.
                    listener?.onVideoClick(position)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            MyApplicationKt.reportException(e, true)
        }
    }

    fun setData(
        videoList: MutableList<ActionItem>,
        jsonObject: JSONObject,
        listen: Int
    ) {
        try {
            // applyPadding catches its own errors, so bad padding data still lets the adapter get
            // the new list.
            applyPadding(jsonObject)
            replayLiveVideoWidgetAdapter.setData(videoList, jsonObject, listen)
            replayLiveVideoWidgetAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
            MyApplicationKt.reportException(e, true)
        }
    }

    fun setOnVideoClickListener(listener: OnVideoClickListener) {
        this.listener = listener
    }

    interface OnVideoClickListener {
        fun onVideoClick(position: Int)
    }
}
