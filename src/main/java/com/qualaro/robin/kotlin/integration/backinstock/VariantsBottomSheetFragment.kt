/*
 * Shows one product in a bottom sheet, lets the shopper pick its options, and keeps the price,
 * image, buy button, cart quantity row and back-in-stock form in step with that choice. Every path
 * mutates the shared selectedProduct: option taps on Shopify run updateOptionTitle,
 * updateVariantSelection and updatePrices in that order, and each ends in updateBuyButton.
 * updateBuyButton chooses a label and colour from optionsResolved, stock and cart state, stores
 * them in buttonText and buttonColor, and posts a ColorUpdateTask on the main-thread handler to
 * paint them 50 ms later. applyPageSettings must run before any of this, because it loads the
 * labels and flags the later steps read. Closing or cancelling the sheet asks the grid, or failing
 * that the horizontal list, to mark options checked and refresh.
 */
package com.qualaro.robin.kotlin.integration.backinstock

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.CartActivity
import com.qualaro.robin.storage.CartHelper
import com.qualaro.robin.storage.DatabaseHelper
import com.qualaro.robin.network.ApiCallback
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.labels.FallbackContactConfig
import com.qualaro.robin.kotlin.labels.OutOfStockLabels
import com.qualaro.utils.CartEventLogger
import com.qualaro.utils.PriceFormatter
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.gridview.ProductGridView
import com.qualaro.widget.horizontalview.HorizontalOptionsAdapter
import com.qualaro.widget.horizontalview.HorizontalRecyclerView
import com.qualaro.widget.other.FontButton
import com.qualaro.widget.other.FontEditText
import com.qualaro.widget.other.FontTextView

import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.data.model.Product

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONException
import org.json.JSONObject

/**
 * A bottom sheet dialog fragment for handling product variants including pricing,
 * cart operations, stock notifications, and "Back in Stock" alerts.
 */
class VariantsBottomSheetFragment(
    private val context: Context = MyApplicationKt.getInstance(),
    private val selectedProduct: Product = Product(),
    private val activity: Activity? = null,
    private val productGrid: ProductGridView? = null,
    private val horizontalList: HorizontalRecyclerView? = null
) : BottomSheetDialogFragment() {
    /**
     * Read from the "optionsSpecificImage" flag; while true, updateOptionTitle swaps the product
     * image for the matched variant's first image.
     */
    private var optionImagesEnabled: Boolean = true
    /**
     * Read from "hide_discount_option"; it only affects the discounted branch of updatePrices,
     * where it hides the percentage but leaves the struck-through retail price showing.
     */
    private var hideDiscount: Boolean = false
    /**
     * Raw string from the buyButton widget settings; only a value that parses as a float is
     * applied to the label.
     */
    private var buyButtonFontSize: String? = null
    /**
     * Translated "view in cart" label. It also serves as state: addToCart compares the button's
     * current text with it to decide between opening the cart and adding the product.
     */
    private var viewInCartText: String? = null
    /**
     * Label for an in-stock product that is not yet in the cart, taken from the buyButton widget's
     * "text" or from the string resource when that is missing.
     */
    private var buyNowText: String? = null
    /**
     * Sections of the "product-page" settings; each stays null when the settings lack it.
     */
    private var widgetsJson: JSONObject? = null
    private var productPageJson: JSONObject? = null
    private var flagsJson: JSONObject? = null
    /**
     * Chosen by updateBuyButton in each of its three branches and then copied into buttonText.
     */
    private var buttonLabel: String? = null
    /**
     * This is set to true when a variant title matches or when all selected options are custom.
     * updateVariantSelection sets it back to false before resolving again. While it is false,
     * updateBuyButton shows the sold-out label.
     */
    private var optionsResolved = false

    /**
     * Cart storage handle passed to CartHelper for the in-cart checks and for reading the stored
     * quantity.
     */
    private val cartSession: DatabaseHelper = DatabaseHelper(context)
    /**
     * Read by ColorUpdateTask when it runs, not when it is posted, so the task always paints the
     * latest label.
     */
    var buttonText: String? = ""
        private set
    /**
     * Read by ColorUpdateTask at run time like buttonText; it starts as white until
     * updateBuyButton picks a colour.
     */
    var buttonColor: Int = Color.WHITE
        private set
    /**
     * Bound to the main looper, so the posted ColorUpdateTask touches views on the UI thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system recreates has lost its product and screens, so it is closed.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Builds the sheet: it inflates the layout, applies page settings, wires the out-of-stock
     * form, styles the title and price labels, then either attaches the options list or resolves
     * the product at once, and finally wires the close button.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        val contentView = LayoutInflater.from(requireContext())
            .inflate(R.layout.fragment_collection_page_variants_bottom_sheet, null)
        // Runs before anything that calls updateBuyButton, because buyNowText, viewInCartText and
        // hideDiscount are filled in here.
        applyPageSettings(contentView)
        dialog.setContentView(contentView)


        // Styled and wired outside the try below, so the back-in-stock form is set up even if
        // later styling fails.
        setupOutOfStockViews(contentView)
        // Main view setup
        try {
            // A missing view or a colour string that Color.parseColor cannot read jumps to the
            // catch, and every later step, including the close button wiring, is skipped.
            val addToCartButton: CardView = contentView.findViewById(ViewIds.buyButtonCard)
            // The card and the inner layout both get the buy colour; ColorUpdateTask later
            // repaints only the inner layout.
            addToCartButton.setCardBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR))

            val buyButtonView: LinearLayout = contentView.findViewById(ViewIds.buyButtonLayout)
            buyButtonView.setBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR))

            val productTitle: FontTextView = contentView.findViewById(ViewIds.productTitleText)
            productTitle.text = selectedProduct.getName()

            val discountLabel: FontTextView = contentView.findViewById(ViewIds.discountText)
            discountLabel.setTextColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR))
            discountLabel.setTypeface(AppConfig.TYPEFACE_DEFAULT)

            val retailPriceLabel: FontTextView = contentView.findViewById(ViewIds.retailPriceText)
            // The strike-through flag is OR-ed into the existing paint flags, so flags already set
            // stay on.
            retailPriceLabel.setPaintFlags(retailPriceLabel.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)
            retailPriceLabel.setTypeface(AppConfig.TYPEFACE_DEFAULT)

            val sellingPriceLabel: FontTextView = contentView.findViewById(ViewIds.sellingPriceText)
            sellingPriceLabel.setTypeface(AppConfig.TYPEFACE_BOLD)

            // With one or more variants, resolution waits for the shopper to pick options in the
            // list. With none, updateVariantSelection runs now; it sets optionsResolved only if
            // every option counts as selected and none of them is a regular option, otherwise the
            // button shows the sold-out label.
            if (hasVariants()) {
                setupOptionsAdapter(selectedProduct, contentView)
            } else {
                updateVariantSelection(contentView)
                updatePrices(contentView)
                loadImage(selectedProduct.getImageUrl(), contentView)
            }

            // Runs on both paths, so the variant path also shows the product's current image
            // before any option is picked.
            loadImage(selectedProduct.getImageUrl(), contentView)
            // Written on both paths; on the variant path this is the only price shown until an
            // option tap runs updatePrices.
            sellingPriceLabel.text = PriceFormatter.formatPrice(selectedProduct.getSellingPrice())

            val cancelButton: AppCompatImageView = contentView.findViewById(ViewIds.closeButton)
            // The grid takes precedence: the horizontal list is refreshed only when no grid was
            // given.
            cancelButton.setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                if (productGrid != null) {
                    productGrid.setOptionsChecked(true)
                    productGrid.refreshAdapter()
                } else {
                    horizontalList?.setOptionsChecked(true)
                    horizontalList?.refreshAdapter()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * dialog.dismiss() from the close button does not count as a cancel, so this covers back
     * presses and outside taps with the same grid or list refresh.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        productGrid?.let {
            it.setOptionsChecked(true)
            it.refreshAdapter()
        } ?: run {
            horizontalList?.setOptionsChecked(true)
            horizontalList?.refreshAdapter()
        }
    }

    /**
     * Opens the cart when the button already reads viewInCartText; otherwise, on the two supported
     * platforms, it reads the quantity shown and adds the product when shouldAddToCart allows it.
     */
    private fun addToCart(contentView: View) {
        try {
            val cartButton = contentView.findViewById<FontTextView>(ViewIds.buyButtonText)
            // The button text is the only record here of the in-cart state, so a label that
            // differs from viewInCartText always falls through to the add path.
            if (cartButton.text.toString() == viewInCartText) {
                startActivity(Intent(context, CartActivity::class.java))
                return
            }

            // On any other platform a tap changes nothing.
            if (AppConfig.STORE_PLATFORM == "Shopify" || AppConfig.STORE_PLATFORM == "StoreHippo") {
                // shouldAddToCart also opens the cart itself when the product is already in it.
                if (shouldAddToCart()) {
                    val quantityValue =
                        contentView.findViewById<FontTextView>(ViewIds.quantityText).text.toString()
                    // Text that is not a whole number throws NumberFormatException, which the
                    // outer catch swallows, so nothing is added.
                    selectedProduct.setQuantity(quantityValue.toInt())
                    // The quantity is raised to at least 1 before adding; for example, a shown "0"
                    // becomes 1.
                    selectedProduct.getQuantity()?.let { quantity ->
                        if (quantity < 1) {
                            selectedProduct.setQuantity(1)
                        }
                        addProductToCart(contentView)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Picks one of three displays. Equal prices or a zero retail price hide the retail and
     * discount labels, and so does a retail price below the selling price. Otherwise the
     * struck-through retail price is shown. Example: retail 50 and selling 40 give (50 - 40) / 50
     * * 100 = 20, which is passed to formatDiscount as 20f.
     */
    private fun updatePrices(contentView: View) {
        try {
            val retailPrice = selectedProduct.getRetailPrice()
            val sellingPrice = selectedProduct.getSellingPrice()
            if (retailPrice == sellingPrice || retailPrice == 0f) {
                contentView.findViewById<FontTextView>(ViewIds.retailPriceText).visibility = View.GONE
                contentView.findViewById<FontTextView>(ViewIds.discountText).visibility = View.GONE
            } else if (retailPrice < sellingPrice) {
                contentView.findViewById<FontTextView>(ViewIds.retailPriceText).visibility = View.GONE
                contentView.findViewById<FontTextView>(ViewIds.discountText).visibility = View.GONE
            } else {
                val decimalFormat = DecimalFormat("#").apply {
                    roundingMode = RoundingMode.CEILING
                }

                contentView.findViewById<FontTextView>(ViewIds.retailPriceText).visibility = View.VISIBLE
                // Only the percentage label is hidden; the struck-through retail price stays
                // visible.
                if (hideDiscount) {
                    contentView.findViewById<FontTextView>(ViewIds.discountText).visibility = View.GONE
                } else {
                    contentView.findViewById<FontTextView>(ViewIds.discountText).visibility = View.VISIBLE
                }
                contentView.findViewById<FontTextView>(ViewIds.retailPriceText)
                    .text = PriceFormatter.formatPrice(retailPrice)
                contentView.findViewById<FontTextView>(ViewIds.sellingPriceText)
                    .text = PriceFormatter.formatPrice(sellingPrice)

                // Example: retail 80 and selling 60 give 20 / 80 * 100 = 25.
                val discount = (retailPrice - sellingPrice) / retailPrice * 100
                if (discount > 0) {
                    contentView.findViewById<FontTextView>(ViewIds.discountText)
                        .text = PriceFormatter.formatDiscount(discount.toFloat())
                } else {
                    contentView.findViewById<FontTextView>(ViewIds.retailPriceText).visibility = View.GONE

                    contentView.findViewById<FontTextView>(ViewIds.discountText).visibility = View.GONE
                }
            }

            // Written after every branch, including those that hid the retail price.
            contentView.findViewById<FontTextView>(ViewIds.sellingPriceText)
                .text = PriceFormatter.formatPrice(sellingPrice)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads this product's quantity from the cart into selectedProduct, shows it, and installs the
     * plus and minus listeners. updateBuyButton calls it on every update, so the listeners are
     * replaced each time the button is refreshed.
     */
    private fun setupQuantityControls(contentView: View) {
        try {
            // The quantity is zeroed before the cart lookup replaces it, and any result below 1 is
            // shown as the default 1.
            selectedProduct.quantity = 0
            selectedProduct.quantity =
                CartHelper.getCartQuantity(selectedProduct, cartSession)

            // Only supplies that default display value of 1.
            val quantityValue = AtomicInteger(1)
            if (selectedProduct.getQuantity() < 1) {
                contentView.findViewById<TextView>(ViewIds.quantityText).text =
                    String.format(Locale.getDefault(), "%s", quantityValue)
            } else {
                contentView.findViewById<FontTextView>(ViewIds.quantityText).text =
                    selectedProduct.getQuantity().toString()
            }
            // incrementQuantity returning false means a limit was reached and only the limit toast
            // shows. Otherwise an item already in the cart is updated in place, and one not in the
            // cart is added through CartHelper.addProduct.
            contentView.findViewById<FrameLayout>(ViewIds.increaseQuantityButton).setOnClickListener {
                try {
                    if (selectedProduct.incrementQuantity()) {
                        if (CartHelper.containsProduct(selectedProduct)) {
                            selectedProduct.prevOptionTitle = ""
                            CartHelper.updateCartItem(selectedProduct)
                            var message = StringUtils.fetchTranslation(
                                AlertKeys.cartQuantityMessageKey(),
                                resources.getString(R.string.toast_cart_quantity_message)
                            )
                            // Fills the translated template; for example, a template containing
                            // "{{quantity}}" with quantity 3 reads "3" in that spot.
                            message = message.replace(
                                "{{quantity}}",
                                selectedProduct.quantity.toString()
                            )
                            StoreUiHelper.showToast(context, message)
                        } else {
                            if (CartHelper.addProduct(
                                    selectedProduct,
                                    MyApplicationKt.getInstance().getRobinSettings(),
                                    context
                                )
                            ) {

                                StoreUiHelper.showToast(
                                    context,
                                    StringUtils.fetchTranslation(
                                        AlertKeys.cartProductAddedKey(),
                                        context.getString(R.string.toast_cart_product_added)
                                    )
                                )
                            }
                        }
                        // Logged and redisplayed after either branch, whether the item was updated
                        // or newly added.
                        CartEventLogger.logCartUpdate(selectedProduct)
                        contentView.findViewById<FontTextView>(ViewIds.quantityText).text =
                            selectedProduct.quantity.toString()
                    } else {
                        StoreUiHelper.showToast(
                            context,
                            StringUtils.fetchTranslation(
                                AlertKeys.quantityLimitReachedKey(),
                                context.getString(R.string.toast_product_quantity_limit_reached)
                            )
                        )
                    }
                    // The badge is refreshed even when the limit toast was shown.
                    StoreUiHelper.updateCartBadge(context, activity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // When decrementQuantity succeeds, a non-zero result updates the cart item and toasts
            // the new count, and zero removes the item. Example: quantity 1 minus one gives 0, so
            // the product is removed, the button is re-evaluated and the quantity row is hidden.
            contentView.findViewById<FrameLayout>(ViewIds.decreaseQuantityButton).setOnClickListener {
                try {
                    if (selectedProduct.decrementQuantity()) {
                        val quantity = selectedProduct.getQuantity()
                        // A null quantity is treated like a non-zero one and goes down the update
                        // path.
                        if (quantity == null || quantity != 0) {
                            if (selectedProduct.getQuantity() == null || selectedProduct.getQuantity() != 0) {
                                selectedProduct.prevOptionTitle = ""
                                CartHelper.updateCartItem(selectedProduct)
                                var message = StringUtils.fetchTranslation(
                                    AlertKeys.cartQuantityMessageKey(),
                                    resources.getString(R.string.toast_cart_quantity_message)
                                )
                                message = message.replace(
                                    "{{quantity}}",
                                    selectedProduct.quantity.toString()
                                )
                                StoreUiHelper.showToast(context, message)
                            }
                        } else {
                            CartHelper.removeFromCart(selectedProduct)
                            StoreUiHelper.showToast(
                                context,
                                StringUtils.fetchTranslation(
                                    AlertKeys.cartProductRemovedKey(),
                                    context.getString(R.string.toast_cart_product_removed)
                                )
                            )
                            // Re-evaluates the label against the cart and re-runs
                            // setupQuantityControls, which replaces these listeners.
                            updateBuyButton(contentView)
                            // Hidden after updateBuyButton so the row ends up hidden whatever
                            // updateBuyButton chose.
                            contentView.findViewById<LinearLayout>(ViewIds.quantityLayout).visibility =
                                View.GONE
                        }
                        contentView.findViewById<FontTextView>(ViewIds.quantityText).text =
                            selectedProduct.quantity.toString()
                    }
                    StoreUiHelper.updateCartBadge(context, activity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An empty variant list gives false, which sends setupDialog down the immediate-resolution
     * path.
     */
    private fun hasVariants(): Boolean = selectedProduct.getVariants().size >= 1

    /**
     * Picks the scale type from the aspect-fill setting, then loads the URL through Glide into the
     * product image view.
     */
    private fun loadImage(imageUrl: String, contentView: View) {
        try {
            if (AppConfig.CART_IMG_ASPECT_FILL) {
                contentView.findViewById<AppCompatImageView>(ViewIds.productImage).scaleType =
                    ImageView.ScaleType.CENTER_CROP
            } else {
                contentView.findViewById<AppCompatImageView>(ViewIds.productImage).scaleType =
                    ImageView.ScaleType.FIT_CENTER
            }

            // Decodes at 75 dp square, shows a placeholder colour from getRandomColorRes while
            // loading, caches on disk, and asks for high priority.
            val requestOptions = RequestOptions()
                .override(StoreUiHelper.dpToPx(75.0), StoreUiHelper.dpToPx(75.0))
                .centerInside()
                .placeholder(StoreUiHelper.getRandomColorRes())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .dontAnimate()
                .dontTransform()

            // The request is tied to the context passed to the constructor; with the default
            // application instance it is not bound to this fragment's lifecycle.
            Glide.with(context)
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(requestOptions)
                .into(contentView.findViewById<AppCompatImageView>(ViewIds.productImage))
        } catch (e: Exception) {
            // Reported to the app's exception reporter as well as printed.
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }


    /**
     * On Shopify it first refreshes the product's variant id and title via updateOptionTitle when
     * options exist, or clears them when the options list is null. On a successful add it toasts,
     * refreshes the button (which then finds the product in the cart) and updates the badge.
     */
    private fun addProductToCart(contentView: View) {
        try {
            if (AppConfig.STORE_PLATFORM == "Shopify") {
                // A non-null but empty options list leaves the option id and title as they were.
                selectedProduct.getOptions()?.let {
                    if (it.size > 0) {
                        updateOptionTitle()
                    }
                } ?: run {
                    selectedProduct.setOptionString("")
                    selectedProduct.setOptionTitle("")
                }
            }

            if (CartHelper.addProduct(selectedProduct, cartSession, context)) {
                try {
                    // The toast has its own catch so a failure there still lets the button and
                    // badge update.
                    StoreUiHelper.showToast(
                        context, StringUtils.fetchTranslation(
                            "generic_toast_cart_product_added",
                            resources.getString(R.string.toast_cart_product_added)
                        )
                    )
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                updateBuyButton(contentView)
                StoreUiHelper.updateCartBadge(context, activity)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the selected option title, matches it case-insensitively against each variant title,
     * and copies the match's stock and prices onto the product. Example: regular options Red and
     * Large give " Red / Large /", and substring(1, 12) of that 14-character string yields "Red /
     * Large". With quantity breaks on and quantity 3 the title is "Red 3+ / Large 3+".
     */
    private fun updateVariantSelection(contentView: View) {
        try {
            optionsResolved = false
            var selectedOptionTitle = ""
            if (selectedProduct.isAllOptionsSelected()) {
                selectedProduct.getOptions().forEach { product ->
                    if (!product.isCustomOption) {
                        val optionName = product.selectedOptionValue.name
                        var finalOptionName = optionName
                        if (FeatureFlags.quantityBreaksEnabled) {
                            if (selectedProduct.quantity > 1) {
                                finalOptionName = "$finalOptionName ${selectedProduct.quantity}+"
                            }
                        }
                        selectedOptionTitle += " $finalOptionName /"
                    }
                }
                // An empty title after every option is selected means only custom options were
                // chosen, so the product counts as resolved.
                if (selectedOptionTitle.isNotEmpty()) {
                    selectedOptionTitle = selectedOptionTitle.substring(1, selectedOptionTitle.length - 2)
                } else {
                    // When not every option is selected the title stays empty, so the loop below
                    // matches only a variant whose title is empty.
                    optionsResolved = true
                    updateBuyButton(contentView)
                }
            }

            // The first match wins because of the break.
            for (variant in selectedProduct.getVariants()) {
                if (variant.getVariantTitle().equals(selectedOptionTitle, ignoreCase = true)) {
                    optionsResolved = true
                    selectedProduct.setAvailableQuantity(variant.availableQuantity)
                    // The stock flag is only ever set to true here; a zero count leaves whatever
                    // value the option tap set.
                    if (variant.availableQuantity > 0) {
                        selectedProduct.setIsStockAvailable(true)
                    }
                    updateBuyButton(contentView)
                    // Prices are copied after the button refresh; the button does not read them,
                    // and updatePrices shows them afterwards.
                    selectedProduct.setSellingPrice(variant.getSellingPrice())
                    selectedProduct.setRetailPrice(variant.getRetailPrice())
                    break
                }
            }
            // A non-empty title with no match shows the sold-out label. An empty unmatched title
            // makes no call here, so the button keeps its previous state.
            if (selectedOptionTitle.isNotEmpty() && !optionsResolved) {
                updateBuyButton(contentView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the option title the same way as updateVariantSelection, but only on Shopify, and
     * copies the matching variant's id, title, stock flag, available count, sku, barcode, message
     * and, when enabled, its first image onto the product. sendBackInStockAlert later reads the id
     * stored in optionString.
     */
    private fun updateOptionTitle() {
        try {
            var selectedOptionTitle = ""
            if (selectedProduct.isAllOptionsSelected()) {
                selectedProduct.getOptions().forEach { product ->
                    if (!product.isCustomOption) {
                        val optionName = product.selectedOptionValue.name
                        var finalOptionName = optionName
                        if (FeatureFlags.quantityBreaksEnabled) {
                            if (selectedProduct.quantity > 1) {
                                finalOptionName =
                                    "$finalOptionName ${selectedProduct.quantity}+"
                            }
                        }
                        selectedOptionTitle += " $finalOptionName /"
                    }
                }
                // An empty title or a store that is not Shopify returns early, leaving
                // optionString and the other fields untouched.
                if (selectedOptionTitle.isNotEmpty() && AppConfig.STORE_PLATFORM == "Shopify") {
                    selectedOptionTitle =
                        selectedOptionTitle.substring(1, selectedOptionTitle.length - 2)
                } else {
                    return
                }

                // The predicate removes leading and trailing spaces and control characters, i.e.
                // every character at or below the space.
                var selectedVariantOptionTitle: String = selectedOptionTitle.trim { it <= ' ' }

                // Lower-casing with Locale.ROOT and ignoreCase both make the comparison
                // case-insensitive; the first match returns.
                selectedProduct.getVariants().forEach { variant ->
                    if (variant.getVariantTitle().lowercase(Locale.ROOT)
                            .equals(selectedVariantOptionTitle.lowercase(Locale.ROOT), true)
                    ) {
                        selectedProduct.optionString = variant.variantId
                        selectedProduct.optionTitle = selectedVariantOptionTitle
                        // Unlike updateVariantSelection, this copy can set the stock flag back to
                        // false.
                        selectedProduct.isStockAvailable = variant.isStockAvailable()
                        selectedProduct.availableQuantity = variant.availableQuantity
                        selectedProduct.sku = variant.sku
                        selectedProduct.barcode = variant.barcode
                        selectedProduct.variantBasedMessage = variant.variantBasedMessage

                        // Only the first image is used. A failed cast is caught there, so the
                        // fields already copied stay set.
                        if (optionImagesEnabled && variant.imagesArray.size > 0) {
                            try {
                                selectedProduct.setImageUrl(variant.imagesArray[0] as String?)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        return
                    }
                }
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }



    /**
     * True only for a product that is in stock, has every option selected and is not in the cart.
     * The in-cart check runs only when the first two hold; when it finds the product, the also
     * block opens the cart and the function returns false.
     */
    private fun shouldAddToCart(): Boolean =
        selectedProduct.isStockAvailable() && selectedProduct.isAllOptionsSelected() && !CartHelper.isInCart(
            selectedProduct,
            cartSession
        ).also {
            if (it) {
                startActivity(Intent(context, CartActivity::class.java))
            }
        }


    // Applies the pending buy button colour and label, then clears the handler's queue.
    class ColorUpdateTask internal constructor(
        private val contentView: View,
        private val fragment: VariantsBottomSheetFragment
    ) : Runnable {
        /**
         * Paints only the inner button layout and the label, using the fragment's values at run
         * time. removeCallbacksAndMessages(null) then drops every pending callback on the handler.
         * So when several updates post tasks within 50 ms, the first to run shows the latest label
         * and colour and the rest are discarded.
         */
        override fun run() {
            val buyButtonView: LinearLayout = contentView.findViewById(ViewIds.buyButtonLayout)
            buyButtonView.setBackgroundColor(fragment.buttonColor)
            contentView.findViewById<FontTextView>(
                ViewIds.buyButtonText
            ).text = fragment.buttonText
            fragment.handler.removeCallbacks(this)
            fragment.handler.removeCallbacksAndMessages(null)
        }
    }


    /**
     * Reads "product-page" from the default page settings. From "flags" and "widgets" it sets the
     * buy button font size, the option image and hide-discount switches and the two button labels,
     * then applies price font sizes and colours. If the "product-page" key is missing, every field
     * keeps its default, including null labels.
     */
    private fun applyPageSettings(contentView: View) {
        try {
            val pageSettings = AppConfig.DEFAULT_PAGES_JSON
            if (pageSettings.has("product-page")) {
                productPageJson = pageSettings.getJSONObject("product-page")

                if (productPageJson!!.has("flags")) {
                    flagsJson = productPageJson!!.getJSONObject("flags")
                }

                if (productPageJson!!.has("widgets")) {
                    widgetsJson = productPageJson!!.getJSONObject("widgets")
                }

                // Apply feature flags
                if (flagsJson?.has("auto_select_optionvalues") == true) {
                    // This is assigned on the shared FeatureFlags object, so it outlives this
                    // sheet.
                    FeatureFlags.autoSelectOptionValues =
                        flagsJson!!.getBoolean("auto_select_optionvalues")
                }

                // Apply button font size
                if (widgetsJson?.has("buyButton") == true) {
                    if (widgetsJson!!.getJSONObject("buyButton")
                            .has("androidBuyButtonFontSize")
                    ) {
                        // The size arrives as a string and is applied in sp. Example: "14" becomes
                        // 14f, which is 14 sp; a size that is not a number is left out.
                        buyButtonFontSize = widgetsJson!!.getJSONObject("buyButton")
                            .getString("androidBuyButtonFontSize")
                        buyButtonFontSize!!.toFloatOrNull()?.let {
                            contentView.findViewById<FontTextView>(
                                ViewIds.buyButtonText
                            ).setTextSize(it)
                        }
                    }
                }

                // Apply other flags
                if (flagsJson?.has("optionsSpecificImage") == true) {
                    optionImagesEnabled = flagsJson!!.getBoolean("optionsSpecificImage")
                }

                if (flagsJson?.has("hide_discount_option") == true) {
                    hideDiscount = flagsJson!!.getBoolean("hide_discount_option")
                }
                // Always filled from the translation, with the string resource as fallback,
                // whenever "product-page" exists.
                viewInCartText = StringUtils.fetchTranslation(
                    FallbackContactConfig.viewInCartButtonKey(),
                    resources.getString(R.string.view_in_cart_button_title)
                )

                // Falls back to the resource label when buyButton has no "text" (getString throws
                // JSONException) or when widgetsJson is null, since the catch takes any exception.
                buyNowText = try {
                    if (widgetsJson!!.has("buyButton")) {
                        widgetsJson!!.getJSONObject("buyButton").getString("text")
                    } else {
                        resources.getString(R.string.buy_now_button_title)
                    }
                } catch (ignored: java.lang.Exception) {
                    resources.getString(R.string.buy_now_button_title)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Sizes go through getInt, so a value that is not a number throws. A colour
        // Color.parseColor cannot read throws too, and the shared catch then skips every later
        // size and colour.
        try {
            widgetsJson!!.let {
                if (it.has("price")) {
                    // Font sizes
                    if (it.getJSONObject("price").has("androidRetailPriceFontSize")) {
                        contentView.findViewById<FontTextView>(
                            ViewIds.retailPriceText
                        ).setTextSize(
                            it.getJSONObject("price").getInt("androidRetailPriceFontSize")
                                .toFloat()
                        )
                    }
                    if (it.getJSONObject("price").has("androidSellingPriceFontSize")) {
                        contentView.findViewById<FontTextView>(ViewIds.sellingPriceText)
                            .setTextSize(
                                it.getJSONObject("price").getInt("androidSellingPriceFontSize")
                                    .toFloat()
                            )
                    }

                    // Colors
                    if (it.getJSONObject("price").has("retailPriceTextColor")) {
                        contentView.findViewById<FontTextView>(
                            ViewIds.retailPriceText
                        ).setTextColor(
                            Color.parseColor(
                                it.getJSONObject("price").optString("retailPriceTextColor")
                            )
                        )
                    }
                    if (it.getJSONObject("price").has("sellingPriceTextColor")) {
                        contentView.findViewById<FontTextView>(ViewIds.sellingPriceText)
                            .setTextColor(
                                Color.parseColor(
                                    it.getJSONObject("price").optString("sellingPriceTextColor")
                                )
                            )
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the options list with an adapter over the product. Only on Shopify does it add a
     * listener: custom options update customAttributes and the button, while regular options run
     * the full resolution chain.
     */
    private fun setupOptionsAdapter(selectedProduct: Product, contentView: View) {
        try {
            // Passed to the adapter empty.
            val variantsJsonArray = JSONObject()


            val optionsAdapter =
                HorizontalOptionsAdapter(
                    context,
                    selectedProduct,
                    false,
                    variantsJsonArray,
                    "additionalInfoColor",
                    "ProductDetails"
                )

            val optionsList: ListView = contentView.findViewById(ViewIds.optionsList)
            optionsList.setAdapter(optionsAdapter)
            // On other platforms the list shows but selections change neither prices nor the
            // button.
            if (AppConfig.STORE_PLATFORM == "Shopify") {
                // Option value selection listener
                optionsAdapter.setOptionValueListener { productOption, optionValue, optionPosition, selectedCollectionHandle, optionFieldType ->
                    if (productOption != null && optionValue != null) {
                        try {
                            if (productOption.isCustomOption) {
                                // Created on first use so the puts below have a target.
                                if (selectedProduct.customAttributes == null) {
                                    selectedProduct.customAttributes = JSONObject()
                                }

                                val isCheckboxType =
                                    "checkbox".equals(productOption.type, ignoreCase = true)
                                // A checkbox toggles the tapped value. A non-empty collection
                                // handle is stored under the option's name, and an empty one
                                // removes that entry.
                                if (isCheckboxType) {
                                    selectedProduct.getOptions()[optionPosition].addOrRemoveSelectedOptionValue(
                                        optionValue
                                    )
                                    // Update options text
                                    try {
                                        if (selectedCollectionHandle.isNotEmpty()) {
                                            selectedProduct.customAttributes.put(
                                                productOption.name,
                                                selectedCollectionHandle
                                            )
                                        } else {
                                            selectedProduct.customAttributes.remove(productOption.name)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    // The hidden-products key is removed first, then set again by
                                    // one setCustomAttributesForHiddenProducts call per value
                                    // still selected.
                                    if (selectedProduct.customAttributes.has("vjr_hidden_products")
                                    ) {
                                        selectedProduct.customAttributes.remove("vjr_hidden_products")
                                    }

                                    val selectedValues =
                                        selectedProduct.getOptions()[optionPosition].getSelectedOptionValues()
                                    if (selectedValues.size > 0) {
                                        for (selectedOptionValue in selectedValues) {
                                            selectedProduct.setCustomAttributesForHiddenProducts(
                                                selectedOptionValue,
                                                productOption,
                                                true,
                                                null
                                            )
                                        }
                                    }
                                } else {
                                    // Any other custom type holds a single value, stored by name.
                                    selectedProduct.getOptions()[optionPosition].setSelectedOptionValue(
                                        optionValue
                                    )
                                    selectedProduct.customAttributes.put(
                                        productOption.name,
                                        optionValue.name
                                    )
                                    selectedProduct.setCustomAttributesForHiddenProducts(
                                        optionValue,
                                        productOption,
                                        false,
                                        null
                                    )
                                }
                                // Custom options skip updateVariantSelection, so optionsResolved
                                // keeps its previous value.
                                updateBuyButton(contentView)
                            } else {
                                selectedProduct.getOptions()[optionPosition].setSelectedOptionValue(
                                    optionValue
                                )
                                // Takes the stock flag from the tapped value first;
                                // updateOptionTitle may then replace it with the matched variant's
                                // flag.
                                selectedProduct.setIsStockAvailable(optionValue.isStockAvailable())

                                selectedProduct.getOptions()?.let {
                                    if (it.size > 0) {
                                        updateOptionTitle()
                                    }
                                } ?: run {
                                    selectedProduct.setOptionString("")
                                    selectedProduct.setOptionTitle("")
                                }

                                // The order matters: updateOptionTitle stores the variant id,
                                // stock and image, updateVariantSelection resolves the flag and
                                // copies prices, updatePrices shows those prices, and loadImage
                                // uses the image set above. Reordering would show stale prices or
                                // the previous image.
                                updateVariantSelection(contentView)
                                updatePrices(contentView)
                                loadImage(selectedProduct.getImageUrl(), contentView)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the typefaces and translated texts of the out-of-stock form. The email button gets the
     * default typeface first and then bold, so bold is what shows. Its colour and click handler
     * are set only when the back-in-stock flag is on.
     */
    private fun setupOutOfStockViews(contentView: View) {
        try {
            contentView.findViewById<FontButton>(
                ViewIds.emailMeButton
            ).setTypeface(AppConfig.TYPEFACE_DEFAULT)

            contentView.findViewById<FontTextView>(
                ViewIds.outOfStockTitleText
            ).setTypeface(AppConfig.TYPEFACE_DEFAULT)

            contentView.findViewById<FontTextView>(
                ViewIds.outOfStockTitleText
            ).text = StringUtils.fetchTranslation(
                OutOfStockLabels.outOfStockTitleKey(),
                getString(R.string.out_stock_text)
            )


            contentView.findViewById<FontTextView>(
                ViewIds.outOfStockEmailText
            ).setTypeface(AppConfig.TYPEFACE_DEFAULT)
            contentView.findViewById<FontTextView>(
                ViewIds.outOfStockEmailText
            ).text = StringUtils.fetchTranslation(
                OutOfStockLabels.outOfStockEmailKey(),
                getString(R.string.out_stock_email_text)
            )

            contentView.findViewById<FontEditText>(
                ViewIds.emailInput
            ).setTypeface(AppConfig.TYPEFACE_DEFAULT)

            contentView.findViewById<FontButton>(
                ViewIds.emailMeButton
            ).setTypeface(AppConfig.TYPEFACE_BOLD)

            contentView.findViewById<FontButton>(
                ViewIds.emailMeButton
            ).text = StringUtils.fetchTranslation(
                OutOfStockLabels.emailMeButtonKey(),
                getString(R.string.email_me_button_title)
            )

            if (FeatureFlags.bactToStockFlagEnabled) {
                contentView.findViewById<FontButton>(ViewIds.emailMeButton)
                    .setBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR))

                contentView.findViewById<FontButton>(ViewIds.emailMeButton).setOnClickListener {
                    sendBackInStockAlert(contentView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a subscription with the variant id decoded from optionString, the product id, the
     * typed email and alert type "email" to the back-in-stock endpoint for this app id. It then
     * toasts the server's "message" or the error text.
     */
    private fun sendBackInStockAlert(contentView: View) {
        try {
            val selectedVariantId =
                StoreUiHelper.decodeVariantId(selectedProduct.optionString)
            val userEmail1 =
                contentView.findViewById<FontEditText>(
                    ViewIds.emailInput
                ).text.toString()
            val detailsData = JSONObject()
            detailsData.put("variant_id", selectedVariantId)
            detailsData.put("product_id", selectedProduct.getProductID())
            detailsData.put("email", userEmail1)
            detailsData.put("alert_type", "email")

            ApiClient.postJson(
                (AppConfig.BASE_API_URL + "/subscribe_backtostock_alert?appid=" + AppConfig.APP_ID),
                detailsData,
                object : ApiCallback<JSONObject> {
                    override fun onSuccess(data: JSONObject?) {
                        try {
                            // A reply without "message" makes getString throw JSONException, so no
                            // toast appears.
                            StoreUiHelper.showToast(
                                activity,
                                data?.getString("message")
                            )
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(errorMessage: String) {
                        StoreUiHelper.showToast(activity, errorMessage)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With the back-in-stock flag on, an out-of-stock product hides the quantity row and shows the
     * email form, and an in-stock one hides the form. With the flag off the form is always hidden
     * and the quantity row is hidden only when out of stock. It runs after updateBuyButton, so it
     * overrides the row visibility chosen there.
     */
    private fun updateStockVisibility(contentView: View) {
        try {
            if (FeatureFlags.bactToStockFlagEnabled) {
                // Back in Stock feature enabled
                if (selectedProduct.isStockAvailable()) {
                    contentView.findViewById<FrameLayout>(ViewIds.backInStockLayout).visibility = View.GONE
                } else {
                    contentView.findViewById<LinearLayout>(ViewIds.quantityLayout).visibility = View.GONE

                    contentView.findViewById<FrameLayout>(ViewIds.backInStockLayout).visibility = View.VISIBLE
                }
            } else {
                if (!selectedProduct.isStockAvailable()) {
                    contentView.findViewById<LinearLayout>(ViewIds.quantityLayout).visibility = View.GONE
                }
                contentView.findViewById<FrameLayout>(ViewIds.backInStockLayout).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses one of three states. Unresolved options give sold out; resolved and in stock give
     * buy now, or view in cart when the product is in the cart; resolved but out of stock gives
     * the out-of-stock label. It then posts the paint task and refreshes stock visibility and the
     * quantity controls.
     */
    private fun updateBuyButton(contentView: View) {
        try {
            if (!optionsResolved) {
                buttonLabel = resources.getString(R.string.sold_out_button_title)
                // An empty configured colour falls back to the colour resource; a configured value
                // Color.parseColor cannot read throws into the catch below.
                buttonColor = if (AppConfig.OUT_OF_STOCK_COLOR.length > 0) {
                    Color.parseColor(AppConfig.OUT_OF_STOCK_COLOR)
                } else {
                    ContextCompat.getColor(context, R.color.out_of_stock_color)
                }
                //disable the click
                val buyButton: LinearLayout = contentView.findViewById(ViewIds.buyButtonLayout)
                // The empty listener replaces any earlier one, so taps do nothing.
                buyButton.setOnClickListener { }
            } else if (selectedProduct.isStockAvailable()) {
                buttonLabel = buyNowText
                buttonColor = Color.parseColor(AppConfig.BUY_BUTTON_COLOR)

                // Setting viewInCartText here is what makes a later tap open the cart, through the
                // text comparison in addToCart.
                if (CartHelper.isInCart(selectedProduct, cartSession)
                ) {
                    buttonLabel = viewInCartText
                    contentView.findViewById<LinearLayout>(ViewIds.quantityLayout).visibility = View.VISIBLE
                } else {
                    contentView.findViewById<LinearLayout>(ViewIds.quantityLayout).visibility = View.GONE
                }
                val buyButton: LinearLayout = contentView.findViewById(ViewIds.buyButtonLayout)
                // A tap shows the quantity row before addToCart runs.
                buyButton.setOnClickListener { v: View? ->
                    contentView.findViewById<LinearLayout>(ViewIds.quantityLayout).visibility = View.VISIBLE
                    addToCart(contentView)
                }
            } else {
                buttonLabel =
                    StringUtils.fetchTranslation(OutOfStockLabels.outOfStockKey(), resources.getString(R.string.out_of_stock_text))
                buttonColor = if (AppConfig.OUT_OF_STOCK_COLOR.length > 0) {
                    Color.parseColor(AppConfig.OUT_OF_STOCK_COLOR)
                } else {
                    ContextCompat.getColor(context, R.color.out_of_stock_color)
                }
                //disable the click
                val buyButton: LinearLayout = contentView.findViewById(ViewIds.buyButtonLayout)
                buyButton.setOnClickListener { }
            }

            // The new label and colour reach the screen only when the task runs, about 50 ms
            // later.
            buttonText = buttonLabel
            val colorUpdateTask = ColorUpdateTask(contentView, this)
            handler.postDelayed(colorUpdateTask, 50)

            // Stock visibility may hide the quantity row chosen above; setupQuantityControls then
            // reloads the quantity and replaces the plus and minus listeners.
            updateStockVisibility(contentView)
            setupQuantityControls(contentView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
