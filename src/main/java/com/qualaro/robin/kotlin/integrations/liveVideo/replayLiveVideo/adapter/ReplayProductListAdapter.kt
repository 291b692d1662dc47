package com.qualaro.robin.kotlin.integrations.liveVideo.replayLiveVideo.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.data.model.Product
import com.qualaro.robin.R
import com.qualaro.robin.databinding.ProductItemBinding
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.storage.CartHelper
import com.qualaro.utils.NavigationUtils
import com.qualaro.utils.StoreUiHelper

/**
 * The products shown in a live video or its replay, one ProductItemBinding card each. A tap opens
 * the product; its add button puts one unit in the cart.
 */
class ReplayProductListAdapter : RecyclerView.Adapter<ReplayProductListAdapter.ViewHolder>() {

    private val products: MutableList<Product> = ArrayList()

    fun setProducts(list: List<Product>) {
        products.clear()
        products.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ProductItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.product = products[position]
        holder.binding.adapter = this
        holder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int = products.size

    fun openProduct(view: View, product: Product) {
        NavigationUtils.openProductDetails(view.context, product.productID, "Live Video")
    }

    /** A product with options needs its variant chosen on its own page first. */
    fun addToCart(view: View, product: Product) {
        if (product.isHasOptions) {
            openProduct(view, product)
            return
        }
        val context = view.context
        product.quantity = 1
        if (CartHelper.addToCart(product, MyApplicationKt.getInstance().getRobinSettings(), context)) {
            StoreUiHelper.showToast(context, context.getString(R.string.toast_cart_product_added))
        }
    }

    class ViewHolder(val binding: ProductItemBinding) : RecyclerView.ViewHolder(binding.root)
}
