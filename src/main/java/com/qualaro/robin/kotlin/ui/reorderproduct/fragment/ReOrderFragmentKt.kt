/*
 * Reloads the line items of an earlier order, checks their current stock, lists them for selection
 * and puts the chosen ones into the cart. onCreateView binds the views and click handlers.
 * onViewCreated reads the order id, starts the loading shimmer and calls loadOrder. loadOrder
 * turns the order response into Product objects and a stock request, then hands both to
 * checkStockAvailability. That method flags stock on each product and calls displayProductList,
 * which stops the shimmer and binds the adapter. The fields productList, availableProducts and
 * selectedProducts are shared by the adapter callbacks, the select-all button and the add-to-cart
 * button.
 */
package com.qualaro.robin.kotlin.ui.reorderproduct.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.labels.AppStrings2
import com.qualaro.robin.kotlin.mvvm.factory.ProductViewModelFactory
import com.qualaro.robin.kotlin.mvvm.viewmodel.ReOrderViewModel
import com.qualaro.robin.kotlin.view.reorder.adapter.ReOrderAdapter
import com.qualaro.robin.network.ProductParser2
import com.qualaro.robin.storage.CartHelper
import com.qualaro.robin.storage.DatabaseHelper
import com.qualaro.utils.CartEventLogger
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontButton

import app.core.model.AppConfig
import app.data.model.Product

import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Expects to be hosted by an activity whose launching intent carries an "orderId" string extra,
 * which onViewCreated reads.
 */
class ReOrderFragmentKt : Fragment() {

    init {
        activity
    }

    private lateinit var addtoCartbutton: FontButton
    private lateinit var selectAllbutton: FontButton
    private lateinit var recyclerView: RecyclerView
    private var progressDialog: AlertDialog? = null
    /**
     * The select-all click passes this value to setupAdapter, and nothing in this class reassigns
     * it, so that click always asks for every row to be selected.
     */
    private var allSelected = true
    /**
     * Replaced wholesale by each adapter selection callback. It starts as an empty list, so
     * pressing add-to-cart before any callback shows the "select a product" toast rather than
     * opening the cart.
     */
    private var selectedProducts: ArrayList<Product>? = arrayListOf()
    /**
     * Copy of the list currently shown. setupAdapter rebuilds the adapter from it when select-all
     * is pressed.
     */
    private val productList: ArrayList<Product>? = arrayListOf()
    private var cartManager: DatabaseHelper? = null
    /**
     * Read once, when the fragment object is constructed, and never reassigned here. getAppContext
     * returns this value to CartHelper.add.
     */
    private var appContext: Context? = context
    /**
     * Products that the stock check reported as available. Its size is the target that decides
     * when the select-all button is disabled.
     */
    private val availableProducts: ArrayList<Product>? = arrayListOf()
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout

    /**
     * Built on first access. The first access is in loadOrder, which runs from onViewCreated, so
     * requireContext has an attached context by then.
     */
    private val viewModel: ReOrderViewModel by lazy {
        val viewModelFactory = ProductViewModelFactory(requireContext())
        ViewModelProvider(this, viewModelFactory).get(ReOrderViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val param1 = it.getString("param1")
            val param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_re_order_kt, container, false)

        recyclerView =
            view.findViewById(R.id.reorder_list) as RecyclerView
        addtoCartbutton = view.findViewById(R.id.addtocart_button) as FontButton
        selectAllbutton = view.findViewById(R.id.selectAll_button) as FontButton
        shimmerFrameLayout = view.findViewById(R.id.shimmerFrameLayout)

        styleButtons()
        // The click-listener lambdas name their parameter view, which shadows the inflated view
        // inside the lambda only.
        addtoCartbutton.setOnClickListener { view -> addSelectedToCart() }
        // Each press builds a fresh adapter from productList with every row selected. Failures are
        // only printed, so the list stays as it was.
        selectAllbutton.setOnClickListener { view ->
            try {
                setupAdapter(allSelected)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read from the host activity's intent, not from the fragment arguments.
        val orderId: String? = requireActivity().intent.getStringExtra("orderId")
        // Created before loading starts, so cartManager already exists by the time add-to-cart can
        // act on a loaded list.
        cartManager = DatabaseHelper(requireContext())
        // Must run before loadOrder, because it starts the shimmer that dismissProgress later
        // stops.
        createProgressDialog()
        loadOrder(orderId)
    }

    private fun loadOrder(orderId: String?) {
        try {
            // Local list that shadows the productList field. displayProductList later copies it
            // into the field.
            val productList = arrayListOf<Product>()

            // A missing "orderId" extra makes the !! throw before any request is sent, and the
            // outer catch only logs it. The second lambda stops the shimmer when the fetch fails.
            viewModel.fetchOrder(orderId!!, { responseBody ->
                val jsonObject = JSONObject(responseBody.string())
                val orderObject = jsonObject.getJSONObject("order")
                val lineItems: JSONArray = orderObject.getJSONArray("line_items")
                var productJson = JSONObject()
                val productJsonArray = JSONArray()
                val productArrayJson = JSONObject()
                val size: Int = lineItems.length()
                // Together with the i_/i++ pair, this do-while visits indexes 0 until size exactly
                // once each. The size check keeps an empty line_items array from reading index 0.
                if (size > 0) {
                    var i = 0
                    do {
                        val i_ = i
                        i++
                        val lineItem = lineItems.getJSONObject(i_)
                        val product = Product()
                        product.productID = lineItem.getString("product_id")
                        product.name = lineItem.getString("name")
                        product.isSelected = true
                        product.sku = lineItem.getString("sku")
                        // getString also accepts JSON numbers by converting them to text, so a
                        // quantity of 2 becomes "2" and then the Int 2. A non-numeric text throws
                        // NumberFormatException.
                        product.quantity = lineItem.getString("quantity").toInt()
                        product.availableQuantity = lineItem.getString("fulfillable_quantity").toInt()
                        product.vendor = lineItem.getString("vendor")
                        product.sellingPrice = lineItem.getString("price").toFloat()
                        product.retailPrice = lineItem.getString("total_discount").toFloat()
                        product.originalSellingPrice = lineItem.getString("price").toFloat()

                        try {
                            // The image is optional. If "image" is present but not an object,
                            // getJSONObject throws, the catch prints it, and imageUrl keeps its
                            // default.
                            if (lineItem.has("image")) {
                                if (lineItem.getJSONObject("image").has("src")) {
                                    product.imageUrl = lineItem.getJSONObject("image").optString("src")
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        product.optionString = lineItem.getString("variant_id")
                        product.optionTitle = lineItem.getString("variant_title")
                        product.customAttributes = JSONObject()

                        try {
                            // Each {"name","value"} entry becomes one key of customAttributes. For
                            // example, [{"name":"Note","value":"A"}] gives {"Note":"A"}, and a
                            // repeated name keeps the last value. Any malformed entry stops the
                            // copying at that point.
                            if (lineItem.has("properties")) {
                                val extras = lineItem.getJSONArray("properties")
                                if (extras.length() > 0) {
                                    val size2: Int = extras.length()
                                    if (size2 > 0) {
                                        var j = 0
                                        do {
                                            val j_ = j
                                            j++
                                            val extra = extras.getJSONObject(j_)
                                            val key = extra.getString("name")
                                            val value = extra.getString("value")
                                            product.customAttributes.put(key, value)
                                        } while (j < size2)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Added before its stock-request entry is built, so a product still
                        // appears in the list even when building that entry throws.
                        productList.add(product)

                        try {
                            // With a variant, the entry carries both ids, and the variant id first
                            // goes through extractVariantId. An empty variant string yields an
                            // entry with only "product_id".
                            if (product.optionString != null && product.optionString.length > 0) {
                                productJson = JSONObject()
                                productJson.put("product_id", product.productID)
                                productJson.put("variant_id", extractVariantId(product.optionString))
                                productJsonArray.put(productJson)
                            } else {
                                productJson = JSONObject()
                                productJson.put("product_id", product.productID)
                                productJsonArray.put(productJson)
                            }

                            // Re-puts the same array object on every pass, so after the loop
                            // "products" holds one entry per line item. An empty order leaves
                            // productArrayJson as {} with no "products" key.
                            productArrayJson.put("products", productJsonArray)
                        } catch (e: JSONException) {
                            MyApplicationKt.reportException(e, true)
                            e.printStackTrace()
                        }


                    } while (i < size)
                }
                checkStockAvailability(productArrayJson, productList)

            }, {
                it.printStackTrace()
                dismissProgress()
            })
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Accepts either a plain variant id or a Base64 text that wraps one. Any input that fails to
     * decode, or decodes to text without the "/ProductVariant/" separator, is returned unchanged
     * because the catch keeps the initial value.
     */
    private fun extractVariantId(inputString: String): String {
        var variantId = inputString
        try {
            val decodedInput =
                String(Base64.decode(inputString, Base64.DEFAULT), StandardCharsets.UTF_8)
            // Example: if the text decodes to "x/ProductVariant/123", the split yields ["x",
            // "123"] and "123" is returned.
            if (decodedInput.contains("ProductVariant")) {
                val substringAfterProductVariant =
                    decodedInput.split(Regex("/ProductVariant/")).toTypedArray()

                variantId = substringAfterProductVariant[1] // Gets the string after "ProductVariant/"
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
        return variantId
    }

    private fun checkStockAvailability(
        requestedProducts: JSONObject,
        productList: ArrayList<Product>
    ) {
        // The stock endpoint is built from configuration, with the app id passed as the appid
        // query parameter.
        val url =
            AppConfig.BASE_API_URL + "/checkout/availability?appid=" + AppConfig.APP_ID

        viewModel.checkAvailability(url, requestedProducts, { responseBody ->
            val availableStockData = JSONObject(responseBody.string())
            // Cleared on every response so a repeated check does not keep stale entries.
            availableProducts!!.clear()

            try {
                val result = availableStockData.getJSONArray("data")
                val availableProductsFromStock: List<Product?> =
                    ProductParser2.parseProducts(result)

                // Order products that match no stock entry keep whatever isStockAvailable value
                // the new Product started with.
                if (productList.size > 0) {
                    var i = 0
                    do {
                        val product_ = i
                        i++
                        val product = productList[product_]
                        // The inner loop runs only when the stock list is non-empty, and then
                        // covers indexes 0 through size - 1.
                        if (availableProductsFromStock.size - 1 >= 0) {
                            var j = 0
                            // A stock entry matches when its productID equals the order product's
                            // and its optionString equals StoreUiHelper.decodeVariantId applied to
                            // the order product's optionString.
                            do {
                                val j_ = j
                                j++
                                if (product.productID == availableProductsFromStock[j_]!!.productID &&
                                    StoreUiHelper.decodeVariantId(product.optionString) == availableProductsFromStock[j_]!!.optionString
                                ) {
                                    try {
                                        product.isStockAvailable =
                                            availableProductsFromStock[j_]!!.isStockAvailable
                                        productList[product_] = product
                                    } catch (e: Exception) {
                                        MyApplicationKt.reportException(e, true)
                                        e.printStackTrace()
                                    }

                                    // A product is added once per matching in-stock entry. Rows
                                    // marked out of stock are still shown but never counted here.
                                    if (availableProductsFromStock[j_]!!.isStockAvailable) {
                                        availableProducts!!.add(product)
                                    }
                                }
                            } while (j <= availableProductsFromStock.size - 1)
                        }
                    } while (i < productList.size)
                }
                // The shimmer is stopped here after a successful stock check, or in the error
                // callback if either request fails.
                displayProductList(productList)
            } catch (e: Exception) {
                // A missing "data" array or a parser failure ends up here and skips
                // displayProductList.
                e.printStackTrace()
            }
        }, {
            it.printStackTrace()
            dismissProgress()
        })
    }

    /**
     * Swaps the list container and the shimmer placeholder. Start hides the container and shows
     * the animation, and stop does the reverse.
     */
    private fun toggleShimmer(start: Boolean) {
        try {
            if (start) {
                // After the fragment's view is gone, view is null, the !! throws, and the catch
                // turns the call into a no-op.
                view?.findViewById<FrameLayout>(ViewIds.reorderContainer)!!.visibility = View.GONE
                shimmerFrameLayout.visibility = View.VISIBLE
                shimmerFrameLayout.startShimmer()
            } else {
                view?.findViewById<FrameLayout>(ViewIds.reorderContainer)!!.visibility = View.VISIBLE
                shimmerFrameLayout.stopShimmer()
                shimmerFrameLayout.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the shimmer and prepares a cancelable dialog from the progress layout. Any failure,
     * such as no attached activity, is reported and printed.
     */
    private fun createProgressDialog() {
        try {
            // The shimmer starts here, before loadOrder runs, and stays until dismissProgress.
            toggleShimmer(true)
            val mDialogView =
                requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val viewFile: View =
                mDialogView.inflate(R.layout.template_progress_popup, null, false)
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
            builder.setView(viewFile)
            builder.setCancelable(true)
            progressDialog = builder.create()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * Called on success through displayProductList and on either request error. It stops the
     * shimmer, and the dialog is dismissed only if it is showing.
     */
    private fun dismissProgress() {
        toggleShimmer(false)
        progressDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    /**
     * Colors come from AppConfig color strings, and texts are translations with built-in
     * fallbacks. A bad color string or an unexpected background throws, the rest of the styling is
     * skipped, and the exception is logged.
     */
    private fun styleButtons() {
        try {
            selectAllbutton.setTextColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            selectAllbutton.text = StringUtils.fetchTranslation(AppStrings2.selectAllKey(), "Select All")
            // Assumes the add-to-cart button's layout background is a GradientDrawable. Otherwise
            // the cast throws and is logged by the catch below.
            val shape = addtoCartbutton.background as GradientDrawable
            shape.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
            addtoCartbutton.text = StringUtils.fetchTranslation(
                AlertKeys.popupTitleKey(),
                resources.getString(R.string.popup_title_message)
            )
            val border = GradientDrawable()
            border.setStroke(3, Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
            border.cornerRadius = 10F
            selectAllbutton.background = border
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Stops the loading state, stores the list in the field and binds a new adapter. The listener
     * keeps select-all disabled only while the selection size equals the in-stock count.
     */
    private fun displayProductList(productList: ArrayList<Product>) {
        val _productList: ArrayList<Product> = productList
        dismissProgress()
        // The argument is loadOrder's local list, not this field, so clearing the field first does
        // not lose the data being copied in.
        this.productList!!.clear()
        this.productList!!.addAll(_productList)
        val reOrderAdapter = ReOrderAdapter(requireContext())
        reOrderAdapter.setListener(object : ReOrderAdapter.ReOrderAdapterListener {
            override fun onSelectionChanged(selected: ArrayList<Product>?) {
                selectedProducts = selected
                // Example: with 3 in-stock products, selecting 3 rows disables select-all.
                // Deselecting one gives 2, which is not 3, so the button is enabled again.
                if (selectedProducts!!.size == availableProducts!!.size) {
                    disableButton(selectAllbutton)
                } else {
                    enableButton(selectAllbutton)
                }
            }
        })
        val layoutManager = LinearLayoutManager(requireActivity())
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(reOrderAdapter)
        reOrderAdapter.setProducts(productList)
        // Sets the view cache to the number of rows, so rows scrolled off screen are kept rather
        // than rebound.
        recyclerView.setItemViewCacheSize(productList.size)
    }

    /**
     * Replaces the current adapter with a new one over the productList field, using the given
     * selection state. The listener is attached after the selection is applied.
     */
    private fun setupAdapter(allSelected: Boolean) {
        val adapter = ReOrderAdapter(requireContext())

        val layout = LinearLayoutManager(requireActivity())
        layout.setOrientation(LinearLayoutManager.VERTICAL)
        recyclerView.setLayoutManager(layout)
        recyclerView.setAdapter(adapter)
        adapter.setProductsSelection(allSelected, productList!!)
        adapter.setListener(object : ReOrderAdapter.ReOrderAdapterListener {
            override fun onSelectionChanged(selected: ArrayList<Product>?) {
                selectedProducts = selected
                if (selectedProducts!!.size == availableProducts!!.size) {
                    disableButton(selectAllbutton)
                } else {
                    enableButton(selectAllbutton)
                }
            }
        })
    }

    /**
     * Updates a product that is already in the cart and adds it otherwise, logging a cart event
     * either way. It then opens the cart only if at least one product was selected.
     */
    private fun addSelectedToCart() {
        selectedProducts?.let { products ->
            for (Product in products) {
                // The contains check against cartManager decides between updating the existing row
                // and adding a new one, so pressing add-to-cart twice does not call add twice for
                // the same product.
                if (CartHelper.contains(Product, cartManager)) {
                    CartHelper.updateCartItem(Product)
                    CartEventLogger.logCartUpdate(Product)
                } else {
                    CartHelper.add(Product, cartManager, getAppContext())
                    CartEventLogger.logCartUpdate(Product)
                }
            }
        }
        // An empty selection, including the initial empty list, skips navigation and shows a
        // translated toast instead.
        if (selectedProducts!!.size > 0) {
            val intent = Intent(activity, CartActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            requireActivity().startActivity(intent)
        } else {
            StoreUiHelper.showToast(
                requireContext(),
                StringUtils.fetchTranslation(
                    AppStrings2.selectProductMessageKey(),
                    "Please select atleast one product"
                )
            )
        }
    }

    /**
     * Returns the context captured when the fragment object was created.
     */
    fun getAppContext(): Context? {
        return appContext
    }

    /**
     * Disables the button and shows it with white text on light grey.
     */
    fun disableButton(button: FontButton) {
        button.isEnabled = false
        button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        button.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.light_grey
            )
        )
    }

    /**
     * Re-enables the button and restores the outlined look that styleButtons gives select-all:
     * accent text with a 3-pixel stroke and 10-pixel corners.
     */
    fun enableButton(button: FontButton) {
        button.isEnabled = true
        button.setTextColor(Color.parseColor(AppConfig.ACCENT_COLOR))
        val border = GradientDrawable()
        border.setStroke(3, Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
        border.cornerRadius = 10F
        button.background = border
    }
}
