package com.qualaro.robin.kotlin.ui.appanalytics.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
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
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
        // The pages are held by the activity's fragment manager, not by this fragment's child
        // manager.
        pagerAdapter = AnalyticsTabAdapter(requireActivity().supportFragmentManager)
        // The same loaded data object is passed to the event, funnel and product pages. Tab titles
        // equal the keys that AnalyticsPagerFragment matches on.
        viewModel.loadData(PrefsStore.prefs.getString("APP ID", "").toString(), {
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
            PushNotificationAnalyticsFragmentKt.createInstance()
                .let { pagerAdapter.addFragment(it, "PUSHNOTIFICATION_ANALYTICS") }
            AnalyticsPagerFragment.createInstance(
                "PRODUCT_ANALYTICS",
                it
            ).let { pagerAdapter.addFragment(it, "PRODUCT_ANALYTICS") }
            // This callback needs the view to still exist when it runs; `!!` throws otherwise.
            view?.findViewById<ViewPager>(ViewIds.analyticsViewPager)!!.adapter = pagerAdapter
            view?.findViewById<CustomTabLayout>(ViewIds.analyticsTabLayout)!!.setViewPager(view?.findViewById<ViewPager>(
                ViewIds.analyticsViewPager))

            // The progress bar is hidden only on success. On error it stays visible.
            view?.findViewById<ProgressBar>(ViewIds.progressBar)!!.visibility = View.GONE
        }, {
            // Load errors are ignored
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
        // Each new view builds a new adapter and starts a new load.
        loadAnalytics()
    }
}
