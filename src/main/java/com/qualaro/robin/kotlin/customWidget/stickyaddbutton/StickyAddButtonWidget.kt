/*
 * Builds a sticky bar for one product with a quantity stepper, a running price and a cart button,
 * and keeps the button label and enabled state in step with what the cart holds. Construction
 * inflates the template, tints the stepper with the buy colour and wires the click handlers.
 * setProduct must come next, because the refresh dereferences the product. Each refresh reads the
 * cart quantity, updates the quantity and price texts and picks the label. The cart button goes
 * through toggleCart, which reads that label to choose between add and remove, and both paths end
 * with another refresh.
 */
package com.qualaro.robin.kotlin.customWidget.stickyaddbutton

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.storage.CartHelper
import com.qualaro.utils.CartEventLogger
import com.qualaro.utils.PriceFormatter
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontButton
import com.qualaro.widget.other.FontTextView
import app.core.model.AppConfig
import data.store.model.Option
import app.data.model.Product
import app.core.model.FeatureFlags
import org.json.JSONObject

class StickyAddButtonWidget : ConstraintLayout {

    private var product: Product? = null
    private lateinit var inflater: LayoutInflater
    /**
     * Both constructors pass context to super with !!, so a null context throws there before the
     * !! uses below.
     */
    private var context: Context? = getContext()

    constructor(context: Context?) : super(context!!) {
        inflater = LayoutInflater.from(getContext())
        this.context = context
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        inflater = LayoutInflater.from(getContext())
        inflater = LayoutInflater.from(context)
        this.context = context
        initView()
    }

    /**
     * Does nothing, not even a toast, unless every required option has a value. An item already in
     * the cart gets its quantity updated; otherwise it is added with the app settings. The
     * refresh, badge update and add event at the end run whether or not the update or add
     * succeeded.
     */
    private fun addToCart(selectedProduct: Product) {
        try {
            if (allOptionsSelected(selectedProduct)) {
                if (CartHelper.isInCart(selectedProduct)) {
                    selectedProduct.prevOptionTitle = ""

                    if (CartHelper.updateQuantity(selectedProduct)) {
                        var msg = StringUtils.fetchTranslation(
                            AlertKeys.cartQuantityMessageKey(),
                            context?.getString(R.string.toast_cart_quantity_message)
                        )
                        // Example: with quantity 3, the {{quantity}} placeholder in the translated
                        // message becomes 3.
                        msg = msg.replace("{{quantity}}", selectedProduct.quantity.toString())
                        showToast(msg)

                    } else {
                        try {
                            // A failed update shows a message only when the limit feature is on
                            // and the helper reports this product as restricted; otherwise it is
                            // silent.
                            if (FeatureFlags.restrictCartLimitEnabled) {
                                if (CartHelper.isQuantityRestricted(selectedProduct)) {
                                    showToast(
                                        StringUtils.fetchTranslation(
                                            AlertKeys.cartLimitRestrictedKey(),
                                            context?.resources?.getString(R.string.toast_cart_quantity_limit_restricted)
                                        )
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    if (CartHelper.addProduct(
                            selectedProduct,
                            MyApplicationKt.getInstance()
                                .getRobinSettings(),
                            context
                        )
                    ) {
                        showToast(
                            StringUtils.fetchTranslation(
                                AlertKeys.cartProductAddedKey(), context?.getString(R.string.toast_cart_product_added)
                            )
                        )

                    }
                }

                refreshQuantityViews(false)
                // The cast throws for a non-Activity context; the outer catch swallows it, and the
                // add event below is then not logged.
                StoreUiHelper.updateCartBadge(context, context as Activity)
                CartEventLogger.logAddToCart(selectedProduct)
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * Loads the button drawable fresh on each call. Enabled tints it with the buy colour. Disabled
     * tints it grey, halves its alpha and blocks clicks, so toggleCart cannot run.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        val drawable: Drawable? = ContextCompat.getDrawable(context!!, R.drawable.sign_in_button)
        if (enabled) {
            if (drawable != null) {
                drawable.colorFilter = PorterDuffColorFilter(
                    Color.parseColor(AppConfig.BUY_BUTTON_COLOR), PorterDuff.Mode.SRC_IN
                )
            }
            findViewById<FontButton>(ViewIds.cartButton).background = drawable
            findViewById<FontButton>(ViewIds.cartButton).alpha = 1f
            findViewById<FontButton>(ViewIds.cartButton).isClickable = true
            findViewById<FontButton>(ViewIds.cartButton).isEnabled = true
        } else {
            if (drawable != null) {
                drawable.colorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
            }
            findViewById<FontButton>(ViewIds.cartButton).background = drawable
            findViewById<FontButton>(ViewIds.cartButton).alpha = 0.5f
            findViewById<FontButton>(ViewIds.cartButton).isClickable = false
            findViewById<FontButton>(ViewIds.cartButton).isEnabled = false
        }
    }

    /**
     * Picks the label from stock, cart quantity and stepper quantity. No stock gives out of stock,
     * disabled; nothing in the cart gives add to cart. With 2 in the cart, a stepper at 2 reads in
     * cart, disabled; stepping to 3 gives update cart and stepping to 0 gives remove cart, both
     * enabled. A null product or stock throws on the !!.
     */
    private fun updateButtonText(selectedProduct: Product?, quantityInCart: Int) {
        val productQuantity = selectedProduct?.quantity
        val availableStock = selectedProduct?.availableQuantity

        if ((availableStock!!) > 0) {
            if (quantityInCart > 0) {
                if (productQuantity != null && quantityInCart == productQuantity) {
                    findViewById<FontButton>(ViewIds.cartButton).text = StringUtils.fetchTranslation(
                        AlertKeys.inCartKey(),
                        context!!.getString(R.string.in_cart)
                    )
                    setButtonEnabled(false)
                } else {
                    if (productQuantity != null) {
                        if (productQuantity > 0) {
                            findViewById<FontButton>(ViewIds.cartButton).text =
                                StringUtils.fetchTranslation(
                                    AlertKeys.updateCartKey(),
                                    context!!.getString(
                                        R.string.upate_cart
                                    )
                                )
                        } else {
                            findViewById<FontButton>(ViewIds.cartButton).text =
                                StringUtils.fetchTranslation(
                                    AlertKeys.removeCartKey(),
                                    context!!.getString(
                                        R.string.remove_cart
                                    )
                                )
                        }
                    }
                    setButtonEnabled(true)
                }
            } else {
                findViewById<FontButton>(ViewIds.cartButton).text = StringUtils.fetchTranslation(
                    AlertKeys.addToCartKey(),
                    context!!.getString(R.string.add_to_cart)
                )
                setButtonEnabled(true)
            }
        } else {
            findViewById<FontButton>(ViewIds.cartButton).text = StringUtils.fetchTranslation(
                AlertKeys.outOfStockKey(),
                context!!.getString(R.string.out_of_stock_text)
            )
            setButtonEnabled(false)
        }

    }

    /**
     * Unselected options are allowed only when optional; an empty option list counts as all
     * selected.
     */
    private fun allOptionsSelected(product: Product): Boolean {
        val options: List<Option> = product.options

        for (option in options) {
            if (option.selectedOptionValue == null) {
                if (!option.optional) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * With false, used after binding or a cart change, the stepper is reset to the cart quantity,
     * or to 1 when the product is not in the cart. With true, used by the stepper buttons, the
     * user's local quantity is kept so it can differ from the cart.
     */
    private fun refreshQuantityViews(isProductUpdated: Boolean) {
        val quantityInCart = CartHelper.getCartQuantity(product, MyApplicationKt.getInstance().getRobinSettings())
        if (!isProductUpdated) {
            if (quantityInCart > 0) {
                product?.setQuantity(quantityInCart)
            } else {
                if (product?.getQuantity()!! < 1) {
                    product?.setQuantity(1)
                } else {
                    product?.setQuantity(1)
                }
            }
        }
        findViewById<FontTextView>(ViewIds.quantityText).text = product?.quantity.toString()

        // Example: quantity 3 at selling price 2.5 shows 7.5; at quantity 0 the unit price is
        // shown instead of zero.
        if (product?.getQuantity()!! > 0) {
            val totalPrice = product?.getQuantity()!!.toFloat() * product?.getSellingPrice()!!
            findViewById<FontTextView>(ViewIds.priceText).text =
                PriceFormatter.formatPrice(totalPrice)
        } else {
            findViewById<FontTextView>(ViewIds.priceText).text =
                PriceFormatter.formatPrice(product?.sellingPrice
                )
        }
        // Passing the cart quantity, not the stepper quantity, is what lets updateButtonText tell
        // in cart apart from update or remove.
        updateButtonText(product, quantityInCart)
    }

    private fun showToast(message: String) {
        try {
            StoreUiHelper.showToast(context, message)
        } catch (e: Exception) {
            MyApplicationKt.logException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * After removal the product is no longer in the cart, so the refresh resets the stepper to 1
     * and the label returns to add to cart.
     */
    fun removeFromCart() {
        CartHelper.removeProduct(product)
        CartEventLogger.logRemoveFromCart(product)
        CartEventLogger.flush(context)
        showToast(
            StringUtils.fetchTranslation(
                AlertKeys.cartProductRemovedKey(), context?.getString(R.string.toast_cart_product_removed)
            )
        )
        refreshQuantityViews(false)
        StoreUiHelper.updateCartBadge(context, context as Activity)
    }

    // Helper function to add/remove from cart depending on button text
    fun toggleCart(selectedProduct: Product) {
        // The remove label only appears when the stepper is at 0 while the product is still in the
        // cart, so a text match means the user stepped down to zero. Even then, removal happens
        // only if selectedProduct still has quantity 0; otherwise the tap does nothing.
        val removeCartText = StringUtils.fetchTranslation(
            AlertKeys.removeCartKey(),
            context!!.getString(R.string.remove_cart)
        )
        if (findViewById<FontButton>(ViewIds.cartButton).text == removeCartText) {
            if (selectedProduct.quantity == 0) {
                removeFromCart()
            }
        } else {
            // From the cart button, selectedProduct is the bound product itself, so raising 0 to 1
            // here keeps addToCart from receiving a zero quantity on this path.
            if (product?.quantity == 0) {
                product?.quantity = 1
            }
            addToCart(selectedProduct)
        }
    }

    /**
     * Handlers read product at click time, so they can be attached before setProduct. An increment
     * tap with no product throws on the !!, while a decrement tap's error is caught.
     */
    fun setClickListeners() {
        findViewById<FrameLayout>(ViewIds.incrementButton).setOnClickListener {
            val increment: Boolean? = product?.incrementQuantity()
            // False means the product would not go higher, so the quantity stays as it is and a
            // limit message is shown.
            if (increment!!) {
                refreshQuantityViews(true)

            } else {
                showToast(
                    StringUtils.fetchTranslation(
                        AlertKeys.quantityLimitReachedKey(),
                        context!!.getString(R.string.toast_product_quantity_limit_reached)
                    )
                )
            }
        }

        findViewById<FrameLayout>(ViewIds.decrementButton).setOnClickListener {
            try {
                // Quantity is floored at 0 here; 0 is the state that turns the label into remove
                // cart.
                if(product!!.quantity > 0) product!!.decrementQuantity()
                refreshQuantityViews(true)
            } catch (e : Exception) {
                e.printStackTrace()
            }

        }

        findViewById<FontButton>(ViewIds.cartButton).setOnClickListener {
            product?.run {
                toggleCart(this)
            }
        }

    }

    fun initView() {
        // Attaches the template to this layout, so every findViewById in this class searches
        // inside it.
        inflater.inflate(R.layout.template_stickey_add_button, this, true)


        var gradientDrawable =
            ContextCompat.getDrawable(context!!, R.drawable.rounded_quantity_border);
        gradientDrawable = gradientDrawable as GradientDrawable
        // The stroke is 2 pixels in the buy colour; the cast above throws if the resource is not a
        // GradientDrawable.
        gradientDrawable.setStroke(2, Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
        findViewById<CardView>(ViewIds.quantityCard)?.apply { background = gradientDrawable }


        findViewById<ImageView>(ViewIds.incrementIcon)?.apply {
            drawable?.let {
                DrawableCompat.setTint(it, Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
            }
        }

        findViewById<ImageView>(ViewIds.decrementIcon)?.apply {
            drawable?.let {
                DrawableCompat.setTint(it, Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
            }
        }

        setClickListeners()
    }

    fun setProduct(selectedProduct: Product) {
        product = Product()
        // The widget keeps the caller's object, so stepper taps change that Product's quantity
        // directly; the refresh then syncs it with the cart.
        product = selectedProduct
        refreshQuantityViews(false)
    }

    /**
     * Each key is optional and given in dp; a null config changes nothing. Example: button_height
     * 48 sets the button height to dpToPx(48.0). The cell layout must carry ConstraintLayout
     * params and the quantity card LinearLayout params; a mismatch throws, is caught, and skips
     * any keys after it.
     */
    fun setDynamicHeight(configJson: JSONObject?) {
        try {
            if (configJson!=null && configJson.has("button_height")) {
                val buttonHeightDp = configJson.getInt("button_height")
                findViewById<FontButton>(ViewIds.cartButton).height = StoreUiHelper.dpToPx(buttonHeightDp.toDouble())
            }
            if (configJson!=null && configJson.has("cell_height")) {
                val cellHeightDp = configJson.getInt("cell_height")
                val layoutParams = findViewById<ConstraintLayout>(ViewIds.stickyCellLayout).layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = StoreUiHelper.dpToPx(cellHeightDp.toDouble())
                findViewById<ConstraintLayout>(ViewIds.stickyCellLayout).layoutParams = layoutParams
            }
            if (configJson!=null && configJson.has("qty_manipulator_height")) {
                val qtyManipulatorHeightDp = configJson.getInt("qty_manipulator_height")
                val layoutParams = findViewById<CardView>(ViewIds.quantityCard).layoutParams
                val linearParams = layoutParams as LinearLayout.LayoutParams
                linearParams.height = StoreUiHelper.dpToPx(qtyManipulatorHeightDp.toDouble())
                linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                findViewById<CardView>(ViewIds.quantityCard).layoutParams = linearParams
            }

        } catch (e: Exception) {
            e.printStackTrace()

        }

    }


}
