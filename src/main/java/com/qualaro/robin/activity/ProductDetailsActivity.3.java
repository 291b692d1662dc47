package com.qualaro.robin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.AttributesAdapter;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import app.core.model.AppConfig;
import com.qualaro.robin.kotlin.session.DialogHelper;
import com.qualaro.robin.kotlin.ui.reviewlist.activity.ReviewActivityKt;
import com.qualaro.robin.kotlin.ui.reviewlist.fragment.ReviewFragmentKt;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;

import services.BoldSubscriptionController;
import app.data.model.Product;
import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import data.store.model.ProductOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Product detail screen. It shows images, options, quantity, attributes, reviews and related and
 * recently viewed rows for the static currentProduct.
 */
public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.Callback, InAppNotificationButtonListener {
    boolean hasSizeChart = false;

    Activity activity;


    String addToCartLabel;
    AppCompatImageView wishlistIcon;
    public FontTextView writeReviewButton;
    ProductImageAdapter imageAdapter;
    Boolean isInStock;
    Boolean hasVideo;


    FontTextView productNameText;

    FontTextView shippingText;
    String currency;
    Dialog loadingDialog;

    FontTextView optionsLabelText;
    String customerId;
    LinearLayout optionsLayout;


    FontTextView brandView;
    ImageView expandDescIcon;
    String customCss = "";

    FontTextView brandText;


    FontTextView descriptionText;
    WebView descriptionWebView;
    /**
     * Static, so this product is shared by every ProductDetailsActivity instance and by any other
     * class that reads it. Opening another detail screen replaces it.
     */
    public static Product currentProduct;



    Context appContext;

    /**
     * Static settings that decide which attribute rows setupProductAttributes shows.
     */
    public static JSONObject productSettings;


    RelativeLayout askQuestionLayout;
    FontTextView askQuestionText;

    DatabaseHelper cartHelper;

    ImageView cartIcon2;
    boolean hasLoaded = false;
    FontTextView emiText;
    String reviewCountPlaceholder;
    boolean isStickyEnabled;
    LinearLayout cartButtonsLayout;
    LinearLayout descriptionLayout;

    RecyclerView attributesRecyclerView;
    FontButton addToCartButton;
    FontTextView discountText;
    FontTextView offerText;

    JSONObject labelsJson;
    private Boolean isBackInStock;

    public RelativeLayout ratingLayout;
    public CustomRatingBar ratingBar;
    public FontTextView ratingCountText;
    String currentVariant;
    boolean isVariantChanged;

    AttributesAdapter attributesAdapter;
    CustomLinearLayoutManager attributesLayoutManager;
    Boolean isLoaded;
    int selectedIndex;
    String displayPrice;
    FontEditText quantityInput;
    LottieAnimationView loadingAnimation;
    boolean isImageZoomEnabled = true;
    FontEditText noteInput;
    String pendingSku;
    boolean isAutoSelect = true;
    FontEditText discountInput;
    FontTextView qrcodeLabelText;
    BoldSubscriptionController boldSubscriptionController;

    /**
     * Shows a recently viewed products section using the provided product list.
     *
     * Filters out the current product and renders the section only when items remain.
     */
    private void showRecentlyViewed(List<Product> recentList) {
        try {
            HorizontalRecyclerView horizontalRecyclerView = new HorizontalRecyclerView(this);
            List<Product> entries = new ArrayList<>();

            // The current product is filtered out so it does not appear in its own recently viewed
            // row. Filtering runs only when it has a non-empty id.
            if (currentProduct != null && !currentProduct.getProductID().isEmpty())
                recentList = DialogHelper.BackNavigator.filterProducts(recentList, currentProduct.getProductID());
            //Show products
            if (recentList.size() > 0 ) {
                FontTextView iTextView = new FontTextView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(StoreUiHelper.dpToPx(10.0), StoreUiHelper.dpToPx(20.0), 0, 0);
                iTextView.setLayoutParams(layoutParams);
                iTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                iTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
                iTextView.setText(StringUtils.fetchTranslation(AppConfig.labelKeys.getRecentlyViewedKey(), getResources().getString(R.string.recently_viewed_label)));
                iTextView.setTypeface(AppConfig.TYPEFACE_BOLD);
                iTextView.setLayoutParams(layoutParams);
                descriptionLayout.addView(iTextView);

                horizontalRecyclerView.setLayoutParams(
                        new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT,
                                RecyclerView.LayoutParams.WRAP_CONTENT));
                if (isBackInStock) {
                    populateHorizontalView(horizontalRecyclerView, recentList, StoreUiHelper.getRandomColorRes());

                } else
                    horizontalRecyclerView.setOptions(recentList, StoreUiHelper.getRandomColorRes());
                descriptionLayout.addView(horizontalRecyclerView);
                horizontalRecyclerView.setHasFixedSize(true);

                // recentList is reassigned above, so the anonymous listener cannot capture it.
                // This effectively final copy is the list the clicked position indexes into.
                List<Product> shownList = recentList;
                horizontalRecyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemEventListener() {
                    @Override
                    public void onItemClick(int position) {
                        Intent in = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                        Product purchasedProduct = shownList.get(position);
                        in.putExtra("source", "Recently Viewed");
                        in.putExtra("productID", purchasedProduct.getProductID());
                        startActivity(in);
                        // The new detail screen replaces this one instead of stacking on top of
                        // it.
                        finish();
                    }

                    @Override
                    public void onItemLongClick(int position) {
                        // Long-press and check can change the cart, so the badge and cart views
                        // are refreshed.
                        StoreUiHelper.updateCartBadge(appContext, activity);
                        refreshCart();
                    }

                    @Override
                    public void onItemChecked(Product product, boolean isAdded) {
                        StoreUiHelper.updateCartBadge(appContext, activity);
                        refreshCart();
                    }

                    @Override
                    public void onItemSelected(Product product) {

                    }
                });
                descriptionLayout.setVisibility(View.VISIBLE);
            } else {
                // With nothing left to show, the whole description layout is hidden, not just this
                // section.
                descriptionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSelectedOptionsTitle() {
        // A variant title can only be built once every option has a selected value. Until then
        // nothing is selected.
        if (currentProduct.isAllOptionsSelected()) {
            String selectedOptions = "";
            for (ProductOption option : currentProduct.getOptions()) {
                // Custom options are not part of the variant title, so they are left out of the
                // lookup string.
                if (option.isCustomOption())
                    continue;
                String optionValue = option.getSelectedOptionValue().getName();
                // With quantity breaks, each option value carries the quantity tier. For example,
                // M with quantity 3 becomes "M 3+", so the variant title names the tier variant.
                if (FeatureFlags.quantityBreaksEnabled && currentProduct.quantity > 1) {
                    optionValue = optionValue + " " + currentProduct.quantity + "+";
                }
                selectedOptions += " " + optionValue + " /";
            }
            // If every option is custom, nothing is appended and the string stays empty.
            // substring(1, -2) on an empty string would throw, so the check guards it.
            if (selectedOptions.length() > 0) {
                if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                    // Drops the leading space and the trailing " /" from the joined title. For
                    // example, options Red and M build " Red / M /" (length 10), and substring(1,
                    // 8) gives "Red / M". The caller passes this to selectVariant as the variant
                    // title.
                    selectVariant(selectedOptions.substring(1, selectedOptions.length() - 2).trim());
                }
            }
        }
    }

    private Boolean emailNotifyChecked;

    private void setupProductAttributes() {
        ArrayList<HashMap<String, String>> attributesList = new ArrayList<>();
        // creating new HashMap
        HashMap<String, String> map = new HashMap<>();
        try {
            // Each row appears only when its setting is true and the product has a value. Rows
            // keep the order of these checks.
            if (productSettings.has("brand") && productSettings.getBoolean("brand")) {
                if (currentProduct.getVendor() != null && currentProduct.getVendor().length() > 0) {
                    map = new HashMap<>();
                    // The default title comes from labelsJson. A non-empty configured label
                    // replaces it. If the label lookup fails, the default is kept.
                    String title = this.labelsJson.getJSONObject("shortDescription").getString("brand");
                    try {
                        String label = StringUtils.fetchTranslation(AppConfig.labelKeys.getBrandKey());
                        if (label.length() > 0)
                            title = label;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("Title", title);
                    map.put("Value", currentProduct.getVendor());
                    attributesList.add(map);
                }
            }

            if (productSettings.has("barcode") && productSettings.getBoolean("barcode")) {
                if (currentProduct.barcode != null && currentProduct.barcode.length() > 0) {
                    map = new HashMap<>();
                    String title = this.labelsJson.getJSONObject("shortDescription").getString("barcode");
                    try {
                        String label = StringUtils.fetchTranslation(AppConfig.labelKeys.getBarcodeKey());
                        if (label.length() > 0)
                            title = label;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("Title", title);
                    map.put("Value", currentProduct.barcode);
                    attributesList.add(map);
                }
            }

            if (productSettings.has("model") && productSettings.getBoolean("model")) {
                if (currentProduct.getModel() != null && currentProduct.getModel().length() > 0) {
                    map = new HashMap<>();
                    // Model has no configurable label, so the title always comes from labelsJson.
                    map.put("Title", this.labelsJson.getJSONObject("shortDescription").getString("model"));
                    map.put("Value", currentProduct.getModel());
                    attributesList.add(map);
                }
            }

            if (productSettings.has("availableQuantity") && productSettings.getBoolean("availableQuantity")) {
                if (currentProduct.getAvailableQuantity() != null) {
                    map = new HashMap<>();
                    String title = this.labelsJson.getJSONObject("shortDescription").getString("quantity");
                    try {
                        String label = StringUtils.fetchTranslation(AppConfig.labelKeys.getQuantityKey());
                        if (label.length() > 0)
                            title = label;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("Title", title);
                    // This row shows only in-stock or out-of-stock text. The
                    // displayAvailableQuantity row below shows the number, and both can appear
                    // together.
                    if (currentProduct.isStockAvailable())
                        map.put("Value", StringUtils.fetchTranslation(AppConfig.labelKeys.getInStockKey(), getResources().getString(R.string.in_stock)));
                    else
                        map.put("Value", StringUtils.fetchTranslation(AppConfig.labelKeys.getOutOfStockKey(), getResources().getString(R.string.out_of_stock_text)));

                    attributesList.add(map);
                }
            }

            if (productSettings.has("displayAvailableQuantity") && productSettings.getBoolean("displayAvailableQuantity")) {
                if (currentProduct.getAvailableQuantity() != null) {
                    map = new HashMap<>();
                    map.put("Title", labelsJson.getJSONObject("shortDescription").getString("quantity"));
                    if (currentProduct.isStockAvailable())
                        map.put("Value", currentProduct.getAvailableQuantity().toString());
                    else
                        map.put("Value", StringUtils.fetchTranslation(AppConfig.labelKeys.getOutOfStockKey(), getResources().getString(R.string.out_of_stock_text)));
                    attributesList.add(map);
                }
            }

            if (productSettings.has("sku") && productSettings.getBoolean("sku")) {
                if (currentProduct.getSku() != null) {
                    map = new HashMap<>();
                    String title = this.labelsJson.getJSONObject("shortDescription").getString("sku");
                    try {
                        String label = StringUtils.fetchTranslation(AppConfig.labelKeys.getSkuKey());
                        if (label.length() > 0)
                            title = label;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("Title", title);
                    map.put("Value", currentProduct.getSku());
                    attributesList.add(map);
                }
            }

            if (productSettings.has("rewardPoint") && productSettings.getBoolean("rewardPoint")) {
                if (currentProduct.getRewardPoints() != null) {
                    map = new HashMap<>();
                    String title = this.labelsJson.getJSONObject("shortDescription").getString("rewardpoints");
                    try {
                        String label = StringUtils.fetchTranslation(AppConfig.labelKeys.getRewardPointsKey());
                        if (label.length() > 0)
                            title = label;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    map.put("Title", title);
                    map.put("Value", currentProduct.getRewardPoints());
                    attributesList.add(map);
                }
            }

            if (productSettings.has("priceInRewardPoint") && productSettings.getBoolean("priceInRewardPoint")) {
                if (currentProduct.getPriceInRewardPoint() != null) {
                    map = new HashMap<>();
                    map.put("Title", labelsJson.getJSONObject("shortDescription").getString("pinrewardpoints"));
                    map.put("Value", currentProduct.getPriceInRewardPoint());
                    attributesList.add(map);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        attributesLayoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        attributesLayoutManager.setAutoMeasureEnabled(true);
        attributesRecyclerView.setLayoutManager(attributesLayoutManager);
        attributesAdapter = new AttributesAdapter(this, attributesList);
        attributesRecyclerView.setAdapter(attributesAdapter);
    }

    /**
     * Signed-out users are sent with an empty id in place of the user id.
     */
    private void trackProductView(Boolean trackViewProduct) {
        if (trackViewProduct) {
            if (UserSession.getCurrentUser() != null) {
                sendAddToCartEvent(appContext, currentProduct.getProductID(), UserSession.getCurrentUser().id, currentVariant);
            } else {
                sendAddToCartEvent(appContext, currentProduct.getProductID(), "", currentVariant);
            }
        }
    }

    FontEditText noteEdit;

    private void toggleDescription(View v) {
        // isShown is false if the web view or any parent is hidden. The icon shows the action the
        // next tap will take.
        if (this.descriptionWebView.isShown()) {
            expandDescIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_black));
            descriptionWebView.setVisibility(View.GONE);
        } else {
            expandDescIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_black));
            descriptionWebView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Applies subscription attributes for subscription-supported products.
     */
    private void applySubscriptionAttributes() {
        try {
            if (FeatureFlags.boldSubscriptionEnabled && boldSubscriptionController != null) {
                // Attributes are built only while the controller is not ready. Otherwise
                // customAttributes stays unchanged, as it does if building throws.
                if (!boldSubscriptionController.isReady()) {
                    currentProduct.customAttributes = boldSubscriptionController.buildSubscriptionAttributes(currentProduct);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the feature is off, the controller is null or not ready, or the check
     * throws.
     */
    private boolean isSubscriptionSelected() {
        try {
            if (FeatureFlags.boldSubscriptionEnabled && boldSubscriptionController != null) {
                if (boldSubscriptionController.isReady())
                    return boldSubscriptionController.isSubscribed(currentProduct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setupQuantityInput() {
        try {
            Integer quantity = CartHelper.getCartQuantity(currentProduct, cartHelper);
            // A product already in the cart shows its cart quantity, with a minimum of 1. The
            // field is disabled so the amount can't be changed from this screen.
            if (CartHelper.isInCart(currentProduct, cartHelper)) {
                if (quantity <= 0) {
                    quantityInput.setText(String.valueOf(1));
                    currentProduct.setQuantity(Integer.parseInt(quantityInput.getText().toString()));
                } else
                    quantityInput.setText(quantity.toString());

                quantityInput.setEnabled(false);
            } else {
                quantityInput.setEnabled(true);
            }
            // A stored quantity above 1 is clamped to the range 1 to available stock. The price is
            // then recomputed for the new quantity.
            if (currentProduct.getQuantity() > 1) {

                Integer productQuantity = Integer.parseInt(quantityInput.getText().toString());
                if (productQuantity > currentProduct.getAvailableQuantity()) {
                    quantityInput.setText(String.format(currentProduct.getAvailableQuantity().toString()));
                    currentProduct.setQuantity(Integer.parseInt(quantityInput.getText().toString()));
                } else if (productQuantity < 1) {
                    quantityInput.setText("1");
                    currentProduct.setQuantity(1);
                } else {
                    currentProduct.setQuantity(productQuantity);
                }
                applyDiscountPrice();
            }

            // Focus, editor and text listeners are attached only when stock is above zero. With no
            // stock, the field keeps whatever state was set above.
            if (currentProduct.getAvailableQuantity() > 0) {
                quantityInput.setSelectAllOnFocus(true);
                quantityInput.setOnClickListener(v -> {
                    focusSearchInput(v);
                });
                quantityInput.setOnEditorActionListener(this::onEditorAction2);
                quantityInput.addTextChangedListener(new TextWatcher() {
                    // Clamps the typed quantity to the stock and cart limits
                    private void applyQuantityText() {
                        try {
                            quantityInput.setCursorVisible(true);
                            if (quantityInput.getText().length() > 0) {
                                // Input too long for an int makes parseInt throw. The catch below
                                // then leaves the product quantity as it was.
                                Integer _quantity = Integer.parseInt(quantityInput.getText().toString());
                                if (currentProduct.getAvailableQuantity() <= 0) {

                                    // The listener is removed before setText. Otherwise the change
                                    // would call afterTextChanged again from inside this watcher.
                                    // The field is also disabled, so no further typing reaches it.
                                    quantityInput.removeTextChangedListener(this);
                                    quantityInput.setText("1");
                                    quantityInput.setEnabled(false);
                                    currentProduct.setQuantity(1);

                                } else if (_quantity > currentProduct.getAvailableQuantity()) {
                                    quantityInput.setText(currentProduct.getAvailableQuantity().toString());
                                    currentProduct.setQuantity(Integer.parseInt(quantityInput.getText().toString()));

                                } else if (_quantity < 1) {
                                    quantityInput.setText("1");
                                    currentProduct.setQuantity(1);
                                } else if (FeatureFlags.restrictCartLimitEnabled) {
                                    if (FeatureFlags.restricted_cart_limit < _quantity) {
                                        quantityInput.setText("" + FeatureFlags.restricted_cart_limit);
                                        currentProduct.setQuantity(FeatureFlags.restricted_cart_limit);
                                    } else
                                        currentProduct.setQuantity(_quantity);
                                } else {
                                    currentProduct.setQuantity(_quantity);
                                }
                                applyDiscountPrice();
                            } else {
                                // An empty field leaves the product with a null quantity until the
                                // user types a digit.
                                currentProduct.setQuantity(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            runOnUiThread(() -> applyQuantityText());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
            // The sticky cart bar is refreshed so it reflects the quantity just set.
            if (isStickyEnabled)
                refreshCart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyNoteText(View v) {
        // The note text is stored in customerId before the pincode layout is rebuilt from it.
        customerId = noteEdit.getText().toString();
        setupPincodeLayout();
    }


    private void clearSelectedOption(View v) {
        // Clearing empties customerId and rebuilds the pincode layout without it.
        customerId = "";
        setupPincodeLayout();
    }

    private void showRelatedProducts() {
        List<Product> products = FeatureFlags.relatedProducts;
        HorizontalRecyclerView horizontalRecyclerView = new HorizontalRecyclerView(this);
        //Show products
        if (products != null && products.size() > 0 ) {
            FontTextView iTextView = new FontTextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(StoreUiHelper.dpToPx(10.0), 0, 0, 0);
            iTextView.setLayoutParams(layoutParams);
            iTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            iTextView.setTextColor(getResources().getColor(R.color.primary_text_color));
            iTextView.setText(StringUtils.fetchTranslation(AppConfig.labelKeys.getRelatedKey(), getResources().getString(R.string.related_products_label)));
            iTextView.setTypeface(AppConfig.TYPEFACE_BOLD);
            iTextView.setLayoutParams(layoutParams);
            descriptionLayout.addView(iTextView);

            horizontalRecyclerView.setLayoutParams(
                    new RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT));
            if(emailNotifyChecked) {
                populateHorizontalView (horizontalRecyclerView, products, StoreUiHelper.getRandomColorRes());

            } else
                horizontalRecyclerView.setOptions(products, StoreUiHelper.getRandomColorRes());
            descriptionLayout.addView(horizontalRecyclerView);
            TextView textView = new TextView(this);
            textView.setLayoutParams(layoutParams);

            //This will be our last element in order to give some padding to our linear layout
            textView.setText("   .  ");
            textView.setTextColor(Color.TRANSPARENT);
            descriptionLayout.addView(textView);
            horizontalRecyclerView.setHasFixedSize(true);



            horizontalRecyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemEventListener() {
                @Override
                public void onItemClick(int position) {
                    Intent in = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                    // Clicking a related product opens its detail screen and closes this one.
                    Product purchasedProduct = products.get(position);
                    in.putExtra("source", "Recently Viewed");
                    in.putExtra("productID", purchasedProduct.getProductID());
                    startActivity(in);
                    finish();
                }

                @Override
                public void onItemLongClick(int position) {
                    refreshCart();
                }

                @Override
                public void onItemChecked(Product product, boolean isAdded) {
                    // Checking an item can change the cart, so the cart views are refreshed.
                    refreshCart();
                }

                @Override
                public void onItemSelected(Product product) {

                }
            });
            descriptionLayout.setVisibility(View.VISIBLE);

        } else {
            // No related products, or a null list, hides the description layout.
            descriptionLayout.setVisibility(View.GONE);
        }

    }

    private void setupReviews() {
        try {
            // No rating views or review listeners are set up when product reviews are off.
            if (!FeatureFlags.productReviewsEnabled) return;

            // A known rating is shown at once. Otherwise the rating views stay hidden until the
            // review fetch returns a positive average.
            if (currentProduct.getAverageRating() > 0) {
                ratingBar.setScore(currentProduct.getAverageRating());
                ratingBar.setVisibility(View.VISIBLE);
                ratingLayout.setVisibility(View.VISIBLE);
            } else {
                ratingBar.setVisibility(View.GONE);
                ratingLayout.setVisibility(View.GONE);
                ApiClient.fetchProductReviews(currentProduct.getProductID(), new ApiCallback<Product>() {
                    @Override
                    public void onSuccess(Product product) {
                        try {
                            // Reviews are replaced only by a non-empty list. The count and average
                            // are always copied from the fetched product.
                            if (product.getReviews() != null && product.getReviews().size() > 0) {
                                currentProduct.setReviews(product.getReviews());
                            }
                            currentProduct.setReviewCount(product.getReviewCount());
                            currentProduct.setAverageRating(product.getAverageRating());

                            if (currentProduct.getAverageRating() > 0) {
                                ratingBar.setScore(currentProduct.getAverageRating());
                                ratingBar.setVisibility(View.VISIBLE);
                                ratingLayout.setVisibility(View.VISIBLE);
                                // The count replaces reviewCountPlaceholder inside the currency
                                // template, and the text is shown in parentheses, such as " (12
                                // reviews) ".
                                currency = currency.replace(reviewCountPlaceholder, currentProduct.getReviewCount().toString());
                                ratingCountText.setText(" (" + currency + ") ");
                                ratingBar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The review screen reads its product from this static
                                        // field, so it must be set before starting that activity.
                                        ReviewFragmentKt.product = currentProduct;
                                        Intent in = new Intent(ProductDetailsActivity.this, ReviewActivityKt.class);
                                        startActivity(in);
                                        DialogHelper.BackNavigator.navigateBack(ProductDetailsActivity.this);
                                    }
                                });
                                ratingCountText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ReviewFragmentKt.product = currentProduct;
                                        Intent in = new Intent(ProductDetailsActivity.this, ReviewActivityKt.class);
                                        startActivity(in);
                                        DialogHelper.BackNavigator.navigateBack(ProductDetailsActivity.this);
                                    }
                                });
                                hideReviewButton();
                            } else {
                                writeReviewButton.setVisibility(View.VISIBLE);
                                hideReviewButton();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        updateReviewButtonVisibility();
                    }
                });
            }
            // These listeners are attached whether or not a fetch was started, so they work in
            // both branches above.
            writeReviewButton.setOnClickListener(this::onWriteReviewClick);
            offerText.setOnClickListener(this::onReviewsClick);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
