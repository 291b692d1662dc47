/*
 * Loads analytics for the app id stored in preferences and, on success, fills a pager with four
 * pages: event, funnel, push notification and product, in that order. onViewCreated starts the
 * load. The success callback builds the pages from the loaded data, attaches the adapter and tab
 * layout, and hides the progress bar. The error callback hides the bar and shows a toast. The view
 * model is created on first use, with this fragment as its owner.
 */
package com.qualaro.robin.kotlin.ui.appanalytics.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.mvvm.factory.AppAnalyticsViewModelFactory
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.data.viewmodel.AnalyticsViewModel
import com.qualaro.robin.kotlin.presentation.analytics.adapter.AnalyticsTabAdapter
import com.qualaro.widget.customTabLayout.CustomTabLayout
import io.intercom.android.sdk.Intercom

class AppAnalyticsFragmentKt : Fragment(), LifecycleObserver {
    private lateinit var pagerAdapter: AnalyticsTabAdapter
    /**
     * Built on first access from loadAnalytics, which runs after the view exists, so
     * requireContext has a context here.
     */
    private val viewModel:AnalyticsViewModel by lazy {
        ViewModelProvider(
            this,
            AppAnalyticsViewModelFactory(
                requireContext()
            )
        ).get(
            AnalyticsViewModel::class.java
        )
    }

    fun loadAnalytics(){
        // Hides the Intercom launcher when loading starts; nothing in this file shows it again.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
        // The pages are held by this fragment's child fragment manager.
        pagerAdapter = AnalyticsTabAdapter(childFragmentManager)
        // A missing "APP ID" key passes the default to loadData.
        viewModel.loadData(PrefsStore.prefs.getString("APP ID", "").toString(), {
            // The same loaded object is handed to all three AnalyticsPagerFragment pages, so the
            // event page's clamp of campaign sales affects what the others hold.
            AnalyticsPagerFragment.createInstance(
                "EVENT_ANALYTICS",
                it
            )
                .let { pagerAdapter.addFragment(it, "EVENT_ANALYTICS") }
            AnalyticsPagerFragment.createInstance(
                "FUNNEL_ANALYTICS",
                it
            )
                .let { pagerAdapter.addFragment(it, "FUNNEL_ANALYTICS") }
            // The push notification page is created without any analytics data.
            PushNotificationAnalyticsFragmentKt.createInstance()
                .let { pagerAdapter.addFragment(it, "PUSHNOTIFICATION_ANALYTICS") }
            AnalyticsPagerFragment.createInstance(
                "PRODUCT_ANALYTICS",
                it
            ).let { pagerAdapter.addFragment(it, "PRODUCT_ANALYTICS") }
            // This callback returns early if the view no longer exists when it runs.
            val root = view ?: return@loadData
            root.findViewById<ViewPager>(ViewIds.analyticsViewPager).adapter = pagerAdapter
            root.findViewById<CustomTabLayout>(ViewIds.analyticsTabLayout).setViewPager(root.findViewById<ViewPager>(
                ViewIds.analyticsViewPager))

            // The progress bar is hidden on success and on error.
            root.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
        }, {
            // Load errors hide the progress bar and show a message
            view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
            context?.let { ctx ->
                Toast.makeText(ctx, ctx.getString(R.string.generic_error_message), Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_app_analytics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view starts a fresh load with a new adapter.
        loadAnalytics()
    }
}
