package com.qualaro.robin.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.AttributeAdapter;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.kotlin.customWidget.productdescriptionlist.ProductDescriptionListWidget;
import com.qualaro.robin.kotlin.translations.PriceTranslationKeys;
import com.qualaro.robin.kotlin.translations.ProductTranslationKeys;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.horizontalview.HorizontalOptionsAdapter;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.indicator.ImageIndicatorAdapter;
import com.qualaro.widget.other.AutoListView;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import model.ActionItem;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import core.data.model.MediaItem;
import model.OptionValue;
import app.data.model.Product;
import data.store.model.ProductOption;
import services.BoldSubscriptionController;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product screen. The product, its settings and the isFromCart flag are static, so only one
 * product can be shown per process, and opening another instance overwrites what the first one
 * reads.
 */
public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {

    public static boolean isFromCart = false;
    public static JSONObject productSettings;
    public static Product currentProduct;
    FontTextView productNameText;
    DatabaseHelper cartHelper;
    FontTextView brandText;
    FontTextView titleText;
    public FontTextView writeReviewButton;
    ListView optionsList;
    FontTextView discountText;
    AutoListView attributesList;
    AppCompatImageView wishlistIcon;
    JSONObject recommendationConfig;
    JSONObject additionalConfig;
    Dialog loadingDialog;
    FrameLayout productLayout;
    JSONObject labelsJson;
    FontTextView contactTitle;
    BoldSubscriptionController boldSubscriptionController;
    String buyButtonTitle;
    Context appContext;
    String pendingSku;
    FontEditText quantityInput;
    String addToCartLabel;
    FontTextView quantityText;
    FontEditText emailInput;
    public RelativeLayout bottomBarLayout;
    boolean hasSizeChart;
    FontEditText emailInput2;
    FontTextView cartButtonText;
    ImageView attributesToggle;
    ImageView cartIcon;
    LinearLayout optionsLayout;
    ImageView cartIcon2;
    LinearLayout buyNowButton;
    ImageButton shareButton;
    LottieAnimationView loadingAnimation;
    CardView quantityCard;
    LinearLayout horizontalTopLayout;
    CardView addCard;
    FontTextView addToCartText;
    FontTextView shippingText;
    LinearLayout cartButtonsLayout;
    FontTextView addCartText;
    LinearLayout descriptionLayout2;
    FontTextView addCartSecondaryText;
    FontTextView attributesTitle;
    LinearLayout addToCartButton2;
    List<MediaItem> mediaItems;
    ProductDescriptionListWidget descriptionList;
    FontTextView sizeChartText;
    ObservableScrollView scrollView;
    LinearLayout buyOptionsContainer;
    ProductImageAdapter imageAdapter;
    LinearLayout customParaLayout;
    ImageIndicatorAdapter imageIndicatorAdapter;

    String productHandle = "";

    boolean isQuantityEnabled = false;

    boolean isWishlisted = false;
    boolean autoScrollEnabled = true;
    boolean imageChangeEnabled = true;
    boolean isImageZoomEnabled = true;
    boolean accessDenied = false;
    Boolean hasVideo;
    Boolean displaySearchIcon;
    int selectedIndex;
    ProductOption dpoOption;
    Handler handler;
    int buttonColor;
    String displayPrice;
    boolean isStickyEnabled;
    private Boolean isBackInStock;

    /**
     * This method is used to get the latest stock status and price and update the buy buttons respectively
     */
    private void updateStockAndPrice() {
        // Only logs. The buy-button state below is driven by autoScrollEnabled and the stock
        // flags, not by this quantity.
        System.out.println("available quantity---" + ProductDetailsActivity.currentProduct.getAvailableQuantity());
        if (!autoScrollEnabled) { // product is sold out

            // In all three branches pendingSku holds the label for the buy buttons, not a SKU. The
            // label is settled further down and copied into displayPrice.
            pendingSku = getResources().getString(R.string.sold_out_button_title);
            addCard.setVisibility(View.VISIBLE);
            quantityCard.setVisibility(View.GONE);
            if (!AppConfig.OUT_OF_STOCK_COLOR.isEmpty()) {
                // The OUT_OF_STOCK_COLOR string must be a form Color.parseColor accepts, such as
                // "#RRGGBB". Otherwise parseColor throws. An empty value falls back to the
                // resource color.
                buttonColor = Color.parseColor(AppConfig.OUT_OF_STOCK_COLOR);
            } else {
                buttonColor = getResources().getColor(R.color.out_of_stock_color);

            }
            // The empty listeners replace any listener set earlier, so taps on a sold-out product
            // do nothing.
            addToCartButton2.setOnClickListener(view -> {

            });
            buyNowButton.setOnClickListener(view -> {

            });

        } else if (ProductDetailsActivity.currentProduct.isStockAvailable()) {
            pendingSku = buyButtonTitle;
            buttonColor = Color.parseColor(AppConfig.BUY_BUTTON_COLOR);
            setPriceVisibility(cartButtonsLayout, true);
            // If the product is already in the cart, the label changes. With quantity enabled, the
            // stepper replaces the add card and starts from the quantity already in the cart.
            if (CartHelper.isInCart(ProductDetailsActivity.currentProduct, cartHelper)) {
                pendingSku = addToCartLabel;
                if (isQuantityEnabled) {
                    addCard.setVisibility(View.GONE);
                    quantityCard.setVisibility(View.VISIBLE);
                    ProductDetailsActivity.currentProduct.quantity = CartHelper.getQuantityInCart(ProductDetailsActivity.currentProduct, cartHelper);
                    quantityText.setText(ProductDetailsActivity.currentProduct.quantity.toString());
                }
            } else {
                if (isQuantityEnabled) {
                    setupQuantityControls();
                }
            }
            // Only this branch wires the real click handlers. The other two branches leave the
            // buttons inert.
            addToCartButton2.setOnClickListener(view -> onAddToCartClick(view));
            buyNowButton.setOnClickListener(view -> onBuyClick(view));

        } else {
            // Uses the translated out-of-stock text when a translation exists, and the bundled
            // string otherwise.
            pendingSku = StringUtils.fetchTranslation(ProductTranslationKeys.INSTANCE.getOutOfStockKey(), getResources().getString(R.string.out_of_stock_text));
            setPriceVisibility(cartButtonsLayout, false);
            if (!AppConfig.OUT_OF_STOCK_COLOR.isEmpty()) {
                buttonColor = Color.parseColor(AppConfig.OUT_OF_STOCK_COLOR);
            } else {
                buttonColor = getResources().getColor(R.color.out_of_stock_color);

            }
            // The cart icons are hidden only here. Nothing in this method shows them again when
            // stock returns.
            cartIcon.setVisibility(View.GONE);
            cartIcon2.setVisibility(View.GONE);
            addToCartButton2.setOnClickListener(view -> {

            });
            buyNowButton.setOnClickListener(view -> {

            });
        }
        // Contact-for-price overrides whatever label the stock branches picked. When it applies,
        // the subscription label is never consulted.
        if (isContactForPrice()) {
            pendingSku = StringUtils.fetchTranslation(PriceTranslationKeys.INSTANCE.getContactForPriceKey(), appContext.getString(R.string.contact_for_price));
        } else {
            pendingSku = resolveSubscriptionLabel(pendingSku);
        }

        // displayPrice is copied now. Later changes to pendingSku in this method (the quantity
        // block below) do not reach the two button texts. buttonColor, however, is read when the
        // runnable runs.
        displayPrice = pendingSku;
        // Applies the label and color about 50 ms later on the handler's thread. The accessDenied
        // and lockedRouteHidePrice checks run after the label is set, so they override it.
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                buyNowButton.setBackgroundColor(buttonColor);
                addToCartButton2.setBackgroundColor(buttonColor);

                addCartText.setText(displayPrice);
                addCartSecondaryText.setText(displayPrice);
                // Clears every pending callback and message on this handler, not only this
                // runnable. If the method ran several times within 50 ms, the first runnable to
                // fire cancels the others. It applies the field values current at that moment.
                handler.removeCallbacks(this);
                handler.removeCallbacksAndMessages(null);

                // Access-denied text replaces the label and disables both buttons. Nothing here
                // re-enables them.
                if (accessDenied) {
                    String accText = StringUtils.fetchTranslation(ProductTranslationKeys.INSTANCE.getAccessDeniedKey(), getResources().getString(R.string.access_denied));
                    addCartText.setText(accText);
                    addCartSecondaryText.setText(accText);
                    addToCartButton2.setEnabled(false);
                    buyNowButton.setEnabled(false);
                }

                // INVISIBLE rather than GONE, so the description area keeps its space in the
                // layout.
                if (FeatureFlags.lockedRouteHidePrice) {
                    descriptionLayout2.setVisibility(View.INVISIBLE);
                }

            }
        };
        handler.postDelayed(updateRunnable, 50);

        if (FeatureFlags.boldSubscriptionEnabled && boldSubscriptionController != null) {
            boldSubscriptionController.refresh();
        }
        // Called on every refresh, after the label and color are decided.
        updateBackInStockVisibility();
        // Second pass for the quantity stepper. It checks the isStockAvailable field directly, not
        // isStockAvailable(). When out of stock it writes the add card's color, text and inert
        // listener immediately, without waiting for the runnable.
        if (isQuantityEnabled) {
            if (ProductDetailsActivity.currentProduct.isStockAvailable) {
                buyOptionsContainer.setVisibility(View.VISIBLE);
                hideBuyButtonIfTagged();
            } else {
                pendingSku = StringUtils.fetchTranslation(ProductTranslationKeys.INSTANCE.getOutOfStockKey(), getResources().getString(R.string.out_of_stock_text));
                if (!AppConfig.OUT_OF_STOCK_COLOR.isEmpty()) {
                    buttonColor = Color.parseColor(AppConfig.OUT_OF_STOCK_COLOR);
                } else {
                    buttonColor = getResources().getColor(R.color.out_of_stock_color);

                }
                addCard.setCardBackgroundColor(buttonColor);
                addToCartText.setText(pendingSku);
                addCard.setOnClickListener(view -> {
                });
            }
        }
    }

    /**
     * Returns true only when all options are selected, the product and all chosen options are in
     * stock, and the product is not already in the cart. A missing selection is reported before
     * stock problems.
     */
    private boolean validateOptions() {
        try {
            // Errors while building the option string are only logged, so the selection and stock
            // checks below still run.
            buildOptionString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ProductDetailsActivity.currentProduct.isKRAllOptionsSelected()) {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.showAlert(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message),
                    getResources().getString(R.string.invalid_option_message));
            return false;
        } else if (ProductDetailsActivity.currentProduct.isStockAvailable() && ProductDetailsActivity.currentProduct.isAllOptionsAvailable()) {
            // An in-cart product is refused here with its own dialog instead of being added twice.
            if (CartHelper.isInCart(ProductDetailsActivity.currentProduct, cartHelper)) {
                showAlreadyInCartDialog();
                return false;
            }
            return true;
        } else {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.showAlertDialog(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message),
                    getResources().getString(R.string.option_outofstock_message), false);

            return false;
        }
    }

    /**
     * Shows the attributes list only for a non-null, non-empty attribute list. The title is never
     * hidden in the empty cases.
     */
    private void setupAttributes() {
        if (ProductDetailsActivity.currentProduct.getAttributes() != null) {
            if (ProductDetailsActivity.currentProduct.getAttributes().size() > 0) {
                attributesTitle.setVisibility(View.VISIBLE);
                attributesList.setVisibility(View.VISIBLE);
                AttributeAdapter mAttributeAdapter = new AttributeAdapter(ProductDetailsActivity.this);
                mAttributeAdapter.setAttributes(ProductDetailsActivity.currentProduct.getAttributes());
                attributesList.setAdapter(mAttributeAdapter);
                // spec_min_enabled starts the list collapsed, and the toggle reopens it. A
                // non-boolean value is logged and leaves the list visible.
                if (productSettings.has("spec_min_enabled")) {
                    try {
                        if (productSettings.getBoolean("spec_min_enabled")) {
                            attributesList.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                attributesToggle.setOnClickListener(view -> toggleOptionsVisibility(view));
            } else {
                attributesList.setVisibility(View.GONE);
            }

        } else {
            attributesList.setVisibility(View.GONE);
        }
    }

    /**
     * Opens reviews only if the service reports them active. A failed request is dropped without
     * any message to the user.
     */
    private void checkJudgeMeReviews() {
        try {
            ApiClient.checkJudgeMeReviewStatus(ProductDetailsActivity.currentProduct.getProductID(), new ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isReviewActive) {
                    if (isReviewActive) {
                        openReviews();
                    } else {
                        // The default warning is stored in the static FeatureFlags field, so later
                        // calls reuse it. A translation under the review-warning key still takes
                        // precedence.
                        if (FeatureFlags.judgeme_response_msg.isEmpty()) {
                            FeatureFlags.judgeme_response_msg = getResources().getString(R.string.judgeme_warning_message);
                        }
                        new MessageDialog()
                                .showMessage(ProductDetailsActivity.this, getResources().getString(R.string.title_message_text),
                                        StringUtils.fetchTranslation(ProductTranslationKeys.INSTANCE.getReviewWarningKey(), FeatureFlags.judgeme_response_msg));
                    }
                }

                @Override
                public void onError(String error) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All or nothing. Any missing key, non-object entry, or aspectRatio that does not parse as a
     * number makes the whole call return null, not a partial list. An empty array gives an empty
     * list.
     */
    private List<ActionItem> parseMediaItems(JSONArray jsonArray) {
        List<ActionItem> mItems = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                ActionItem aItem = new ActionItem();
                aItem.setName(obj.getString("name"));
                aItem.setImageUrl(obj.getString("imageUrl"));
                aItem.setType(obj.getString("type"));
                aItem.setValue(obj.getString("value"));
                // aspectRatio is read as a string and parsed, so "1.5" becomes 1.5.
                aItem.setAspectRatio(Double.valueOf(obj.getString("aspectRatio")));
                mItems.add(aItem);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mItems;
    }

    void populateHorizontalView(HorizontalRecyclerView horizontalRecyclerView, List<Product> products, int
            source) {
        try {
            // When recommendationConfig is present it is passed to the view with the list
            // settings. Otherwise only the list settings are applied.
            if (recommendationConfig != null) {
                horizontalRecyclerView.setProductsWithConfig(products, StoreUiHelper.getListSettings(), recommendationConfig,
                        null);
            } else {
                horizontalRecyclerView.setProducts(products, StoreUiHelper.getListSettings());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty option list hides the options block. For an empty list the size-chart link
     * is also re-evaluated.
     */
    void setupOptionsView() {

        if (ProductDetailsActivity.currentProduct.getOptions() == null) {
            optionsLayout.setVisibility(View.GONE);
        } else {
            if (ProductDetailsActivity.currentProduct.getOptions().size() > 0) {
                optionsLayout.setVisibility(View.VISIBLE);

                // Stays "" when labelsJson has no "options" object or no additional_info_color
                // key. The JSONException from the missing object is only logged.
                String addFieldColor = "";
                try {

                    if (labelsJson.getJSONObject("options").has("additional_info_color")) {
                        addFieldColor = labelsJson.getJSONObject("options").getString("additional_info_color");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HorizontalOptionsAdapter mAdapter = new HorizontalOptionsAdapter(ProductDetailsActivity.this, currentProduct, hasSizeChart, additionalConfig, addFieldColor, "ProductDetails");

                try {
                    // Both gridLayoutEnabled and columnCount must be present. If either is
                    // missing, the getter throws, setGridLayout is never called, and the adapter
                    // keeps its default layout.
                    if (labelsJson.has("options")) {
                        Boolean isOptionButtonGrid = labelsJson.getJSONObject("options").getBoolean("gridLayoutEnabled");
                        int optionGridCount = labelsJson.getJSONObject("options").getInt("columnCount");
                        mAdapter.setGridLayout(isOptionButtonGrid, optionGridCount);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                    mAdapter.setOptionValueListener(new HorizontalOptionsAdapter.OptionValueListener() {
                        @Override
                        public void onOptionSelected(ProductOption productOption,
                                                     OptionValue optionValue,
                                                     int optionIndex,
                                                     String optionValueName,
                                                     int position) {

                            if (productOption != null && optionValue != null) {
                                try {
                                    // Standard variants: store the choice, copy that value's stock
                                    // flag onto the product, then refresh the title, variant
                                    // details, prices and quantity input, in that order.
                                    if (!productOption.isCustomOption()) { // standard shopify variant
                                        currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(optionValue);
                                        ProductDetailsActivity.currentProduct.setIsStockAvailable(optionValue.isStockAvailable());
                                        if (ProductDetailsActivity.currentProduct.getOptions() != null) {
                                            if (ProductDetailsActivity.currentProduct.getOptions().size() > 0) {
                                                updateSelectedOptionsTitle();
                                            }
                                        } else {
                                            ProductDetailsActivity.currentProduct.setOptionString("");
                                            ProductDetailsActivity.currentProduct.setOptionTitle("");
                                        }
                                        updateVariantDetails();
                                        updatePrices();
                                        setupQuantityInput();
                                    } else { // custom variant
                                        // Created lazily, because custom attributes only exist
                                        // once a custom option is touched.
                                        if (currentProduct.customAttributes == null) {
                                            currentProduct.customAttributes = new JSONObject();
                                        }

                                        if (productOption.getType().equalsIgnoreCase("checkbox")) { // checkbox

                                            // Checkbox options toggle values in a multi-selection.
                                            // An empty optionValueName means nothing is left to
                                            // record, so the attribute key is removed.
                                            currentProduct.getOptions().get(optionIndex).addOrRemoveSelectedOptionValue(optionValue);
                                            try {
                                                if (!optionValueName.isEmpty()) {
                                                    currentProduct.customAttributes.put(productOption.getName(), optionValueName);
                                                } else {
                                                    currentProduct.customAttributes.remove(productOption.getName());
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            JSONArray hiddenArray = new JSONArray();

                                            // vjr_hidden_products is taken out and the entry for
                                            // the tapped value is dropped, only the first match.
                                            // Each value still selected is then passed on with the
                                            // trimmed array, so an unticked value loses its entry.
                                            if (currentProduct.customAttributes.has("vjr_hidden_products")) {
                                                hiddenArray = currentProduct.customAttributes.getJSONArray("vjr_hidden_products");
                                                if (productOption.getOptionValues().get(position).getHiddenProduct() != null) {
                                                    currentProduct.customAttributes.remove("vjr_hidden_products");
                                                }
                                            }

                                            if (productOption.getOptionValues().get(position).getHiddenProduct() != null) {
                                                for (int i = 0; i < hiddenArray.length(); i++) {
                                                    if (((JSONObject) (hiddenArray.get(i))).getString("option_value").equals(productOption.getOptionValues().get(position).getHiddenProduct().optionTitle)) {
                                                        hiddenArray.remove(i);
                                                        break;
                                                    }
                                                }

                                            }
                                            if (currentProduct.getOptions().get(optionIndex).getSelectedOptionValues().size() > 0) {
                                                for (OptionValue optionValue1 : currentProduct.getOptions().get(optionIndex).getSelectedOptionValues()) {
                                                    currentProduct.setCustomAttributesForHiddenProducts(optionValue1, productOption, true, hiddenArray);
                                                }
                                            }

                                        } else {
                                            // Non-checkbox custom options are single-choice. The
                                            // attribute maps option name to value name.
                                            currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(optionValue);

                                            currentProduct.customAttributes.put(productOption.getName(), optionValue.getName());
                                            currentProduct.setCustomAttributesForHiddenProducts(optionValue, productOption, false, null);

                                        }
                                        // Custom options refresh only the buy buttons. They do not
                                        // touch variant details or prices.
                                        updateStockAndPrice();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // A null option or value clears the selection at optionIndex and
                                // resets the title.
                                updatePrices();
                                ProductDetailsActivity.currentProduct.setOptionTitle("");
                                currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(null);
                            }
                            // Runs after every selection, including a cleared one, so the sticky
                            // buttons match the new state.
                            if (isStickyEnabled) {
                                updateStickyButtons();
                            }
                        }
                    });
                } else if (AppConfig.STORE_PLATFORM.equals("KartRocket") || AppConfig.STORE_PLATFORM.equals("Opencart")) {

                    // the "Dpo" option is taken out of the list and handed to the adapter separately
                    for (int i = 0; i < currentProduct.getOptions().size(); i++) {
                        if (currentProduct.getOptions().get(i).getName().equals("Dpo")) {
                            dpoOption = currentProduct.getOptions().get(i);
                            currentProduct.getOptions().remove(i);
                        }
                    }


                    // The adapter gets the Dpo option separately from the list it renders.
                    mAdapter.setDpoOption(dpoOption);

                    mAdapter.setOptionEventListener(new HorizontalOptionsAdapter.OptionEventListener() {
                        @Override
                        public void onTextEntered(ProductOption productOption,
                                                  OptionValue optionValue,
                                                  int optionIndex) {
                            if (productOption != null && optionValue != null) {
                                // Identity comparison. Choosing the value that is already selected
                                // clears it, so the same entry acts as a toggle.
                                if (currentProduct.getOptions().get(optionIndex).getSelectedOptionValue() == optionValue) {
                                    currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(null);
                                } else {
                                    currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(optionValue);
                                }

                                buildOptionString();
                                updatePrices();
                                setupQuantityInput();
                            } else {
                                updatePrices();
                                ProductDetailsActivity.currentProduct.setOptionTitle("");
                                currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(null);
                            }

                        }

                        @Override
                        public void onOptionPicked(ProductOption productOption, OptionValue optionValue,
                                                   int optionIndex) {

                            if (productOption != null && optionValue != null) {
                                try {
                                    currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(optionValue);
                                    // The available quantity follows the picked value only when
                                    // isImageZoomEnabled is set.
                                    if (isImageZoomEnabled) {
                                        ProductDetailsActivity.currentProduct.setAvailableQuantity(optionValue.getQuantity());
                                    }

                                    // The gallery is swapped only when image change is on and the
                                    // value has its own images. The first URL becomes the product
                                    // image.
                                    if (imageChangeEnabled && optionValue.getImagesArray().size() > 0) {
                                        List<String> imageUrls = optionValue.getImagesArray();

                                        loadProductImages(imageUrls);

                                        ProductDetailsActivity.currentProduct.setImageUrl(imageUrls.get(0));
                                    }

                                    buildOptionString();

                                    updatePrices();
                                    setupQuantityInput();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                updatePrices();
                                ProductDetailsActivity.currentProduct.setOptionTitle("");
                                currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(null);
                            }
                        }
                    });
                } else if (AppConfig.STORE_PLATFORM.equals("WooCommerce")) {
                    mAdapter.setOptionCallback(new HorizontalOptionsAdapter.OptionCallback() {
                    });
                }

                optionsList.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

                // Must follow setAdapter. The height is computed from the rows the adapter now
                // supplies.
                StoreUiHelper.setListViewHeightBasedOnChildren(optionsList);

            } else {
                optionsLayout.setVisibility(View.GONE);
                if (hasSizeChart) {
                    // The size-chart link shows only when the size-chart image string is longer
                    // than two characters.
                    if (ProductDetailsActivity.currentProduct.getSizechartImage().length() > 2) {
                        sizeChartText.setVisibility(View.VISIBLE);
                    } else {
                        sizeChartText.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

}
