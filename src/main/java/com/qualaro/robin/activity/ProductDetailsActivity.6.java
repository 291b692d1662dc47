package com.qualaro.robin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.adapters.WidgetAdapter;
import com.qualaro.robin.kotlin.labels.TranslationKeys;
import com.qualaro.robin.kotlin.session.DeviceIdProvider;
import com.qualaro.robin.kotlin.ui.productdetails.activity.AskQuestionActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import services.BoldSubscriptionController;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import app.core.model.ProductDiscount;
import data.store.model.ProductOption;
import app.core.model.ProductVariant;
import app.core.model.UserSession;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {

    public static Product currentProduct;
    public static JSONObject productSettings;
    public static boolean isFromCart;
    public CustomRatingBar ratingBar;
    DatabaseHelper cartHelper;
    Activity activity;
    Context appContext;
    int selectedIndex;
    int buttonColor;
    Boolean hideAllPrices, hideDescriptionTitle, hasVideo;
    LinearLayout buyNowButton, addToCartButton2, buttonLayout2, optionsLayout, attributesLayout, cartLayout, descriptionLayout, descriptionLayout2;
    ImageView overlayImageView;
    Dialog loadingDialog;
    FontEditText textInput;
    LottieAnimationView loadingAnimation;
    BoldSubscriptionController boldSubscriptionController;

    String productId, currentVariant;
    ProductImageAdapter imageAdapter;
    FontTextView optionsLabelText, askQuestionText, emiText, shippingText;
    RelativeLayout emiContainer;
    RecyclerView thumbnailList;
    ImageButton shareButton;
    Float sellingPrice;
    String displayPrice;
    boolean autoScrollEnabled = true;
    boolean hasLoaded = false;
    ShimmerFrameLayout loadingShimmer;
    LinearLayout infoContainer;
    boolean disableSoftLayerMode = false, accessDenied = false;
    private Boolean hasReviewed, emailNotifyChecked;
    ObservableScrollView scrollView;
    boolean isStickyEnabled = false;

    /**
     * Fetches cross-sell products for this page. The section frame stays visible while loading,
     * and the content container stays hidden until a non-empty list arrives.
     */
    private void loadCrossSell() {

        final ProgressWheel progressWheel;
        final HorizontalRecyclerView listView;
        final LinearLayout container;
        final FrameLayout frame;
        FontTextView fontTextView;
        // Picks either the regular or the top set of cross-sell views.
        if (!hasLoaded) {
            progressWheel = this.findViewById(R.id.crosssell_progress_wheel);
            listView = this.findViewById(R.id.crosssell_listview);
            container = this.findViewById(R.id.content_container);
            frame = this.findViewById(R.id.linear_horrizontal_list);
            fontTextView = this.findViewById(R.id.cross_sell_title);
        } else {
            progressWheel = this.findViewById(R.id.crosssell_progress_wheel_top);
            listView = this.findViewById(R.id.crosssell_listview_top);
            container = this.findViewById(R.id.content_container_top);
            frame = this.findViewById(R.id.linear_horrizontal_list_top);
            fontTextView = this.findViewById(R.id.cross_sell_title_top);
        }

        fontTextView.setTypeface(AppConfig.TYPEFACE_BOLD);
        container.setVisibility(View.GONE);
        listView.setHasFixedSize(true);

        if (FeatureFlags.crossSellEnabled) {
            frame.setVisibility(View.VISIBLE);
            fontTextView.setText(StringUtils.fetchTranslation(TranslationKeys.INSTANCE.getCrossSellTitleKey(), this.getResources().getString(R.string.cross_sell_title) + ":"));
            progressWheel.spin();
            progressWheel.setVisibility(View.VISIBLE);

            // Current cart product ids are sent so the server can take the cart into account.
            currentVariant = CartHelper.getCartProductIds(cartHelper);

            String pageType = FeatureFlags.findifyEnabled ? "product" : "product_page";
            String url;
            try {
                // The customer id is added only for a signed-in user. If building that URL throws,
                // the guest form without it is used instead.
                if (UserSession.getCurrentUser() != null) {
                    url = AppConfig.BASE_API_URL + "/v3/cross-sell?appid=" + AppConfig.APP_ID + "&pagetype=" + pageType + "&productid=" + productId + "&deviceid=" + DeviceIdProvider.getDeviceId(this) + "&customerid=" + UserSession.getCurrentUser().id + "&cartproductids=" + currentVariant + "&language_code=" + StringUtils.getLanguageCode();
                } else {
                    url = AppConfig.BASE_API_URL + "/v3/cross-sell?appid=" + AppConfig.APP_ID + "&pagetype=" + pageType + "&productid=" + productId + "&deviceid=" + DeviceIdProvider.getDeviceId(this) + "&cartproductids=" + currentVariant + "&language_code=" + StringUtils.getLanguageCode();
                }
            } catch (Exception e) {
                url = AppConfig.BASE_API_URL + "/v3/cross-sell?appid=" + AppConfig.APP_ID + "&pagetype=" + pageType + "&productid=" + productId + "&deviceid=" + DeviceIdProvider.getDeviceId(this) + "&cartproductids=" + currentVariant + "&language_code=" + StringUtils.getLanguageCode();
                e.printStackTrace();
            }

            ApiClient.get(url, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    progressWheel.stopSpinning();
                    progressWheel.setVisibility(View.GONE);
                    try {
                        // A response without "widget" changes nothing beyond hiding the spinner.
                        // "widget": false means a product list; true means widget blocks added to
                        // the description layout.
                        if (jsonResponse.has("widget")) {
                            if (!jsonResponse.getBoolean("widget")) {
                                final List<Product> list = ProductParser.parseProducts(jsonResponse);
                                // A null or empty list hides the whole section.
                                if (list == null) {
                                    frame.setVisibility(View.GONE);
                                } else if (list.size() == 0) {
                                    frame.setVisibility(View.GONE);
                                } else {
                                    container.setVisibility(View.VISIBLE);
                                    if (emailNotifyChecked) {
                                        populateHorizontalView(listView, list, R.color.transparent);
                                    } else {
                                        listView.setOptions(list, R.color.transparent);
                                    }
                                    listView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemEventListener() {
                                        @Override
                                        public void onItemClick(int pos) {
                                            try {
                                                // Opens the tapped product in a new instance of this
                                                // screen and finishes this one, so Back skips the
                                                // current product.
                                                Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                                                Product product = list.get(pos);
                                                intent.putExtra("source", "Cross Sell Cart");
                                                intent.putExtra("productID", product.getProductID());
                                                ProductDetailsActivity.this.startActivity(intent);
                                                ProductDetailsActivity.this.finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onItemLongClick(int pos) {
                                            // Long-press and check both change the cart, so the
                                            // badge and cart state are refreshed.
                                            StoreUiHelper.updateCartBadge(appContext, activity);
                                            refreshCartState();
                                        }

                                        @Override
                                        public void onItemChecked(Product product, boolean checked) {
                                            StoreUiHelper.updateCartBadge(appContext, activity);
                                            refreshCartState();
                                        }

                                        @Override
                                        public void onItemSelected(Product product) {

                                        }
                                    });

                                }

                            } else {
                                final ArrayList<Product.ProductMedia> products = ProductParser.parseWidgets(jsonResponse);
                                RecyclerView recyclerView = new RecyclerView(ProductDetailsActivity.this);
                                // Widgets are added only when at least one parses. Each successful
                                // response appends another RecyclerView to descriptionLayout.
                                if (products != null && products.size() > 0) {
                                    WidgetAdapter widgetAdapter = new WidgetAdapter(ProductDetailsActivity.this, products, "product_page");
                                    recyclerView.setLayoutManager(new LinearLayoutManager(ProductDetailsActivity.this, LinearLayoutManager.VERTICAL, false));
                                    recyclerView.setNestedScrollingEnabled(false);
                                    recyclerView.setAdapter(widgetAdapter);
                                    descriptionLayout.addView(recyclerView);
                                    descriptionLayout.setVisibility(View.VISIBLE);

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    progressWheel.stopSpinning();
                    progressWheel.setVisibility(View.GONE);
                    frame.setVisibility(View.GONE);
                }


            });


        } else {

            frame.setVisibility(View.GONE);
        }


    }

    private void onSizeChartClick(View v) {
        NavigationUtils.openSizeChart(this, currentProduct);
    }

    /**
     * Re-evaluates the chosen variant after an option changes. autoScrollEnabled doubles as a
     * "variant matched" flag here: cleared first, set only when a variant title matches.
     */
    private void refreshVariantSelection() {

        autoScrollEnabled = false;

        // Resets the price to the stored base price, so a previous variant's price does not carry
        // over when nothing matches.
        currentProduct.setSellingPrice(sellingPrice);

        String selectedVariant = "";
        if (currentProduct.isAllOptionsSelected()) {
            for (ProductOption option : currentProduct.getOptions()) {
                if (option.isCustomOption()) continue;
                String optionValue = option.getSelectedOptionValue().getName();
                if (FeatureFlags.quantityBreaksEnabled && currentProduct.quantity > 1) {
                    optionValue += " " + currentProduct.quantity + "+";
                }
                selectedVariant += " " + optionValue + " /";
            }
            // Strips the leading space and the trailing " /". For example, options Red and M give
            // " Red / M /", which becomes "Red / M". With quantity breaks on and quantity 3, the
            // result is "Red / M 3+".
            selectedVariant = selectedVariant.substring(1, selectedVariant.length() - 2);
        }

        for (ProductVariant variant : currentProduct.getVariants()) {
            String variantTitle = variant.getVariantTitle();
            // Variant titles are compared case-insensitively against the joined option names, so
            // their order and the " / " separator must match the variant title format.
            if (!variantTitle.equalsIgnoreCase(selectedVariant)) continue;

            autoScrollEnabled = true;
            updateStockAndPrice();
            setupProductAttributes();
            updateVariantMessage();
            currentProduct.setSellingPrice(variant.getSellingPrice());
            currentProduct.setRetailPrice(variant.getRetailPrice());
            break;
        }

        // A full selection with no matching variant still refreshes stock, price and message, so
        // the UI can show that combination as unavailable.
        if (selectedVariant.length() > 0 && !autoScrollEnabled) {
            updateStockAndPrice();
            updateVariantMessage();
            setupProductAttributes();
        }

        if (FeatureFlags.isShopifyEmiEnabled) {
            loadEmiOptions();
        } else {
            emiContainer.setVisibility(View.GONE);
        }

        if (isStickyEnabled) refreshCartState();

    }

    private void loadRecentlyViewed() {
        try {
            // Rows come newest first. When the database is closed the list is null, and the method
            // returns before any network call.
            final List<Product> recentProducts = cartHelper.isOpen() ? CartHelper.getProducts(" ORDER BY timestamp DESC", cartHelper) : null;
            if (recentProducts == null || recentProducts.size() == 0) return;

            String productIds = "";
            for (Product product : recentProducts) {
                productIds += product.getProductID() + ",";
            }
            // The guard above ensures at least one id, so dropping the last character is safe. For
            // example, "12,34," becomes "12,34".
            productIds = productIds.substring(0, productIds.length() - 1).trim();

            ApiClient.fetchProducts(productIds, new ApiClient.ProductListCallback() {
                @Override
                public void onProductsLoaded(List<Product> products, List<Product> list) {
                    for (Product recent : recentProducts) {
                        for (Product fetched : list) {
                            if (!recent.getProductID().equals(fetched.getProductID())) continue;

                            recent.setShippingTime(fetched.getShippingTime());
                            recent.setProductType(fetched.getProductType());
                            // A stored image URL is kept. The fetched one is used only when the
                            // stored URL is empty.
                            if (recent.getImageUrl().length() == 0) {
                                recent.setImageUrl(fetched.getImageUrl());
                            }
                            if (!fetched.tags.isEmpty()) {
                                recent.tags = fetched.tags;
                            }
                            recent.setHasOptions(fetched.isHasOptions());
                            recent.optionString = fetched.optionString;
                            recent.optionTitle = fetched.optionTitle;
                            recent.handle = fetched.handle;

                            // The selling price is only ever lowered here, never raised above the
                            // stored value.
                            if (recent.getSellingPrice() > fetched.getOriginalSellingPrice()) {
                                recent.setSellingPrice(fetched.getOriginalSellingPrice());
                            }
                            recent.setRetailPrice(fetched.getRetailPrice());
                            recent.setDiscountArrayList(fetched.getDiscountArrayList());
                            float price = 0.0f;
                            Boolean discountApplied = false;

                            if (recent.getDiscountArrayList() != null && recent.getDiscountArrayList().size() != 0) {
                                // Every tier whose threshold is at or below the quantity
                                // overwrites the price, so the last qualifying tier in list order
                                // wins. For example, tiers 2→9.0 and 5→8.0 at quantity 6 give 8.0.
                                for (ProductDiscount discount : recent.getDiscountArrayList()) {
                                    if (recent.getQuantity() >= discount.getDiscountQuantity()) {
                                        price = discount.getDiscountPrice();
                                        discountApplied = true;
                                    }
                                }
                                if (!discountApplied) {
                                    price = recent.getOriginalSellingPrice();
                                }
                            } else {
                                price = recent.getOriginalSellingPrice();
                            }

                            // The tier price is applied only when it is below the original selling
                            // price.
                            if (recent.getOriginalSellingPrice() > price) {
                                recent.setSellingPrice(price);
                            }

                            recent.setAvailableQuantity(fetched.getAvailableQuantity());
                        }
                    }

                    int size = recentProducts.size();
                    List<Product> listOutOfStockProducts = new ArrayList<>();
                    List<Product> productList = new ArrayList<>();
                    listOutOfStockProducts.addAll(recentProducts);

                    // Keeps the recently-viewed order while filtering to products present in the
                    // first fetched list.
                    for (int i = 0; i < size; i++) {
                        Product recent = listOutOfStockProducts.get(i);
                        for (Product fetched : products) {
                            if (recent.getProductID().equals(fetched.getProductID())) {
                                productList.add(recent);
                            }
                        }
                    }

                    // Nothing is shown when none of the stored products are in the fetched list,
                    // even if out-of-stock display is enabled.
                    if (productList.size() > 0) {
                        if (FeatureFlags.showOutofStockProducts) {
                            try {
                                List<Product> outOfStock = new ArrayList<>();
                                outOfStock.addAll(recentProducts);
                                // productList holds the same instances as recentProducts, so
                                // removeAll leaves only the unmatched items. These are appended
                                // after the available ones.
                                outOfStock.removeAll(productList);
                                productList.addAll(outOfStock);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        showRecentlyViewed(productList);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAskQuestionClick(View v) {
        Intent intent = new Intent(this, AskQuestionActivity.class);
        intent.putExtra("productId", currentProduct.getProductID());
        startActivity(intent);
    }

    /**
     * When the product is already stored, its row is deleted and reinserted, so the stored data
     * matches the current product. Nothing happens while the database is closed.
     */
    private void toggleWishlist() {
        if (cartHelper.isOpen()) {
            if (!CartHelper.containsProduct(currentProduct.getProductID(), cartHelper)) {
                CartHelper.insertProduct(currentProduct, cartHelper);
            } else {
                CartHelper.deleteProduct(currentProduct.getProductID(), cartHelper);
                CartHelper.insertProduct(currentProduct, cartHelper);
            }
        }
    }

    /**
     * Only non-optional options need a selection. A product with no options passes.
     */
    private boolean hasAllOptionsSelected(Product product) {
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedOptionValue() == null && !option.getOptional()) return false;
        }
        return true;
    }

    /**
     * Checks are exclusive and run in order: stock, option selection, already in cart, then custom
     * options. Custom options are checked only when the product is not already in the cart.
     */
    private boolean canAddToCart() {
        MessageDialog dialog = new MessageDialog();
        boolean valid = true;

        // Out of stock fails silently, with no dialog.
        if (!currentProduct.isStockAvailable()) return false;

        if (!currentProduct.isAllOptionsSelected()) {
            dialog.showMessage(this,
                    getResources().getString(R.string.popup_title_message),
                    getResources().getString(R.string.invalid_option_message));
            dialog.setCallback(new MessageDialog.AlertDialogCallback() {
                @Override
                public void onPositiveClick() { }

                @Override
                public void onNegativeClick() { }
            });
            valid = false;
        } else if (CartHelper.isProductInCart(currentProduct, cartHelper)) {
            valid = false;
            if (FeatureFlags.boldSubscriptionEnabled) {
                // With Bold subscriptions, adding is allowed only when there is no controller or
                // its subscription data does not match this variant.
                valid = boldSubscriptionController == null
                        || !matchVariantAttributes(boldSubscriptionController.getSubscriptionData());
            } else {
                startActivity(new Intent(this, CartActivity.class));
            }
        } else if (FeatureFlags.customProductOptionsEnabled) {
            try {
                List<ProductOption> options = currentProduct.getOptions();
                for (int i = 0; i < options.size(); i++) {
                    try {
                        ProductOption option = options.get(i);
                        // Required checkbox options need at least one selected value. Other
                        // required options need a single selected value. The first missing one
                        // shows the dialog and returns false.
                        if (option.isRequired()) {
                            if (option.getType().equalsIgnoreCase("checkbox")) {
                                try {
                                    if (option.getSelectedOptionValues() == null || option.getSelectedOptionValues().size() == 0) {
                                        try {
                                            dialog.showMessage(this,
                                                    getResources().getString(R.string.popup_title_message),
                                                    getResources().getString(R.string.invalid_option_message));
                                            return false;
                                        } catch (Exception e) {
                                            // Reached only if showing the dialog throws. The loop
                                            // then continues to later options with the result
                                            // already false.
                                            valid = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    // A checkbox option whose values cannot be read is skipped.
                                }
                            } else if (option.getSelectedOptionValue() == null) {
                                try {
                                    dialog.showMessage(this,
                                            getResources().getString(R.string.popup_title_message),
                                            getResources().getString(R.string.invalid_option_message));
                                    return false;
                                } catch (Exception e) {
                                    valid = false;
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return valid;
    }

}
