/*
 * Builds a tab that lists analytics products or, when the list is empty, shows an empty-state
 * message chosen by the tab title. The factory stores the title and products both in fields and in
 * the arguments bundle. onCreate reads them back from the bundle only when the title field is
 * still null, as after recreation. onViewCreated then calls refreshContent, which wires the
 * RecyclerView to ProductAnalyticsAdapter for a non-empty list or shows the empty layout.
 */
package com.qualaro.robin.kotlin.ui.appanalytics.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.clienthistory.AnalyticsProductItem
import com.qualaro.robin.kotlin.ui.appanalytics.adapter.ProductAnalyticsAdapter

/**
 * Title and products are kept in fields and in the args bundle, which onCreate reads back when
 * the system recreates the tab.
 */
class ProductAnalyticsFragmentKt : Fragment(), LifecycleObserver {
    companion object ProductAnalyticsFragmentFactory {
        /**
         * Fields are set directly so a newly built fragment needs no bundle read. The list is also
         * stored as a Serializable so it can be restored when the system recreates the fragment.
         */
        fun createInstance(analyticsTitle: String, list: ArrayList<AnalyticsProductItem>): ProductAnalyticsFragmentKt {
            val fragment = ProductAnalyticsFragmentKt()
            val args = Bundle()

            fragment.analyticsTitle = analyticsTitle
            fragment.setProducts(list)
            args.putString("analytics_title", analyticsTitle)
            args.putSerializable("products", list)

            fragment.arguments = args
            return fragment
        }
    }

    private var products = ArrayList<AnalyticsProductItem>()
    private var analyticsTitle : String?= null

    /**
     * Replaces the list reference without touching the view, so refreshContent must be called
     * again for an attached view to show the new list.
     */
    fun setProducts(products: ArrayList<AnalyticsProductItem>) {
        this.products = products
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
        // A null title means createInstance did not fill this instance's fields, so both values
        // come from the arguments. If the products entry is missing or is not an ArrayList, the
        // current list is kept, which is empty by default.
        if (analyticsTitle == null) {
            analyticsTitle = arguments?.getString("analytics_title")
            @Suppress("UNCHECKED_CAST")
            products = arguments?.getSerializable("products") as? ArrayList<AnalyticsProductItem> ?: products
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_analytics_kt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        refreshContent()

    }

    /**
     * Needs an attached view, since every branch goes through requireView.
     */
    fun refreshContent(){
        if (products.size > 0) {
            requireView().findViewById<RecyclerView>(ViewIds.productAnalyticsList).layoutManager = LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(ViewIds.productAnalyticsList).adapter = ProductAnalyticsAdapter(products, requireContext())
        }else{
            requireView().findViewById<LinearLayoutCompat>(ViewIds.emptyStateLayout).visibility = View.VISIBLE
        }
        if (products.size == 0) {
            requireView().findViewById<LinearLayoutCompat>(ViewIds.emptyStateLayout).visibility = View.VISIBLE
            // The title is compared with localized tab strings and must match one exactly. For
            // example, a title equal to str_tab_cart shows str_empty_cart, while a null or unknown
            // title sets the text to an empty string.
            if (analyticsTitle == getString(R.string.str_tab_viewed)) {
                requireView().findViewById<MaterialTextView>(ViewIds.emptyStateText).text = getString(R.string.str_empty_viewed)
            } else if (analyticsTitle == getString(R.string.str_tab_wishlist)) {
                requireView().findViewById<MaterialTextView>(ViewIds.emptyStateText).text = getString(R.string.str_empty_wishlist)
            }else if (analyticsTitle == getString(R.string.str_tab_cart)){
                requireView().findViewById<MaterialTextView>(ViewIds.emptyStateText).text = getString(R.string.str_empty_cart)
            }else if (analyticsTitle == getString(R.string.str_tab_sold)){
                requireView().findViewById<MaterialTextView>(ViewIds.emptyStateText).text = getString(R.string.str_empty_sold)
            }else if (analyticsTitle == getString(R.string.str_tab_searched)){
                requireView().findViewById<MaterialTextView>(ViewIds.emptyStateText).text = getString(R.string.str_empty_searched)
            }else{
                requireView().findViewById<MaterialTextView>(ViewIds.emptyStateText).text = ""
            }
        }
    }
}
