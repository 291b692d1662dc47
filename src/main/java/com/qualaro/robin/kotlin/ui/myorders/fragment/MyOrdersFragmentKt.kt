/*
 * Fragment that loads the current user's orders and shows them either in a list or as an empty
 * state. Once the view exists, loadOrders shows a shimmer and, if the network flag is set, asks
 * the lazily built view model for the orders of AppConfig.APP_ID and the session user. Without
 * network it shows a dialog whose callback calls loadOrders again. The success callback hides the
 * shimmer and passes the list to showOrders, and the error callback hides the shimmer and logs.
 * Exceptions along the way go to MyApplicationKt.reportException instead of propagating.
 */
package com.qualaro.robin.kotlin.ui.myorders.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.data.factory.MyOrdersViewModelFactory
import com.qualaro.robin.kotlin.data.viewmodel.MyOrdersViewModel
import com.qualaro.robin.kotlin.labels.AccountLabels
import com.qualaro.robin.kotlin.views.orders.adapter.OrderAdapter
import com.qualaro.robin.kotlin.session.ActionLogger
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.utils.Analytics
import com.qualaro.utils.StringUtils
import app.core.model.AppConfig
import model.Order
import app.core.model.UserSession

class MyOrdersFragmentKt : Fragment(), LifecycleObserver {
    /**
     * Stays null until a non-empty order list arrives, and each such list replaces it with a new
     * adapter.
     */
    private var orderAdapter: OrderAdapter? = null

    // Tag used when logging load errors
    var title: String = "My Orders : "
        private set

    /**
     * Built on first use, which happens inside loadOrders after the view is created, so
     * requireContext() has an attached fragment; the provider scopes the view model to this
     * fragment.
     */
    private val viewModel: MyOrdersViewModel by lazy {
        ViewModelProvider(this, MyOrdersViewModelFactory(requireContext())).get(
            MyOrdersViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_orders_kt, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen tracks it again.
        Analytics.trackScreen("My Orders", requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            loadOrders()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
        }
    }

    /**
     * Shows the shimmer, then fetches orders only while MyApplicationKt.isNetworkAvailable() is true;
     * otherwise offers a retry that checks the flag again.
     */
    private fun loadOrders() {
        // Shown before the network check, so it stays visible behind the no-internet dialog, and
        // each retry shows it again.
        showShimmer()
        try {
            if (MyApplicationKt.isNetworkAvailable()) {
                val appId = AppConfig.APP_ID
                val userId = UserSession.getCurrentUser().id
                viewModel.fetchOrders(
                    appId,
                    userId,
                    {
                        // The shimmer is hidden here on success, and in the error callback on
                        // failure.
                        hideShimmer()
                        showOrders(it)
                    },
                    {
                        hideShimmer()
                        // The message may be null, and toString() then logs the text null after
                        // the title tag.
                        ActionLogger.logError(title, Throwable(it).message.toString())
                    }
                )
            } else {
                // The dialog's callback tries loading the orders again
                DialogHelper.showNoInternetDialog(
                    requireActivity()
                ) { loadOrders() }
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
        }
    }

    /**
     * An empty list hides the RecyclerView and fills in the empty-state texts; otherwise the list
     * is shown through a fresh adapter.
     */
    private fun showOrders(orders: List<Order>) {
        if (orders.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rvOrders).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_empty_orders).visibility = View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.tv_no_orders_yet).text = StringUtils.fetchTranslation(AccountLabels.emptyOrdersTitle, resources.getString(R.string.empty_orders_title))
            requireView().findViewById<CustomTextView>(R.id.tv_sb_starting).text = StringUtils.fetchTranslation(AccountLabels.emptyOrdersDescription, resources.getString(R.string.empty_orders_description))
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvOrders).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_empty_orders).visibility = View.GONE
            val orderAdapter = OrderAdapter (requireContext(), viewModel)
            this.orderAdapter = orderAdapter
            // Items are added before the adapter is attached, so the RecyclerView reads the full
            // list on its first layout without any change notification.
            orderAdapter.getItems().addAll(orders)
            val mLayoutManager = LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(R.id.rvOrders).layoutManager = mLayoutManager
            requireView().findViewById<RecyclerView>(R.id.rvOrders).adapter = orderAdapter
        }
    }

    private fun showShimmer() {

        try {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_frame_layout).visibility = View.VISIBLE

        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
        }
    }

    /**
     * requireView() throws once the view is gone, for example if the fetch result arrives after
     * the view is destroyed; the catch reports that instead of crashing.
     */
    private fun hideShimmer() {

        try {
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmer_frame_layout).visibility = View.GONE

        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
        }

    }
}
