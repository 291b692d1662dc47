/*
 * A custom ConstraintLayout that lets the shopper stack coupon codes on the cart, sends the cart
 * and codes through CartViewModel, and shows the resulting prices. initialize stores the context,
 * view model and database helper, then inflates the layout, wires the coupon list and apply
 * button, and sends a first request. applyCoupons builds each request from the cart rows in the
 * database, the held couponCodes and any typed code. A response with a success status refills
 * appliedDiscounts and automaticDiscounts, refreshes the coupon adapter and server prices, and
 * rederives couponCodes; any other status falls back to prices computed locally from the cart.
 * initialize must run before the other methods, since they look up views in the inflated template
 * and send through the stored view model.
 */
package com.qualaro.robin.kotlin.integration.stackdiscounts

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pnikosis.materialishprogress.ProgressWheel
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as companion
import com.qualaro.robin.kotlin.data.model.response.stackdiscount.StackDiscountResponse
import com.qualaro.robin.kotlin.data.model.request.stackdiscount.StackDiscountItem
import com.qualaro.robin.kotlin.data.model.request.stackdiscount.StackDiscountPayload
import com.qualaro.robin.kotlin.core.model.requests.Cart.StackDiscountRequest
import com.qualaro.robin.kotlin.data.viewmodel.CartViewModel
import com.qualaro.robin.kotlin.labels.CartLabels
import com.qualaro.robin.kotlin.session.KeyboardUtils
import com.qualaro.robin.storage.CartHelper
import com.qualaro.robin.storage.DatabaseHelper
import com.qualaro.utils.PriceFormatter
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontButton
import com.qualaro.widget.other.FontEditText
import com.qualaro.widget.other.FontTextView
import app.core.model.AppConfig
import app.data.model.Product
import kotlin.math.roundToInt

/**
 * Holds three string lists shared across calls: couponCodes is what gets sent, while
 * appliedDiscounts and automaticDiscounts hold what the last successful response reported.
 */
class StackDiscountUI(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Receives the checkout URL from a success response, or an empty string when the response
     * status does not contain "success".
     */
    interface StackDiscountListener {
        fun onCheckoutUrl(url: String)
    }
    /**
     * Set from the constructor and replaced in initialize; it is cast to Activity when the apply
     * button hides the keyboard.
     */
    var mContext: Context? = context

    /**
     * Null until initialize; while null, applyCoupons builds a request but sends nothing.
     */
    private var cartViewModel: CartViewModel?=null

    private var stackDiscountListener: StackDiscountListener? = null

    /**
     * Overwritten by every buildStackDiscountRequest call and left as an empty
     * StackDiscountRequest if building throws.
     */
    var stackDiscountRequest: StackDiscountRequest? = null

    /**
     * Source of the cart rows, read through CartHelper.getFromCart with an empty string as its
     * second argument.
     */
    var qualaroSqliteHelper: DatabaseHelper? = null

    /**
     * Built over appliedDiscounts and refreshed with notifyDataSetChanged after that list changes.
     */
    var stackCouponAdapter: StackCouponAdapter? = null

    var dialog: AlertDialog? = null

    /**
     * Codes the user still holds; they are sent with every request, rebuilt after every response
     * and shrunk by the adapter's remove callback.
     */
    private val couponCodes = ArrayList< String>()

    /**
     * Codes the last success response listed as applied; the adapter shows these.
     */
    private val appliedDiscounts = ArrayList<String>()

    /**
     * Codes the last success response listed as automatic; refreshCouponCodes uses them to keep
     * such codes out of couponCodes.
     */
    private val automaticDiscounts = ArrayList<String>()


    /**
     * Reads the database on every call rather than caching, so totals follow the cart's current
     * contents.
     */
    private fun getCartFromDb(): List<Product> {
        return CartHelper.getFromCart(qualaroSqliteHelper, "")
    }

    /**
     * Sums selling price times quantity over all items; retail price plays no part in the sum.
     * Items at 150 × 2 and 100 × 1 give 400.
     */
    private fun totalSellingPrice(cartItems: List<Product>): Float {
        var sum = 0f
        for (pd in cartItems) {
            val mrp = pd.getRetailPrice().toFloat()
            val singleItemMrp = mrp * pd.getQuantity().toFloat()

            val price = pd.getSellingPrice().toFloat()
            val quantity = pd.getQuantity().toFloat()
            val singleItemPrice = price * quantity

            sum += singleItemPrice
        }
        return sum
    }

    /**
     * The tint sits in its own try because the cast fails if the background is not a
     * GradientDrawable; the click listener below is attached either way.
     */
    private fun setupBuyButton() {
        try {
            val drawable = findViewById<FontButton>(ViewIds.applyCouponButton).background as GradientDrawable
            drawable.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
        } catch (e: Exception) {
            companion.reportException(e, true)
            e.printStackTrace()
        }

        findViewById<FontButton>(ViewIds.applyCouponButton)
            .setOnClickListener(View.OnClickListener { v ->
                run {
                    // mContext must be an Activity here, or this cast throws.
                    KeyboardUtils.hideKeyboard(mContext as Activity)
                    findViewById<FontEditText>(ViewIds.couponCodeInput).clearFocus()
                    // The typed code is still in the input at this point, so
                    // buildStackDiscountRequest picks it up; the input is cleared only once a
                    // response arrives.
                    applyCoupons()
                }
            })

    }

    /**
     * Recolors the wheel on each call; hiding stops the spinner and removes the whole overlay
     * layout, so the wheel's own visibility is not reset.
     */
    private fun showProgress(shouldShow: Boolean) {
        try {
            findViewById<ProgressWheel>(ViewIds.progressWheel)
                .setBarColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
            if (shouldShow) {
                findViewById<FrameLayout>(ViewIds.progressLayout).setVisibility(
                    View.VISIBLE
                )
                findViewById<ProgressWheel>(ViewIds.progressWheel).spin()
                findViewById<ProgressWheel>(ViewIds.progressWheel).setVisibility(
                    View.VISIBLE
                )
            } else {
                findViewById<ProgressWheel>(ViewIds.progressWheel).stopSpinning()
                findViewById<FrameLayout>(ViewIds.progressLayout).setVisibility(
                    View.GONE
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lays the coupon chips out in one horizontal row and listens for the user removing one.
     */
    private fun setupRecyclerView() {
        stackCouponAdapter =
            StackCouponAdapter(
                appliedDiscounts
            )

      findViewById<RecyclerView>(ViewIds.couponRecyclerView).setLayoutManager(
            LinearLayoutManager(
                mContext,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )

        findViewById<RecyclerView>(ViewIds.couponRecyclerView)
            .setItemAnimator(DefaultItemAnimator())

        findViewById<RecyclerView>(ViewIds.couponRecyclerView)
            .adapter = stackCouponAdapter
        // Removing a code drops it from couponCodes and resends at once; removing a code that was
        // never in couponCodes still triggers a new request.
        stackCouponAdapter?.setOnCouponRemovedListener(
            object : StackCouponAdapter.OnCouponRemovedListener {
                override fun onCouponRemoved(coupon: String) {
                    couponCodes.remove(coupon)
                    applyCoupons()
                }
            })
    }
    /**
     * Inflation comes first because the setup steps below look up views in the template;
     * applyCoupons runs last, sending the cart with no held codes so the first prices come from
     * the server.
     */
    private fun inflateLayout() {
        val inflater = LayoutInflater.from(mContext)
        inflater.inflate(R.layout.template_stack_discount, this, true)

        setupRecyclerView()
        setupBuyButton()
        applyCoupons()
    }

    // Keeps only the applied codes that are not automatic discounts as the user's coupon codes
    private fun refreshCouponCodes(
        automaticDiscounts: List<String?>?,
        appliedDiscounts: List<String>?
    ) {
        try {
            var updatedAutomaticDiscounts: MutableList<String>? = null
            // If appliedDiscounts is null, couponCodes ends empty. Applied [AUTO, SAVE10] with
            // automatic [AUTO] leaves couponCodes as [SAVE10].
            if (appliedDiscounts != null) {
                updatedAutomaticDiscounts = ArrayList()
                for (s in appliedDiscounts) {
                    // If automaticDiscounts is null, every applied code is kept.
                    if (automaticDiscounts == null || !automaticDiscounts.contains(s)) {
                        updatedAutomaticDiscounts.add(s)
                    }
                }
            }
            couponCodes.clear()
            if (updatedAutomaticDiscounts != null) {
                couponCodes.addAll(updatedAutomaticDiscounts)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Builds one payload item per cart row plus the cart's selling total, paired with couponCodes
     * after the typed code is added.
     */
    fun buildStackDiscountRequest(): StackDiscountRequest? {
        // A fresh empty request is stored first, so an exception below returns that empty request
        // rather than the previous one.
        stackDiscountRequest = StackDiscountRequest()
        try {
            val payloadItems = ArrayList<StackDiscountItem>()
            val cartItems = getCartFromDb()

            val cartTotalSellingPrice = totalSellingPrice(cartItems)

            if (!findViewById<FontEditText>(ViewIds.couponCodeInput).getText()?.trim().isNullOrEmpty()
                && !couponCodes.contains(findViewById<FontEditText>(ViewIds.couponCodeInput).getText()?.trim().toString())) {
                // The typed code is appended to couponCodes unless already held, so the code the
                // user is typing goes out with all codes still held.
                couponCodes.add(findViewById<FontEditText>(ViewIds.couponCodeInput).getText()?.trim().toString())
            }

            for (cartItem in cartItems) {
                // The product's option string is parsed into the item's custom attributes.
                val customAttributes = StoreUiHelper.parseOptionString(cartItem.optionString)
                // Line totals are rounded to whole numbers; a selling price of 99.5 with quantity
                // 3 gives 298.5, which rounds to 299.
                val totalAmount =
                    (cartItem.sellingPrice.toFloat() * cartItem.quantity.toFloat()).roundToInt()
                val totalMrpAmount =
                    (cartItem.retailPrice.toFloat() * cartItem.quantity.toFloat()).roundToInt()
                // The unit price is rounded on its own, so 99.5 is sent as 100, and unit price
                // times quantity can differ from the rounded line total.
                val price = cartItem.sellingPrice.toFloat().roundToInt()
                val productId = cartItem.productID
                val quantity = cartItem.quantity.toInt()
                // totalAmount fills both the first and sixth constructor arguments.
                val stackDiscountItem = StackDiscountItem(
                    totalAmount,
                    totalMrpAmount,
                    price,
                    productId,
                    quantity,
                    totalAmount,
                    customAttributes
                )

                payloadItems.add(stackDiscountItem)
            }
            // The cart total is truncated with toInt rather than rounded, so the 298.5 cart above
            // is sent as 298 while its item carries 299.
            val payload = StackDiscountPayload(payloadItems, cartTotalSellingPrice.toInt())

            // couponCodes is passed as the field itself, after any typed code has been added to
            // it.
            stackDiscountRequest = StackDiscountRequest(payload, couponCodes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return stackDiscountRequest
    }


    /**
     * Computes prices locally from the cart, with the discount as retail total minus selling
     * total. Retail 500 and selling 400 show a cart total of 500, a discount of "-" plus 100, and
     * a payable amount of 400.
     */
    fun showCartPrices() {
        val items = getCartFromDb()
        var mrp = 0f
        var sellingPrice = 0f
        for (item in items) {
            val m = item.getRetailPrice().toFloat()
            mrp += (m * item.getQuantity().toFloat())
            val sp = item.getSellingPrice().toFloat()
            sellingPrice += (sp * item.getQuantity().toFloat())
        }

        // All three price rows are made visible, because they may be hidden until a response or
        // this fallback fills them.
        findViewById<RelativeLayout>(ViewIds.cartDiscountLayout)
            .setVisibility(View.VISIBLE)
        findViewById<RelativeLayout>(ViewIds.cartTotalLayout)
            .setVisibility(View.VISIBLE)
        findViewById<RelativeLayout>(ViewIds.finalPayableLayout)
            .setVisibility(View.VISIBLE)



        (findViewById<View>(ViewIds.cartTotalLabel) as TextView).text =
            StringUtils.fetchTranslation(
                CartLabels.cartTotalLabel(),
                resources.getString(R.string.cart_total_text)
            )
        (findViewById<View>(ViewIds.finalPayableLabel) as FontTextView).text =
            StringUtils.fetchTranslation(
                CartLabels.finalPayableLabel(),
                resources.getString(R.string.final_payable_text)
            )
        (findViewById<View>(ViewIds.cartDiscountLabel) as FontTextView).text =
            StringUtils.fetchTranslation(
                CartLabels.cartDiscountsLabel(),
                resources.getString(R.string.cart_discounts_text)
            )
        (findViewById<View>(ViewIds.cartDiscountValue) as FontTextView).text =
            "-" + PriceFormatter.formatPrice(mrp - sellingPrice)
        (findViewById<View>(ViewIds.cartTotalValue) as FontTextView).text =
            PriceFormatter.formatPrice(mrp)
                .toString()

        (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).text =
            "-" + PriceFormatter.formatPrice(mrp)
        (findViewById<View>(ViewIds.finalPayableValue) as FontTextView).text =
            PriceFormatter.formatPrice(sellingPrice)
                .toString()


        (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).paintFlags =
            (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).visibility =
            View.GONE

        (findViewById<View>(ViewIds.cartTotalValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.PRIMARY_TEXT_COLOR
            )
        )
        (findViewById<View>(ViewIds.cartDiscountValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.PRIMARY_TEXT_COLOR
            )
        )
        (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.DISCOUNT_TEXT_COLOR
            )
        )
        (findViewById<View>(ViewIds.cartDiscountValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.DISCOUNT_TEXT_COLOR
            )
        )

        (findViewById<View>(ViewIds.finalPayableLabel) as FontTextView).typeface = Typeface.DEFAULT_BOLD


        (findViewById<View>(ViewIds.finalPayableValue) as FontTextView).typeface = Typeface.DEFAULT_BOLD

        (findViewById<View>(ViewIds.finalPayableValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.PRIMARY_TEXT_COLOR
            )
        )
    }

    /**
     * Shows the message and hides it 2000 ms later; each call posts its own hide, so a second
     * message shown within two seconds is hidden when the first timer fires.
     */
    fun showErrorMessage(message: String) {
        findViewById<FontTextView>(ViewIds.errorMessageText).text = message
        findViewById<FontTextView>(ViewIds.errorMessageText).visibility = View.VISIBLE
        findViewById<FontTextView>(ViewIds.errorMessageText).postDelayed( {
            findViewById<FontTextView>(ViewIds.errorMessageText).visibility = GONE
        },2000)

    }

    /**
     * Fills the price rows from server values: subtotal as cart total, discount with a leading
     * "-", and total as payable. Subtotal 500 and discount 100 with total 400 show 500, -100 and
     * 400.
     */
    fun setPricefields(stackDiscountResponse: StackDiscountResponse) {
        findViewById<RelativeLayout>(ViewIds.cartDiscountLayout)
            .setVisibility(View.VISIBLE)
        findViewById<RelativeLayout>(ViewIds.finalPayableLayout)
            .setVisibility(View.VISIBLE)

        findViewById<RelativeLayout>(ViewIds.cartTotalLayout)
            .setVisibility(View.VISIBLE)

        (findViewById<View>(ViewIds.cartTotalLabel) as TextView).text =
            StringUtils.fetchTranslation(
                CartLabels.cartTotalLabel(),
                resources.getString(R.string.cart_total_text)
            )
        (findViewById<View>(ViewIds.finalPayableLabel) as FontTextView).text =
            StringUtils.fetchTranslation(
                CartLabels.finalPayableLabel(),
                resources.getString(R.string.final_payable_text)
            )

        (findViewById<View>(ViewIds.cartDiscountLabel) as FontTextView).text =
            StringUtils.fetchTranslation(
                CartLabels.cartDiscountsLabel(),
                resources.getString(R.string.cart_discounts_text)
            )

        // Any missing field in the response reaches formatPrice as null through the safe calls.
        val marketPrice =
            PriceFormatter.formatPrice(stackDiscountResponse.data?.subtotalValue?.toFloat())
        val discountPrice =
            "-" + PriceFormatter.formatPrice(stackDiscountResponse.data?.discountValue?.toFloat())

        (findViewById<View>(ViewIds.cartTotalValue) as FontTextView).text =
            marketPrice
        (findViewById<View>(ViewIds.cartDiscountValue) as FontTextView).text =
            discountPrice

        (findViewById<View>(ViewIds.originalPriceValue) as TextView).text =
            PriceFormatter.formatPrice(stackDiscountResponse.data?.subtotalValue?.toFloat())
        .toString()
        (findViewById<View>(ViewIds.finalPayableValue) as TextView).text =
            PriceFormatter.formatPrice(stackDiscountResponse.data?.totalValue?.toFloat())
        .toString()

        (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).paintFlags =
            (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).visibility =
            View.GONE

        (findViewById<View>(ViewIds.cartTotalValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.PRIMARY_TEXT_COLOR
            )
        )
        (findViewById<View>(ViewIds.cartDiscountValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.PRIMARY_TEXT_COLOR
            )
        )
        (findViewById<View>(ViewIds.originalPriceValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.DISCOUNT_TEXT_COLOR
            )
        )
        (findViewById<View>(ViewIds.cartDiscountValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.DISCOUNT_TEXT_COLOR
            )
        )

        (findViewById<View>(ViewIds.finalPayableLabel) as FontTextView).typeface =  Typeface.DEFAULT_BOLD


        (findViewById<View>(ViewIds.finalPayableValue) as FontTextView).typeface = Typeface.DEFAULT_BOLD

        (findViewById<View>(ViewIds.finalPayableValue) as FontTextView).setTextColor(
            Color.parseColor(
                AppConfig.PRIMARY_TEXT_COLOR
            )
        )

    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setStackDiscountListener(stackDiscountListeners: StackDiscountListener) {
        stackDiscountListener = stackDiscountListeners
    }

    // Initialize the view and it's dependencies
    fun initialize(context: Context, cartViewModel: CartViewModel, qualaroSqliteHelper: DatabaseHelper?) {
        this.mContext = context
        this.cartViewModel  = cartViewModel
        this.qualaroSqliteHelper  = qualaroSqliteHelper
        // Inflation sends the first request, so the view model and database helper must be stored
        // before this call.
        inflateLayout()
    }

    /**
     * Sends the current cart and codes, then applies the outcome to the lists, the adapter, the
     * price rows and the listener.
     */
    fun applyCoupons() {
        try {
            // The progress indicator is hidden in onSuccess and onError.
            showProgress(true)
            // Building the request also moves the typed code into couponCodes.
            val request = buildStackDiscountRequest()
            if (request != null) {
                cartViewModel?.applyStackDiscounts(AppConfig.APP_ID, request,

                    //on API success
                    onSuccess = { response ->
                        showProgress(false)
                        findViewById<FontEditText>(ViewIds.couponCodeInput).getText()?.clear()
                        if (response.status.contains("success")) {
                            // Both lists are cleared before refilling so they reflect only this
                            // response.
                            appliedDiscounts.clear()
                            automaticDiscounts.clear()

                            // A server error message is shown even when the status contains
                            // "success".
                            if (!response.data?.errorMessage.isNullOrEmpty()) response.data?.errorMessage?.let { showErrorMessage(it) }

                           // Null entries are dropped before storing; the adapter's
                           // setAutomaticDiscounts call below receives the response list as it
                           // stands.
                           response.data?.appliedDiscounts?.let { appliedDiscounts.addAll(it.filterNotNull()) }

                            response.data?.automaticDiscounts?.let { automaticDiscounts.addAll(it.filterNotNull()) }

                            findViewById<RecyclerView>(ViewIds.couponRecyclerView).setVisibility(
                                View.VISIBLE
                            )
                            response.data?.automaticDiscounts?.let {
                                stackCouponAdapter?.setAutomaticDiscounts(
                                    it
                                )
                            }
                            stackCouponAdapter?.notifyDataSetChanged()

                            // Prices come from the response here rather than from the local cart.
                            setPricefields(response)

                            // couponCodes is rederived from the response, so a typed code the
                            // server did not apply is dropped from later requests.
                            refreshCouponCodes(response.data?.automaticDiscounts, response.data?.appliedDiscounts)

                            // No URL is sent if there is no listener, the URL is null or it equals
                            // "/Checkout".
                            if (stackDiscountListener != null) {
                                val url = response.data?.checkoutUrl
                                if (url != null) {
                                    // The URL is handed to the listener only when it is not equal
                                    // to "/Checkout".
                                    if (url != "/Checkout") {
                                        stackDiscountListener!!.onCheckoutUrl(url)
                                    }
                                }
                            }
                        } else {
                            // On a non-success status the listener always gets an empty string.
                            if (stackDiscountListener != null) {
                                stackDiscountListener!!.onCheckoutUrl("")
                            }
                            // This runs before appliedDiscounts is cleared, so couponCodes falls
                            // back to the last successful applied codes. Held [SAVE10] plus a
                            // typed BAD is sent as [SAVE10, BAD]; after this step couponCodes is
                            // [SAVE10].
                            refreshCouponCodes(automaticDiscounts, appliedDiscounts)
                            // The applied chips are then emptied while automaticDiscounts keeps
                            // its last values.
                            appliedDiscounts.clear()
                            stackCouponAdapter?.notifyDataSetChanged()
                            // Falls back to prices computed from the cart, since there are no
                            // server prices to show.
                            showCartPrices()
                        }
                    }, onError = {
                        showProgress(false)
                        it.printStackTrace()
                    }
                    )
            }
        } catch (e: Exception) {
            // A failure while building or sending is only printed, and the progress overlay then
            // stays visible.
            e.printStackTrace()
        }
    }

}
