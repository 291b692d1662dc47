/*
 * Shows push notification analytics as a scrolling list that loads page by page from
 * AnalyticsViewModel. onViewCreated sets up the RecyclerView, its paging adapter and a
 * PaginateListener, then requests page 1; later pages are requested by the listener as the user
 * scrolls. Each successful page is appended to the adapter's items, and the firstPage flag decides
 * whether an empty result shows the empty-state text. A failure hides the progress bar and offers
 * a Snackbar retry for the same page.
 */
package com.qualaro.robin.kotlin.ui.appanalytics.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.mvvm.factory.AppAnalyticsViewModelFactory
import com.qualaro.robin.kotlin.ui.appanalytics.adapter.PushNotificationAnalyticsPagingAdapter
import com.qualaro.robin.kotlin.session.PaginateListener
import com.qualaro.robin.kotlin.data.viewmodel.AnalyticsViewModel
import app.core.model.AppConfig

class PushNotificationAnalyticsFragmentKt : Fragment(), LifecycleObserver {
    companion object PushNotificationAnalyticsFragmentFactory {
        fun createInstance(): PushNotificationAnalyticsFragmentKt {
            val fragment = PushNotificationAnalyticsFragmentKt()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    private var adapter: PushNotificationAnalyticsPagingAdapter? = null
    private lateinit var paginateListener: PaginateListener
    // True until the first non-empty page has been shown
    private var firstPage = true

    /**
     * Created on first access and scoped to this fragment through ViewModelProvider, so the
     * factory receives a context only once the fragment is attached.
     */
    private val viewModel: AnalyticsViewModel by lazy {
        ViewModelProvider(
            this,
            AppAnalyticsViewModelFactory(requireContext())
        ).get(AnalyticsViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pushnotification_analytics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ViewIds.pushNotificationList).visibility = View.VISIBLE
        adapter = PushNotificationAnalyticsPagingAdapter(requireContext())
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(ViewIds.pushNotificationList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(ViewIds.pushNotificationList).adapter = adapter

        // The listener's callback passes only the page number on to loadPage and ignores its other
        // two arguments.
        paginateListener = PaginateListener(layoutManager) { page, _, _ ->
            loadPage(page)
        }
        requireView().findViewById<RecyclerView>(ViewIds.pushNotificationList).addOnScrollListener(paginateListener)

        // The first load is started here rather than by the listener, so page 1 is requested once
        // for each created view.
        loadPage(1)
    }

    fun loadPage(page: Int) {
        // The progress bar is hidden on success and on failure; a failure offers a retry.
        viewModel.fetchNotifications(AppConfig.APP_ID, page.toString(), {
            requireView().findViewById<ProgressBar>(ViewIds.pushNotificationProgress).visibility = View.GONE
            // The item count before appending becomes the insert position. With 20 items and a
            // 20-item page, notifyItemRangeInserted(20, 20) announces rows 20 to 39.
            val position = (requireView().findViewById<RecyclerView>(ViewIds.pushNotificationList).adapter as PushNotificationAnalyticsPagingAdapter).itemCount
            // firstPage stays true after an empty response, so a later non-empty page still hides
            // the empty text and reveals the list.
            if (firstPage) {
                if (it.notifications.isNotEmpty()) {
                    firstPage = false
                    requireView().findViewById<MaterialTextView>(ViewIds.pushNotificationEmptyText).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(ViewIds.pushNotificationList).visibility = View.VISIBLE

                    adapter!!.items.addAll(it.notifications)
                    adapter!!.notifyItemRangeInserted(position, it.notifications.size)
                }else{
                    requireView().findViewById<MaterialTextView>(ViewIds.pushNotificationEmptyText).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(ViewIds.pushNotificationList).visibility = View.GONE
                }
            }else{
                // Later empty pages leave the list unchanged.
                if (it.notifications.isNotEmpty()) {
                    adapter!!.items.addAll(it.notifications)
                    adapter!!.notifyItemRangeInserted(position, it.notifications.size)
                }
            }

        }, { _ ->
            val root = view ?: return@fetchNotifications
            root.findViewById<ProgressBar>(ViewIds.pushNotificationProgress).visibility = View.GONE
            Snackbar.make(root, getString(R.string.generic_error_message), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.retry)) {
                    // The click checks the view again because the indefinite Snackbar may outlive
                    // it. It then shows the progress bar and requests the same page.
                    if (view == null) return@setAction
                    root.findViewById<ProgressBar>(ViewIds.pushNotificationProgress).visibility = View.VISIBLE
                    loadPage(page)
                }
                .show()
        })
    }

}
