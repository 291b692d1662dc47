/*
 * Fragment that lists notifications for AppConfig.APP_ID or shows an empty state. After the view
 * is created, loadNotifications sets the translated empty-state texts and asks the lazily built
 * view model for notifications. Non-empty data hides the progress wheel and fills the RecyclerView
 * through a new NotificationAdapter. Empty data shows the empty layout plus an optional Glide
 * image, and a failure shows the empty layout without the image. Each callback first checks that
 * the view and its progress wheel still exist, and exceptions are only printed.
 */
package com.qualaro.robin.kotlin.ui.notification.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pnikosis.materialishprogress.ProgressWheel
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.data.model.response.NotificationItem
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.data.factory.NotificationViewModelFactory
import com.qualaro.robin.kotlin.data.viewmodel.NotificationViewModel
import com.qualaro.robin.kotlin.labels.NotificationStrings
import com.qualaro.robin.kotlin.views.notification.adapter.NotificationAdapter
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontTextView
import app.core.model.AppConfig

class NotificationFragmentKt : Fragment() {

    /**
     * Created on first use in loadNotifications, after the view exists, so requireContext() has an
     * attached fragment.
     */
    private val viewModel: NotificationViewModel by lazy {
        ViewModelProvider(this, NotificationViewModelFactory(requireContext()))
            .get(NotificationViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification_kt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadNotifications()
    }

    /**
     * Public, but it relies on requireView(); if called without a view, it throws inside the try
     * and only prints the stack trace.
     */
    fun loadNotifications() {
        try {
            // The texts are set before the request, so they are in place whether the result is
            // empty data or a failure.
            requireView().findViewById<FontTextView>(R.id.tvEmptyMessage).text = StringUtils.fetchTranslation(NotificationStrings.emptyNotificationsDescription, resources.getString(R.string.empty_notifications_description))
            requireView().findViewById<CustomTextView>(R.id.tvEmptyDescription).text = StringUtils.fetchTranslation(NotificationStrings.emptyNotificationsMessage, resources.getString(R.string.empty_notifications_message))

            val appId = AppConfig.APP_ID

            viewModel.fetchNotifications(
                appId,
                { response ->
                    try {
                        if (response.data.isNotEmpty()) {
                            // Skips all view work if the result arrives after the view is
                            // destroyed or if the layout lacks the progress wheel.
                            if (view?.findViewById<ProgressWheel>(R.id.progressWheel) != null) {
                                requireView().findViewById<ProgressWheel>(R.id.progressWheel).visibility = View.GONE
                                // The cast hands the adapter the response's own list, not a copy;
                                // a list of another class throws and lands in the catch below.
                                val notificationItems = response.data as ArrayList<NotificationItem>
                                val adapter = NotificationAdapter(notificationItems, requireContext(), requireActivity())
                                requireView().findViewById<RecyclerView>(R.id.rvNotifications).layoutManager = LinearLayoutManager(
                                    requireContext()
                                )
                                requireView().findViewById<RecyclerView>(R.id.rvNotifications).adapter = adapter
                            }
                        } else {
                            if (view?.findViewById<ProgressWheel>(R.id.progressWheel) != null) {
                                requireView().findViewById<ProgressWheel>(R.id.progressWheel).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility = View.VISIBLE
                                // Only the empty-data case loads the image; the failure callback
                                // shows the empty layout without it.
                                showEmptyImage()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                {
                    if (view?.findViewById<ProgressWheel>(R.id.progressWheel) != null) {
                        requireView().findViewById<ProgressWheel>(R.id.progressWheel).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility = View.VISIBLE
                    }
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showEmptyImage() {
        try {
            // With no configured image, no request is made and the ImageView keeps whatever the
            // layout gives it.
            if (AppConfig.EMPTY_STATE_NOTIFICATION_PAGE.isNotEmpty()) {
                // Glide.with(this) ties the request to the fragment's lifecycle, and the crossfade
                // animates the image in.
                Glide.with(this)
                    .load(AppConfig.EMPTY_STATE_NOTIFICATION_PAGE)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(requireView().findViewById<ImageView>(R.id.ivEmptyState))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
