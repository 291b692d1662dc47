/*
 * Shows a bottom sheet that lists one product option's values under a title and reports the user's
 * choice to a listener set through setOnItemClickedListener. The values, the starting selection
 * and the title come in through the constructor. onViewCreated sets the dialog animation and then
 * calls setupViews, which binds the values to a vertical list through ProductOptionAdapter. A
 * tapped value reaches the listener as (value, true, position), which sets it apart from the clear
 * row's call.
 */
package com.qualaro.robin.kotlin.ui.productdetails.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import model.OptionValue
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.common.product.adapter.ProductOptionAdapter
import kotlinx.android.synthetic.main.fragment_productdetail_shopify_option.*

class ProductDetailShopifyOptionBottomSheetFragment(private var optionValues: List<OptionValue> = emptyList(), private var defaultPosition: Int = 0,private var optionTitle:String = "") : BottomSheetDialogFragment(), LifecycleObserver {

    private lateinit var rootView: View
    // Must be set before the user taps anything, because the adapter callback and the clear row
    // read it when clicked, and a lateinit read before assignment throws.
    private lateinit var onItemClickedListener: OnItemClickedListener
    private var adapter: ProductOptionAdapter? = null

    private fun setupViews() {
        try {
            cTextVopOptionTitle.text = optionTitle
            // The adapter callback gives the position first and the value second; they are passed
            // on in the order (value, true, position).
            adapter = ProductOptionAdapter(optionValues, defaultPosition, requireContext()) { position , optionValue->
                onItemClickedListener.onItemClicked(optionValue, true, position)
            }
            rViewOptions.layoutManager = LinearLayoutManager(requireContext())
            rViewOptions.adapter = adapter

            // Clearing the option reports an empty value with no position
            cLytOptionClear.setOnClickListener {
                onItemClickedListener.onItemClicked("", false, -1)
            }
        } catch (e: Exception) {
            // If binding fails, the stack trace is printed and the sheet stays open with whatever
            // was bound before the failure.
            e.printStackTrace()
        }
    }

    fun setOnItemClickedListener(listener: OnItemClickedListener) {
        this.onItemClickedListener = listener;
    }

    interface OnItemClickedListener {
        fun onItemClicked(`object`: String, isCountryCode: Boolean, position: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.lifecycle.addObserver(this)
        // A sheet the system recreates has lost its options and listener, so it is closed.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_productdetail_shopify_option, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The animation is set on the dialog's window before the views are bound. The dialog is
        // expected to exist here, since the double-bang throws otherwise.
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
        setupViews()
    }
}
