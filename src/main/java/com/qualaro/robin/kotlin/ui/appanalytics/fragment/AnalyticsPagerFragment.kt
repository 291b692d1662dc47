/*
 * Shows one analytics section per page, picked by a key string: event stats in a list, funnel
 * counts with enlarged numbers, product lists split into tabs, or a push notification layout that
 * gets no data bound to it. The factory sets the key and data on the instance directly and also
 * stores them in the arguments, the data as Gson JSON. onCreate parses the arguments only when the
 * key is still null. After the view is inflated, onViewCreated calls showAnalyticsSection, which
 * reveals the matching layout and runs its binder. Every binder therefore needs both the view and
 * analyticsData before it runs.
 */
package com.qualaro.robin.kotlin.ui.appanalytics.fragment

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.clienthistory.AnalyticsProductItem
import com.qualaro.robin.kotlin.clienthistory.AnalyticsStat
import com.qualaro.robin.kotlin.clienthistory.AppAnalyticsData
import com.qualaro.robin.kotlin.presentation.analytics.adapter.ProductTabAdapter
import com.qualaro.robin.kotlin.presentation.analytics.adapter.StatGridAdapter
import com.qualaro.widget.customTabLayout.CustomTabLayout

class AnalyticsPagerFragment : Fragment(), LifecycleObserver {

    /**
     * Null until the factory or onCreate sets it. A value that matches no branch in
     * showAnalyticsSection leaves every section's visibility unchanged.
     */
    private var analyticsKey: String? = null
    /**
     * Reading this before createInstance or onCreate assigns it throws, because it is lateinit.
     */
    private lateinit var analyticsData: AppAnalyticsData
    /**
     * Replaced with a new adapter on each setupProductTabs call.
     */
    private lateinit var tabAdapter: ProductTabAdapter
    private fun bindEventAnalytics() {
        // Rows are kept in insertion order: logged-in users, wishlist, orders, sales, average
        // order value, and then installs only when that count is positive.
        val events = ArrayList<AnalyticsStat>()
        view?.findViewById<RecyclerView>(ViewIds.statsRecyclerView)!!.layoutManager =
            LinearLayoutManager(requireContext())
        // Removes the amount placeholder so only the rest of the format remains; for example,
        // "${{amount}}" becomes "$".
        val currencyStr = analyticsData.data.currency_format.replace("{{amount}}", "")
        // Negative campaign sales are set to 0 on the data object itself. That object is the same
        // instance the factory received, so other pages built from it see the change. This value
        // is not added to the list below.
        if (analyticsData.data.total_sales_from_campaign <= 0) {
            analyticsData.data.total_sales_from_campaign = 0
        }
        // Zero and negative counts both display as "0".
        events.add(
            AnalyticsStat(
                resources.getString(R.string.number_of_logged_in_users),
                if (analyticsData.data.mobile_session_count <= 0) "0" else analyticsData.data.mobile_session_count.toString()
            )
        )
        events.add(
            AnalyticsStat(
                resources.getString(R.string.total_wishlist_count),
                if (analyticsData.data.total_wishlist_count <= 0) "0" else analyticsData.data.total_wishlist_count.toString()
            )
        )
        // total_orders is compared against 0.0, so it is a floating value and prints with a
        // decimal part; 12 shows as "12.0".
        events.add(
            AnalyticsStat(
                resources.getString(R.string.total_orders),
                if (analyticsData.data.total_orders <= 0.0) "0" else analyticsData.data.total_orders.toString()
            )
        )
        // Money rows join the currency text, a space and the amount, so "$" and 150 give "$ 150".
        events.add(
            AnalyticsStat(
                resources.getString(R.string.total_sales),
                currencyStr + " " + (if (analyticsData.data.total_sales <= 0) "0" else analyticsData.data.total_sales.toString())
            )
        )
        events.add(
            AnalyticsStat(
                resources.getString(R.string.average_order_value),
                currencyStr + " " + (if (analyticsData.data.average_order_value <= 0.0) "0" else analyticsData.data.average_order_value.toString())
            )
        )

        // The installs row is left out, not shown as 0, when the count is zero or less. Any
        // exception here is printed, and the rows already built are still bound.
        try {
            if (analyticsData.data.total_installs > 0) {
                events.add(
                    AnalyticsStat(
                        resources.getString(R.string.total_installs),
                        analyticsData.data.total_installs.toString()
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The view must still exist here; the non-null assertion throws if the view is gone.
        view?.findViewById<RecyclerView>(ViewIds.statsRecyclerView)!!.adapter = StatGridAdapter(requireContext(), events)
    }

    private fun bindFunnelAnalytics() {
        // Each funnel line is the label, a space and the count, with the count drawn at twice the
        // surrounding text size.
        view?.findViewById<MaterialTextView>(ViewIds.productViewedText)!!.text =
            highlightText(
                resources.getString(R.string.product_viewed) + " " + analyticsData.data.app_funnel.most_product_visited_count.toString(),
                analyticsData.data.app_funnel.most_product_visited_count.toString(),
                2f
            )
        view?.findViewById<MaterialTextView>(ViewIds.addedToCartText)!!.text =
            highlightText(
                resources.getString(R.string.added_to_cart) + " " + analyticsData.data.app_funnel.add_to_cart_products_count.toString(),
                analyticsData.data.app_funnel.add_to_cart_products_count.toString(),
                2f
            )
        view?.findViewById<MaterialTextView>(ViewIds.checkoutClickText)!!.text =
            highlightText(
                resources.getString(R.string.checkout_click) + " " + analyticsData.data.app_funnel.checkout_click_count.toString(),
                analyticsData.data.app_funnel.checkout_click_count.toString(),
                2f
            )
        view?.findViewById<MaterialTextView>(ViewIds.purchasedText)!!.text =
            highlightText(
                resources.getString(R.string.purchased) + " " + analyticsData.data.app_funnel.order_data_count.toString(),
                analyticsData.data.app_funnel.order_data_count.toString(), 2f
            )
    }

    /**
     * Applies a RelativeSizeSpan to the first place tobeHighlighted appears in text, found with
     * indexOf. If the label already contains the count digits, the label's occurrence is the one
     * enlarged; for example, "Step 2 2" with "2" enlarges the first "2". Flags of 0 are passed to
     * setSpan.
     */
    private fun highlightText(text: String, tobeHighlighted: String, size: Float): Spannable {
        val s: Spannable = SpannableString(text)
        val i: Int = s.toString().indexOf(tobeHighlighted)
        s.setSpan(
            RelativeSizeSpan(size),
            i,
            i + tobeHighlighted.length,
            0
        )
        return s
    }

    /**
     * Builds five tabs in a fixed order: viewed, wishlist, cart, sold and searched. Each tab's
     * title string is also passed to its page.
     */
    private fun setupProductTabs() {
        tabAdapter = ProductTabAdapter(childFragmentManager)
        val listMp = ArrayList<AnalyticsProductItem>()
        for (analyticsLabelItemProduct in analyticsData.data.most_visited_products) {
            // Viewed products fill the label and handle fields and leave the key empty with a
            // count of 0. The other four tabs fill only the key and count.
            listMp.add(
                AnalyticsProductItem(
                    "",
                    0,
                    analyticsLabelItemProduct.label,
                    analyticsLabelItemProduct.label_doc_count,
                    analyticsLabelItemProduct.handle,
                    analyticsLabelItemProduct.handle_doc_count
                )
            )
        }
        tabAdapter.addTab(
            ProductAnalyticsFragmentKt.createInstance(
                resources.getString(R.string.str_tab_viewed),
                listMp
            ), resources.getString(R.string.str_tab_viewed)
        )

        val listMf = ArrayList<AnalyticsProductItem>()
        for (analyticsItemProduct in analyticsData.data.most_favorite_product) {
            listMf.add(
                AnalyticsProductItem(
                    analyticsItemProduct.key,
                    analyticsItemProduct.doc_count,
                    "",
                    0, "", 0
                )
            )
        }
        tabAdapter.addTab(
            ProductAnalyticsFragmentKt.createInstance(
                resources.getString(R.string.str_tab_wishlist),
                listMf
            ), resources.getString(R.string.str_tab_wishlist)
        )


        val listMc = ArrayList<AnalyticsProductItem>()
        for (analyticsItemProduct in analyticsData.data.most_added_cart_products) {
            listMc.add(
                AnalyticsProductItem(
                    analyticsItemProduct.key,
                    analyticsItemProduct.doc_count,
                    "",
                    0, "", 0
                )
            )
        }
        tabAdapter.addTab(
            ProductAnalyticsFragmentKt.createInstance(resources.getString(R.string.str_tab_cart), listMc),
            resources.getString(R.string.str_tab_cart)
        )

        val listMs = ArrayList<AnalyticsProductItem>()
        for (topSoldProduct in analyticsData.data.top_sold_products) {
            listMs.add(
                AnalyticsProductItem(
                    topSoldProduct.key,
                    topSoldProduct.doc_count,
                    "",
                    0,
                    "",
                    0
                )
            )
        }
        tabAdapter.addTab(
            ProductAnalyticsFragmentKt.createInstance(resources.getString(R.string.str_tab_sold), listMs),
            resources.getString(R.string.str_tab_sold)
        )


        val listMsk = ArrayList<AnalyticsProductItem>()
        for (keywordChartItem in analyticsData.data.productsByKeywordChart) {
            listMsk.add(
                AnalyticsProductItem(
                    keywordChartItem.key,
                    keywordChartItem.doc_count,
                    "",
                    0, "", 0
                )
            )
        }
        tabAdapter.addTab(
            ProductAnalyticsFragmentKt.createInstance(
                resources.getString(R.string.str_tab_searched),
                listMsk
            ), resources.getString(R.string.str_tab_searched)
        )


        // The pager gets its adapter before the tab layout is linked to it.
        view?.findViewById<ViewPager>(ViewIds.productViewPager)!!.adapter = tabAdapter
        view?.findViewById<ViewPager>(ViewIds.productViewPager)!!.visibility = View.VISIBLE
        view?.findViewById<CustomTabLayout>(ViewIds.productTabLayout)!!.setViewPager(view?.findViewById<ViewPager>(ViewIds.productViewPager))
    }

    /**
     * Only one layout is made visible, the one for the current key. Calling this again re-binds
     * that section, and for products it builds a new tab adapter.
     */
    fun showAnalyticsSection() {
        when (analyticsKey) {
            "EVENT_ANALYTICS" -> {
                view?.findViewById<View>(ViewIds.eventAnalyticsLayout)!!.visibility = View.VISIBLE
                bindEventAnalytics()
            }
            "FUNNEL_ANALYTICS" -> {
                view?.findViewById<View>(ViewIds.funnelAnalyticsLayout)!!.visibility = View.VISIBLE
                bindFunnelAnalytics()
            }
            "PRODUCT_ANALYTICS" -> {
                view?.findViewById<View>(ViewIds.productAnalyticsLayout)!!.visibility = View.VISIBLE
                setupProductTabs()
            }
            "PUSHNOTIFICATION_ANALYTICS" -> {
                view?.findViewById<View>(ViewIds.pushNotificationAnalyticsLayout)!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
        // A page the system recreates has only its arguments.
        if (analyticsKey == null) {
            analyticsKey = arguments?.getString("analytics_key")
            // Gson returns null for a null JSON string, so missing arguments fall back to a
            // default AppAnalyticsData.
            analyticsData = Gson().fromJson(arguments?.getString("analytics_data"), AppAnalyticsData::class.java) ?: AppAnalyticsData()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_analytics_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showAnalyticsSection()
    }

    /**
     * Use this instead of the constructor, so the key and data are present both now and after the
     * system recreates the page.
     */
    companion object Factory {
        fun createInstance(
            analytics: String,
            analyticsData: AppAnalyticsData
        ): AnalyticsPagerFragment {
            val fragment = AnalyticsPagerFragment()
            // Key and data are set on the fragment directly, and kept in the bundle for a page
            // the system recreates.
            val args = Bundle()
            args.putString("analytics_key", analytics)
            args.putString("analytics_data", Gson().toJson(analyticsData))
            fragment.analyticsKey = analytics
            fragment.analyticsData = analyticsData
            fragment.arguments = args
            return fragment
        }
    }
}
