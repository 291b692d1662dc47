package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.customWidget.contactforprice.DynamicFormDialog;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.labels.LocalizedStrings;
import com.qualaro.robin.kotlin.labels.ProductLabels;
import com.qualaro.robin.kotlin.session.DialogHelper;
import com.qualaro.robin.kotlin.ui.productreview.activity.ProductReviewActivityKt;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import model.OptionValue;
import app.data.model.Product;
import data.store.model.ProductOption;
import app.core.model.ProductVariant;
import shared.data.service.SubscriptionDetails;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {
    public static float imageHeight = -1;
    /**
     * Static, so it is shared by every instance. Opening another product screen replaces the
     * product this one reads.
     */
    public static Product currentProduct;
    public static JSONObject productSettings;
    Activity activity;
    Context appContext;
    Intent launchIntent;
    DatabaseHelper cartHelper;
    Handler handler;
    Uri deepLinkUri;
    SubscriptionDetails boldSubscriptionController;

    String productId;
    String productHandle = "";

    TextView headerText;
    CardView addCard, quantityCard;
    ProductImageAdapter imageAdapter;
    public FontTextView ratingCountText, writeReviewButton;
    FontTextView offerText;

    boolean hideWishlist = false;
    boolean allowEmptyDescription = true;
    boolean isWishlisted = false;
    boolean autoScrollEnabled = true;
    boolean imageChangeEnabled = true;


    FontTextView productNameText, brandView, sellingPriceText, retailPriceText, discountText2, detailsText,
            descriptionText, discountText, deliveryText, dispatchTimeText, shippingText, quantityText, emiText;
    FontButton addToCartButton;
    FontTextView addToCartText;
    AppCompatImageView wishlistIcon;
    LinearLayout cartLayout;
    ObservableScrollView scrollView;
    ImageButton shareButton;
    FrameLayout bannerContainer, buttonLayout;
    LottieAnimationView loadingAnimation;
    ShimmerFrameLayout loadingShimmer;
    public RelativeLayout bottomBarLayout;
    LinearLayout buyNowButton, buyOptionsContainer;
    FrameLayout adjHeightLayoutPlaceholder, scrollIdentifierLayout, addToCartLayout;
    ImageView overlayImageView;

    JSONObject labelsJson, extraOptionsJson;
    LinearLayout optionsLayout;
    Boolean cartFlag, hasVideo;
    private Boolean hasReviewed;
    int buttonColor, selectedIndex;

    FontEditText alertEmailInput, quantityInput, emailInput2, authorInput, reviewInput;

    ProductOption cartService;
    String accessDeniedText, displayPrice;
    boolean showWriteReviewButton;

    /**
     * Pre-order wins over subscription. Any other state, or any exception while reading it,
     * returns the caller's fallback.
     */
    private String resolveSubscriptionLabel(String fallback) {
        try {
            if (FeatureFlags.boldSubscriptionEnabled
                    && boldSubscriptionController != null
                    && boldSubscriptionController.status != null) {

                if (boldSubscriptionController.status.preOrder) {
                    return StringUtils.fetchTranslation(
                            ProductLabels.INSTANCE.getPreOrderLabel(),
                            "Pre Order"
                    );
                }
                if (boldSubscriptionController.status.subscriptionEnabled || boldSubscriptionController.status.subscriptionSelected) {
                    return StringUtils.fetchTranslation(
                            ProductLabels.INSTANCE.getCompleteSubscriptionLabel(),
                            "Complete Subscription"
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fallback;
    }


    /**
     * Returns null when headerType is not "left", "centre" or "default" (title stays null and the
     * exception is caught). It also returns null when fontSize is not an integer string or
     * fontType is absent, so callers must handle null.
     */
    private View createTitleView(JSONObject section, boolean isRtl) {
        FontTextView title = null;
        FontTextView viewmore = null;
        View titleLayout = null;

        try {
            if (section.getString("headerType").equals("left")) {
                titleLayout = View.inflate(this, R.layout.template_title_left, null);
                title = titleLayout.findViewById(R.id.tv_title_left);
                viewmore = titleLayout.findViewById(R.id.viewmore_textview);
                viewmore.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            } else if (section.getString("headerType").equals("centre")) {
                titleLayout = View.inflate(this, R.layout.template_title_center, null);
                title = titleLayout.findViewById(R.id.tv_title_center);
                viewmore = titleLayout.findViewById(R.id.viewmore_textview);
                viewmore.setTypeface(AppConfig.TYPEFACE_DEFAULT);
                // Only "centre" hides the background line; "default" uses the same layout with the
                // line kept.
                titleLayout.findViewById(R.id.bg_line).setVisibility(View.GONE);
            } else if (section.getString("headerType").equals("default")) {
                titleLayout = View.inflate(this, R.layout.template_title_center, null);
                title = titleLayout.findViewById(R.id.tv_title_center);
                viewmore = titleLayout.findViewById(R.id.viewmore_textview);
                viewmore.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            }

            title.setText(section.getString("name"));
            viewmore.setVisibility(View.GONE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(section.getString("fontSize")));
            viewmore.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(section.getString("fontSize")));

            title.setTypeface(AppConfig.TYPEFACE_BOLD);
            viewmore.setTypeface(AppConfig.TYPEFACE_DEFAULT);

            if (section.has("textColor")) {
                title.setTextColor(Color.parseColor(section.getString("textColor")));
                viewmore.setTextColor((Color.parseColor(section.getString("textColor"))));
            } else {
                title.setTextColor(getResources().getColor(R.color.secondary_text_color));
                viewmore.setTextColor(getResources().getColor(R.color.secondary_text_color));
            }

            // The title is already bold from above, so this mainly switches the view-more text to
            // bold.
            if (section.getString("fontType").equals("bold")) {
                title.setTypeface(AppConfig.TYPEFACE_BOLD);
                viewmore.setTypeface(AppConfig.TYPEFACE_BOLD);
            }
            return titleLayout;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hides the floating add-to-cart bar once the in-page marker layout reaches the visible bottom
     * edge. It also stays hidden while the keyboard is accepting text, so the bar never sits over
     * an input.
     */
    private void updateStickyBar() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);
        float otherLayoutY = scrollIdentifierLayout.getY();
        if (otherLayoutY <= scrollBounds.bottom || imm.isAcceptingText()) {
            addToCartLayout.setVisibility(View.GONE);
        } else {
            addToCartLayout.setVisibility(View.VISIBLE);
        }
        // Runs last, so a tag-based hide can override the visibility chosen above.
        hideBuyButtonIfTagged();
    }

    /**
     * The change is only allowed when canChangeQuantity passes. A false result from
     * incrementQuantity means the limit was reached, which gets a toast instead.
     */
    private void incrementQuantity(View view) {
        try {
            if (canChangeQuantity(currentProduct)) {
                if (currentProduct.incrementQuantity()) {
                    // A product already in the cart is updated in place; otherwise it is added and
                    // the view is tracked.
                    if (CartHelper.isInCart(currentProduct)) {
                        currentProduct.prevOptionTitle = "";
                        CartHelper.updateItem(currentProduct);
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), getResources().getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", currentProduct.quantity.toString()));
                    } else {
                        if (CartHelper.addToCart(currentProduct, MyApplicationKt.Companion.getInstance().getRobinSettings(), appContext)) {
                            trackProductView(cartFlag);
                            showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductAddedKey(), appContext.getString(R.string.toast_cart_product_added)));

                        }

                    }
                    CartEventLogger.logCartUpdate(currentProduct);
                    quantityText.setText(currentProduct.quantity.toString());
                } else
                    showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), appContext.getString(R.string.toast_product_quantity_limit_reached)));
                // The badge is refreshed even when the limit toast was shown.
                StoreUiHelper.updateCartBadge(appContext, activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateVariantMessage() {
        try {
            // The message is rendered as HTML; an empty message hides the view.
            if (currentProduct.variantBasedMessage.length() > 0) {
                discountText.setText(Html.fromHtml(currentProduct.variantBasedMessage));
                discountText.setVisibility(View.VISIBLE);

            } else {
                discountText.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the variant title case-insensitively and applies only the first match. If nothing
     * matches, the product keeps its current variant fields.
     */
    private void selectVariant(String selectedOptionTitle) {
        for (ProductVariant variant : currentProduct.getVariants()) {
            String variantTitle = variant.getVariantTitle().toLowerCase();
            if (variantTitle.equalsIgnoreCase(selectedOptionTitle.toLowerCase())) {
                currentProduct.optionString = variant.variantId;
                currentProduct.optionTitle = selectedOptionTitle;
                currentProduct.isStockAvailable = variant.isStockAvailable();
                currentProduct.availableQuantity = variant.availableQuantity;

                currentProduct.sku = variant.sku;
                currentProduct.barcode = variant.barcode;

                currentProduct.variantBasedMessage = variant.variantBasedMessage;
                // Variant images replace the gallery only when image switching is enabled and the
                // variant has images. The first of them becomes the product image.
                if (imageChangeEnabled && variant.imagesArray.size() > 0) {
                    try {
                        final List<String> newImages = variant.imagesArray;
                        loadProductImages(newImages);
                        currentProduct.setImageUrl(newImages.get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
        }

    }


    private void decrementQuantity(View v) {
        try {
            if (canChangeQuantity(currentProduct)) {
                if (currentProduct.decrementQuantity()) {
                    // Reaching zero removes the item and swaps the quantity stepper back to the
                    // add button.
                    if (currentProduct.getQuantity() == 0) {
                        CartHelper.removeFromCart(currentProduct);
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductRemovedKey(), appContext.getString(R.string.toast_cart_product_removed)));
                        addCard.setVisibility(View.VISIBLE);
                        quantityCard.setVisibility(View.GONE);
                        updateStockAndPrice();
                    } else if (currentProduct.getQuantity() != 0) {
                        currentProduct.prevOptionTitle = "";
                        CartHelper.updateItem(currentProduct);
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartQuantityMessageKey(), getResources().getString(R.string.toast_cart_quantity_message)).replace("{{quantity}}", currentProduct.quantity.toString()));
                    }
                    quantityText.setText(currentProduct.quantity.toString());

                }
                StoreUiHelper.updateCartBadge(appContext, activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDynamicForm() {
        // Create and show the dynamic form dialog
        DynamicFormDialog dialog = new DynamicFormDialog();
        FragmentManager fm = getSupportFragmentManager();

        // Pass product details to the dialog
        Bundle bundle = new Bundle();
        // The dialog reads the product through these two argument keys.
        bundle.putString("product_title", currentProduct.name);
        bundle.putString("product_id", currentProduct.productID);
        dialog.setArguments(bundle);
        dialog.show(fm, "DynamicFormDialog");
    }

    /**
     * Prepares the platform-specific option data before the add. For Shopify, a null option list
     * clears the option string and title, but an empty list leaves them as they were.
     */
    private void addToCart() {
        if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
            if (currentProduct.getOptions() != null) {
                if (currentProduct.getOptions().size() > 0) {
                    updateSelectedOptionsTitle();
                }
            } else {
                currentProduct.setOptionString("");
                currentProduct.setOptionTitle("");
            }
        } else if (AppConfig.STORE_PLATFORM.equals("KartRocket") || AppConfig.STORE_PLATFORM.equals("Opencart")) {
            currentProduct.setOptionString(buildOptionString());
        } else if (AppConfig.STORE_PLATFORM.equals("WooCommerce") && extraOptionsJson.length() > 0) {
            currentProduct.extra_values = extraOptionsJson.toString();
        }
        trackProductView(cartFlag);
        applySubscriptionAttributes();

        if (CartHelper.addToCart(currentProduct, cartHelper, appContext)) {

            try {
                // Opens the cart unless autoCartNavigate is present and false; in that case a
                // success message is shown instead.
                if (productSettings.has("autoCartNavigate")) {
                    if (!productSettings.getBoolean("autoCartNavigate"))
                        new MessageDialog().showMessage(this, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.getPopupTitle(), getResources().getString(R.string.popup_title_message)), StringUtils.fetchTranslation(ProductLabels.INSTANCE.getAddCartSuccessMessage(), getResources().getString(R.string.addcart_success_message)));
                    else
                        startActivity(new Intent(this, CartActivity.class));
                } else
                    startActivity(new Intent(this, CartActivity.class));

            } catch (Exception e) {
                e.printStackTrace();
            }
            updateStockAndPrice();
            StoreUiHelper.updateCartBadge(this, this);
        }
        JSONObject cleverTapProps = new JSONObject();
        try {
            cleverTapProps.put("Name", currentProduct.getName());
            cleverTapProps.put("App Name", AppConfig.APP_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the add succeeded.
        addCustomOptionsToCart();
    }

    private void openReviewForm() {
        try {
            // A value in the settings overrides the field; when the key is absent, the field keeps
            // its earlier value.
            if (productSettings.has("showWriteReviewButton"))
                showWriteReviewButton = productSettings.getBoolean("showWriteReviewButton");

            if (!showWriteReviewButton) return;

            if (labelsJson.has("review")) {
                JSONObject reviewObj = labelsJson.getJSONObject("review");

                if (reviewObj.has("source_to_show_review_form")) {
                    String sourceToShowReviewForm = reviewObj.getString("source_to_show_review_form");

                    // The form opens only for sources listed as allowed review-form sources.
                    if (SplashActivityKt.Companion.getReviewFormSources().contains(sourceToShowReviewForm)) {
                        Intent intent = new Intent(this, ProductReviewActivityKt.class);
                        intent.putExtra("productID", currentProduct.getProductID());
                        setResult(101, intent);
                        startActivityForResult(intent, 101);
                        DialogHelper.BackNavigator.animateTransition(this);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void hideReviewButton() {
        try {
            if (productSettings.has("showWriteReviewButton"))
                showWriteReviewButton = productSettings.getBoolean("showWriteReviewButton");

            if (!showWriteReviewButton) {
                // The offer text is hidden together with the review button.
                offerText.setVisibility(View.GONE);
                writeReviewButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void stopLoading() {
        loadingAnimation.playAnimation();
    }

    /**
     * Helper method to update MRP, discount, and selling price
     */
    private void updatePrices() {
        if (AppConfig.STORE_PLATFORM.equals("KartRocket") || AppConfig.STORE_PLATFORM.equals("Opencart")) {
            // On these platforms the selling price is recomputed from the chosen options before it
            // is read.
            recalculateSellingPrice();
        }

        Float mrp = currentProduct.getRetailPrice();
        Float price = currentProduct.getSellingPrice();
        // The strike-through and discount show only when the retail price is non-zero and not
        // below the selling price. The zero check also keeps the percentage below from dividing by
        // zero.
        if (mrp != price && mrp.floatValue() != 0 && !(mrp < price)) {
            DecimalFormat df = new DecimalFormat("#");
            df.setRoundingMode(RoundingMode.CEILING);
            retailPriceText.setVisibility(View.VISIBLE);
            if (hasReviewed) {

                discountText2.setVisibility(View.GONE);
            } else {
                discountText2.setVisibility(View.VISIBLE);
            }

            retailPriceText.setText(PriceFormatter.formatPrice(mrp));
            sellingPriceText.setText(PriceFormatter.formatPrice(price));
            // Percent off retail. Retail 200 and selling 150 give (200 - 150) / 200 * 100 = 25.
            float discount = (mrp - price) / mrp * 100;
            // A zero discount, when both prices are equal, hides both the retail price and the
            // badge.
            if (discount > 0) {
                discountText2.setText(PriceFormatter.formatDiscount(discount));
            } else {
                retailPriceText.setVisibility(View.GONE);
                discountText2.setVisibility(View.GONE);
            }
        } else {
            retailPriceText.setVisibility(View.GONE);
            discountText2.setVisibility(View.GONE);
        }

        // The selling price is set on every path, including when no discount is shown.
        sellingPriceText.setText(PriceFormatter.formatPrice(price));

    }


    /**
     * Picks the product source in this order: the deep link's "id" query parameter, then the
     * productID extra, then a fetch by product_handle. If none of these is present, it uses the
     * globally selected product.
     */
    private void loadProductFromIntent() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            showLoading();
            // Load the product after a 200 ms delay
            new Handler().postDelayed(() -> {
                deepLinkUri = getIntent().getData();
                if (deepLinkUri != null) {
                    productId = deepLinkUri.getQueryParameter("id");
                    if (productId != null) {
                        loadProduct(productId);
                    } else {
                        handleMissingProductId();
                    }
                } else if (launchIntent.hasExtra("productID")) {
                    productId = launchIntent.getStringExtra("productID");
                    loadProduct(productId);
                } else if (launchIntent.hasExtra("product_handle")) {
                    productHandle = launchIntent.getStringExtra("product_handle");
                    ApiClient.fetchProduct("product_handle", productHandle, new ApiCallback<Product>() {
                        @Override
                        public void onError(String error) {
                            hideLoading();
                            MessageDialog dialog = new MessageDialog();
                            dialog.showAlert(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.product_not_found_message), true);
                            dialog.setListener(new MessageDialog.Listener() {
                            });
                            // Confirming the not-found alert closes this screen.
                            dialog.setCallback(new MessageDialog.AlertDialogCallback() {
                                @Override
                                public void onPositive() {
                                    finish();
                                }

                                @Override
                                public void onNegative() {
                                }
                            });
                        }

                        @Override
                        public void onSuccess(Product result) {
                            // A null result leaves the loading state on screen.
                            if (result != null) {
                                currentProduct = result;
                                showProductDetails();
                                hideLoading();
                            }
                        }
                    });

                } else {
                    currentProduct = FeatureFlags.getSelectedProduct();
                    hideLoading();
                    showProductDetails();
                }
                // Runs right after the source is chosen, before a handle fetch has returned.
                setupPincodeLayout();
            }, 200);
        } else
            StoreUiHelper.showNoInternetDialog(this, this, "");
    }

    private void openReviews() {
        try {
            if (FeatureFlags.reviewsWebView) {
                openReviewWebView();
            } else {
                Intent intent = new Intent(this, com.qualaro.robin.kotlin.ui.productreview.activity.ProductReviewActivityKt.class);
                intent.putExtra("productID", currentProduct.getProductID());
                setResult(101, intent);
                startActivityForResult(intent, 101);
                DialogHelper.BackNavigator.animateTransition(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the option payload for KartRocket and Opencart as quoted "optionId":"valueId" pairs,
     * each followed by the three-character separator ^,^. With one option 12 set to value 34, the
     * builder holds "12":"34"^,^ and the method returns "12":"34". If no option has a selection,
     * it returns an empty string and clears the option title.
     */
    private String buildOptionString() {
        if (currentProduct.getOptions().size() == 0) {
            currentProduct.setOptionTitle("");
            return "";
        }

        StringBuilder builder = new StringBuilder();

        // Start with the separately selected option, if any
        if (cartService != null && cartService.getSelectedOptionValue() != null) {
            builder.append(String.format("\"%s\":\"%s\"^,^", cartService.getProductOptionId(), cartService.getSelectedOptionValue().getProductOptionValueId()));
        }

        String optionTitles = "";
        String optionValue = "";
        for (ProductOption option : currentProduct.getOptions()) {

            if (option.getOptionType().equals(ProductOption.OptionType.CHECK_BOX) && option.getSelectedOptionValues() != null) {
                // A checkbox option with an empty selection adds nothing, not even its id.
                if (option.getSelectedOptionValues().size() == 0) continue;
                builder.append(String.format("\"%s\":[", option.getProductOptionId()));

                for (OptionValue currentOptionValue : option.getSelectedOptionValues()) {
                    builder.append(String.format("\"%s\"^,^", currentOptionValue.getProductOptionValueId()));
                }

                // Cutting 3 characters removes the trailing ^,^ before the list is closed.
                // Checkbox option 5 with values 7 and 8 yields "5":["7"^,^"8"]. The bracket is
                // added only to optionValue, not to the builder.
                optionValue = builder.substring(0, builder.length() - 3).trim() + "]";

            } else {
                if (option.getSelectedOptionValue() != null) {
                    optionTitles = optionTitles + option.getName() + ": " + option.getSelectedOptionValue().getName() + "^,^";
                    builder.append(String.format("\"%s\":\"%s\"^,^", option.getProductOptionId(), option.getSelectedOptionValue().getProductOptionValueId()));
                    // optionValue is rebuilt from the whole builder each time. So after the loop
                    // it holds every entry appended so far, not just the last option's.
                    optionValue = builder.substring(0, builder.length() - 3).trim();
                }
            }
        }

        // Set the option title
        if (optionTitles.length() > 0) {
            // Drops the final ^,^ the same way. "Size: M^,^Color: Red^,^" becomes "Size:
            // M^,^Color: Red".
            String optionTitle = optionTitles.substring(0, optionTitles.length() - 3).trim();
            currentProduct.setOptionTitle(optionTitle);
        } else {
            currentProduct.setOptionTitle("");
        }

        return optionValue;
    }

}
