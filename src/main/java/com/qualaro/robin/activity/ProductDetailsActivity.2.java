package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.labels.ProductLabels;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager;
import com.qualaro.widget.other.AutoListView;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.SlowViewPager;
import com.qualaro.widget.other.MessageDialog;

import controller.SubscriptionController;
import app.data.model.Product;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.ProductDiscount;
import data.store.model.ProductOption;
import model.OptionValue;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Product details screen. Every method reads and changes the static currentProduct directly, so it
 * must be set before any of these run. Changes to it are shared with every other reader of the
 * field.
 */
public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {

    public static Product currentProduct;
    public static boolean isFromCart;

    Context appContext;
    Activity activity;

    ImageView cartIcon2;
    ImageView overlayImageView;

    boolean hideWishlist;
    AppCompatImageView wishlistIcon;

    SlowViewPager imagePager;

    FrameLayout adjHeightLayout;
    ProductImageAdapter imageAdapter;

    RecyclerView thumbnailList;
    com.qualaro.widget.indicator.ImageIndicatorAdapter imageIndicatorAdapter;

    boolean isQuantityEnabled = false;

    HashMap<Integer, PlayerView> playerViews;
    LinearLayout buyOptionsContainer, optionsLayout;

    FrameLayout addToCartLayout;
    FontTextView productNameText;

    FontTextView descriptionText, descriptionText2;
    LinearLayout descriptionLayout2;
    CardView quantityCard, addCard;
    FontTextView quantityText;
    FontTextView addCartText;

    FontEditText emailInput;
    FontEditText authorInput;
    LinearLayout attributesLayout;
    TextView headerText;
    LinearLayout detailsLayout;

    // Pincode layouts
    LinearLayout newPincodeLayout;
    LinearLayout actionsLayout;

    FrameLayout bannerContainer;

    CustomLinearLayoutManager attributesLayoutManager;
    AutoListView attributesList;

    FontButton addToCartButton;

    ImageView attributesToggle;

    FontEditText discountInput,pincodeInput;

    String displayPrice;
    String buyButtonTitle, addToCartLabel;
    JSONObject additionalConfig;
    JSONObject labelsJson;
    LinearLayout cartLayout;

    FrameLayout addToCartLayout2;
    FontTextView buyNowText, addToCartText;

    LottieAnimationView loadingAnimation;

    Boolean cartFlag;
    Boolean hasVideo;
    boolean allowEmptyDescription = true;
    boolean hasSizeChart = false;

    int selectedIndex;

    SubscriptionController boldSubscriptionController;

    String productHandle = "";
    boolean accessDenied = false;

    FontTextView shippingText;

    /**
     * A value of -1 means no height is set. setupImageGallery only applies values above 0 to the
     * image pager.
     */
    public static float imageHeight = -1.0F;
    String customerId;
    DatabaseHelper cartHelper;
    Boolean hideDescriptionTitle;
    String customCss = "";
    FontTextView dispatchTimeText;

    /**
     * An empty dispatch time hides the row. Otherwise the text is rendered as HTML in the accent
     * colour.
     */
    private void showDispatchTime(){
        String dispatchTime = currentProduct.getDispatchTime();

        if(dispatchTime.length() > 0){
            dispatchTimeText.setVisibility(View.VISIBLE);
            dispatchTimeText.setTextColor(Color.parseColor(AppConfig.ACCENT_COLOR));
            dispatchTimeText.setText(Html.fromHtml(dispatchTime));
        }
        else {
            dispatchTimeText.setVisibility(View.GONE);
        }
    }



    private void onBuyClick(View v) {
        addToCartOrCheckout();
    }

    /**
     * This runs again after a pincode is entered, so every call re-reads the views and replaces
     * all three listeners.
     */
    private void setupPincodeLayout() {
        RelativeLayout pincodeLayout = findViewById(R.id.pincode_input_layout);
        newPincodeLayout = findViewById(R.id.new_pincode_layout);
        actionsLayout = findViewById(R.id.existing_pincode_layout);

        pincodeInput = findViewById(R.id.pincode_edittext);
        headerText = findViewById(R.id.pincode_textview);

        TextView clearText = findViewById(R.id.change_pincode_textview);
        Button button = findViewById(R.id.check_button);

        // customerId holds the pincode here. Empty means no pincode is saved, so the input row is
        // shown and no lookup starts.
        if (customerId.length() == 0) {
            newPincodeLayout.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.GONE);
        } else {
            headerText.setText(customerId);
            // The lookup runs in the background and only updates the screen when it finishes.
            new LoadProductDetailsTask().execute();

            newPincodeLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.VISIBLE);
        }

        pincodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Hide keyboard
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // Show the entered pincode, store it and reload the layout
                    newPincodeLayout.setVisibility(View.GONE);
                    actionsLayout.setVisibility(View.VISIBLE);
                    headerText.setText(pincodeInput.getText().toString());
                    // An empty entry is still saved. The call below then switches back to the
                    // input row.
                    customerId = pincodeInput.getText().toString();
                    StoreUiHelper.savePincode(ProductDetailsActivity.this, customerId);
                    // Now that customerId is set, this call shows the saved row and starts the
                    // lookup.
                    setupPincodeLayout();
                    // Return true to indicate the action was handled
                    return true;
                }
                // Let other actions pass through to their default behavior
                return false;
            }
        });
        button.setOnClickListener(v -> {
            applyNoteText(v);
                }
        );

        clearText.setOnClickListener(v ->{
            clearSelectedOption(v);
        });
    }


    /**
     * Resets the local quantity to 0 and shows only the add button. The first tap adds one unit,
     * then swaps in the quantity stepper.
     */
    private void setupQuantityControls() {

        try {
            if (isQuantityEnabled) {
                buyOptionsContainer.setVisibility(View.VISIBLE);
                currentProduct.quantity = 0;
                FrameLayout minusContainer = findViewById(R.id.minus_container);
                FrameLayout plusContainer = findViewById(R.id.plus_container);
                if (isContactForPrice()) {
                    addToCartText.setText(StringUtils.fetchTranslation(AlertKeys.INSTANCE.contactForPriceKey(), appContext.getString(R.string.contact_for_price)));

                } else {
                    addToCartText.setText(
                            StringUtils.fetchTranslation(ProductLabels.INSTANCE.getPlusMinusAddToCart(),
                                   getResources().getString(R.string.str_plus_minus_add_to_cart))
                    );
                }

                quantityCard.setCardBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                addCard.setCardBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));

                addCard.setVisibility(View.VISIBLE);
                quantityCard.setVisibility(View.GONE);

                hideBuyButtonIfTagged();

                addCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (isContactForPrice()) {

                                showDynamicForm();

                            } else {
                                // The limit is checked before incrementing. The cart is only
                                // touched when incrementQuantity reports success.
                                if (canAddMoreQuantity(currentProduct)) {
                                    if (currentProduct.incrementQuantity()) {
                                        if (CartHelper.addToCart(currentProduct, MyApplicationKt.Companion.getInstance().getRobinSettings(), appContext)) {
                                            trackProductView(cartFlag);
                                            showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductAddedKey(), appContext.getString(R.string.toast_cart_product_added)));
                                        }
                                        // The add event is logged even when addToCart returns
                                        // false. Only the toast depends on that result.
                                        CartEventLogger.logAddToCart(currentProduct);
                                        // The count is re-read from the cart database so the
                                        // stepper shows the stored total rather than the local
                                        // counter.
                                        currentProduct.quantity = CartHelper.getCartQuantity(currentProduct, cartHelper);
                                        quantityText.setText(currentProduct.quantity.toString());
                                        addCard.setVisibility(View.GONE);
                                        quantityCard.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), appContext.getString(R.string.toast_product_quantity_limit_reached)));
                                }

                                // The badge refreshes even when the limit toast was shown.
                                StoreUiHelper.updateCartBadge(appContext, activity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                });

                plusContainer.setOnClickListener(view -> {
                     incrementQuantity(view);
                });

                minusContainer.setOnClickListener(v -> {
                  decrementQuantity(v);
                });

            } else {
                buyOptionsContainer.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches pincode details for productId and customerId off the UI thread. Parsing and applying
     * happen in onPostExecute on the UI thread. A null response leaves the screen unchanged.
     */
    public class LoadProductDetailsTask extends AsyncTask<String, Integer, Void> {

        JSONObject productJson;


        @Override
        protected Void doInBackground(String... urls) {
            productJson = ApiClient.getPincodeDetails(productId, customerId);
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {

            if (productJson != null) {
                mediaItems=ProductParser2.parse(productJson);
                applyPincodeDetails(productJson);
            }
        }
    }

    /**
     * Only applies on the KartRocket platform. Every tier whose threshold is at most the quantity
     * overwrites the amount, so the last matching tier in list order wins. For example, with tiers
     * (2 → 90), (5 → 80) and quantity 6 the price is 80. Listed as (5 → 80), (2 → 90), the price
     * is 90.
     */
    private void applyDiscountPrice() {
        if (!AppConfig.STORE_PLATFORM.equals("KartRocket")) {
            return;
        }

        boolean isAllowed = false;
        Float amount = currentProduct.getSellingPrice();
        if (currentProduct.getDiscountArrayList() != null && currentProduct.getDiscountArrayList().size() != 0) {
            for (ProductDiscount discountBean : currentProduct.getDiscountArrayList()) {
                if (currentProduct.getQuantity().intValue() >= discountBean.getDiscountQuantity().intValue()) {

                    amount = discountBean.getDiscountPrice();
                    isAllowed = true;
                }
            }
            if (!isAllowed) {
                amount = currentProduct.getSellingPrice();
            }
        } else {
            amount = currentProduct.getSellingPrice();
        }
        currentProduct.setSellingPrice(amount);
    }

    /**
     * Puts the hidden product behind an option value into the cart. A variant id of "0" from the
     * option string is skipped.
     */
    private void addCustomizerOption(OptionValue optionValue){
        try {
            Product hiddenProduct = optionValue.getHiddenProduct();

            if (hiddenProduct != null) {
                String variantId = StoreUiHelper.extractVariantFromUrl(hiddenProduct.optionString);

                if (variantId.equals("0")) {
                    return;
                }

                if (CartHelper.isInCart(hiddenProduct, cartHelper)) {
                    // With the customizer enabled, the option's own quantity is added to what is
                    // already in the cart. Otherwise the cart count only grows by 1.
                    if (FeatureFlags.productCustomizerEnabled) {
                        hiddenProduct.quantity = CartHelper.getCartQuantity(hiddenProduct, cartHelper) + hiddenProduct.getQuantity();
                    } else {
                        hiddenProduct.quantity = CartHelper.getCartQuantity(hiddenProduct, cartHelper) + 1;
                    }
                    CartHelper.updateCartItem(hiddenProduct);
                } else {
                    CartHelper.addToCart(hiddenProduct, cartHelper, appContext);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void toggleOptionsVisibility(View view) {
        if (attributesList.isShown()) {
            attributesToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_black));
            attributesList.setVisibility(View.GONE);
        } else {
            attributesToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_remove_black));
            attributesList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks for the selected custom options with dynamic pricing and adds their
     * hidden products to the cart.
     */
    private void addCustomOptionsToCart() {
        // With the customizer enabled, nothing is added inside the loop. Quantities from all
        // selected dynamic-pricing custom options are summed, and each is multiplied by the
        // product quantity. Only the last variant id seen is kept. One combined option value is
        // added after the loop, even when nothing was selected, with a quantity of 0. Example:
        // selected quantities "2" and "1" with product quantity 3 give 2*3 + 1*3 = 9.
        try {
            if (FeatureFlags.customProductOptionsEnabled) {
                String optionVariantId = "";
                int optionQuantity = 0;
                for (ProductOption productOption : currentProduct.options) {
                    if (productOption.isCustomOption() && productOption.isDynamicPricing()) { // check if it is a custom option
                        // A single selected value takes precedence. The multi-selection list is
                        // only read when it is null.
                        if (productOption.getSelectedOptionValue() != null) {
                            // accumulate option quantity
                            if (FeatureFlags.productCustomizerEnabled) {
                                // parseInt throws on a non-numeric quantity. The outer catch then
                                // abandons the remaining options and the combined add.
                                optionQuantity = optionQuantity + (Integer.parseInt(productOption.getSelectedOptionValue().getQuantity()) * currentProduct.quantity);
                                optionVariantId = productOption.getSelectedOptionValue().getVariant_id();
                            } else {
                                addCustomizerOption(productOption.getSelectedOptionValue());
                            }

                        } else { // otherwise, process multiple selection
                            if (productOption.getSelectedOptionValues() != null) {
                                for (OptionValue optionValue : productOption.getSelectedOptionValues()) {
                                    if (FeatureFlags.productCustomizerEnabled) {
                                        optionQuantity = optionQuantity + (Integer.parseInt(optionValue.getQuantity()) * currentProduct.quantity);
                                        optionVariantId = optionValue.getVariant_id();
                                    } else {
                                        addCustomizerOption(optionValue);
                                    }
                                }
                            }
                        }
                    }
                }

                try {
                    if (FeatureFlags.productCustomizerEnabled) {
                        addCustomizerOption(com.qualaro.robin.kotlin.customizer.option.CustomizerOptionFactory.Companion.createOptionValue(optionQuantity, optionVariantId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setupImageGallery() {
        try {

            List<Product.Media> productImages = new ArrayList<>();
            // A null or empty image list is replaced by one entry built from the main image URL,
            // and that list is stored back on the product.
            if (currentProduct.getExtraImages() == null) {
                productImages.add(new Product.Media(currentProduct.getImageUrl()));
                currentProduct.setExtraImages(productImages);
            } else if (currentProduct.getExtraImages().size() == 0) {
                productImages.add(new Product.Media(currentProduct.getImageUrl()));
                currentProduct.setExtraImages(productImages);
            } else if (currentProduct.getExtraImages().size() > 1) {
                productImages = currentProduct.extraImages;
                CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this, CustomLinearLayoutManager.HORIZONTAL, false);
                layoutManager.setAutoMeasureEnabled(true);
                thumbnailList.setLayoutManager(layoutManager);

                imageIndicatorAdapter = new com.qualaro.widget.indicator.ImageIndicatorAdapter(this);
                imageIndicatorAdapter.setSelectedIndex(0);
                imageIndicatorAdapter.setItemCount(currentProduct.getExtraImages().size());

                thumbnailList.setAdapter(imageIndicatorAdapter);
            }

            if (productImages.size() > 1) {
                thumbnailList.setVisibility(View.VISIBLE);
            } else {
                thumbnailList.setVisibility(View.GONE);
            }

            try {
                // hasVideo becomes true if any entry has a video source and false otherwise. It is
                // left unchanged for an empty list.
                for (int i = 0; i < productImages.size(); i++) {
                    if (productImages.get(i).video_src != null) {
                        hasVideo = true;
                        break;
                    } else {
                        hasVideo = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            imageAdapter = new ProductImageAdapter(this, currentProduct, productImages, labelsJson);
            imagePager.setAdapter(imageAdapter);
            imageAdapter.setPlayerViewsListener(new ProductImageAdapter.PlayerViewsListener() {
                @Override
                public void onPlayerViews(HashMap<Integer, PlayerView> newViews) {
                    // Player views are merged into the map rather than replacing it, so
                    // playerViews must already be created.
                    playerViews.putAll(newViews);
                }
            });

            try {
                if (imageHeight > 0) {
                    ViewGroup.LayoutParams params = imagePager.getLayoutParams();
                    params.height = (int) imageHeight;
                    imagePager.setLayoutParams(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order: an active subscription selection stops everything,
     * contact-for-price opens the form, and an already-added label opens the cart. Only after
     * these does the platform-specific add run. Platforms not listed here do nothing.
     */
    private void addToCartOrCheckout() {
        try {
            if (isSubscriptionSelected()) {
                return;
            }

            if (isContactForPrice()) {

                showDynamicForm();

                return;
            }

            // Product already added: open the cart
            if (addCartText.getText().toString().equals(addToCartLabel)) {
                startActivity(new Intent(this, CartActivity.class));
                return;
            }

            if (AppConfig.STORE_PLATFORM.equals("Shopify") || AppConfig.STORE_PLATFORM.equals("StoreHippo")) {

                if (validateVariantOptions()) {
                    if (currentProduct.getQuantity() != null) {
                        // A quantity below 1 is raised to 1 before adding. Only a null quantity
                        // shows the error dialog.
                        if (currentProduct.getQuantity() < 1) {
                            currentProduct.setQuantity(1);
                        }
                        addToCart();
                    } else {
                        new MessageDialog().show(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.invalid_quantity_message));
                    }
                }
            } else if (AppConfig.STORE_PLATFORM.equals("KartRocket") || AppConfig.STORE_PLATFORM.equals("Opencart")) {
                if (validateOptions()) {
                    if (currentProduct.getQuantity() != null) {
                        if (currentProduct.getQuantity() < 1) {
                            currentProduct.setQuantity(1);
                        }
                        addToCart();
                    } else {
                        new MessageDialog().show(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.invalid_quantity_message));
                    }
                }

            } else if (AppConfig.STORE_PLATFORM.equals("WooCommerce")) {
                if (currentProduct.getOptions() != null && currentProduct.getOptions().size() != 0) {

                    if (currentProduct.isAllWooCcommerceOptionsSelected() && currentProduct.getOptions().size() > 0) {
                        if (CartHelper.isInCart(currentProduct, cartHelper)) {
                            showAlreadyInCartDialog();
                        } else {
                            addToCart();
                        }
                    } else {
                        new MessageDialog().show(this, getResources().getString(R.string.popup_title_error), getResources().getString(R.string.invalid_option_message));
                    }
                } else {
                    // A product without options has its option fields cleared, so no old option
                    // data reaches the cart check or the added item.
                    currentProduct.setOptionValueWooCommerce("");
                    currentProduct.setOptionName("");
                    currentProduct.setOptionString("");
                    if (CartHelper.isInCart(currentProduct, cartHelper)) {
                        showAlreadyInCartDialog();
                    } else {
                        addToCart();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void openHtmlPage(String html, View view) {
        Intent i = new Intent(this, HTMLActivity.class);
        // Colons are removed and the title is upper-cased. For example, "Details:" becomes
        // "DETAILS".
        i.putExtra("title", StringUtils.fetchTranslation(ProductLabels.INSTANCE.getHtmlPageTitle()).replace(":", "").toUpperCase());
        i.putExtra("html", html);
        startActivity(i);
    }

    /**
     * Replaces the gallery with the given URLs, for example after a variant change.
     */
    private void loadProductImages(List<String> imageUrls) {
        try {
            List<Product.Media> productImages = new ArrayList<>();
            if (AppConfig.STORE_PLATFORM.equals("KartRocket")) {
                for (int j = 0; j < imageUrls.size(); j++) {
                    String imgUrl = imageUrls.get(j).toString();
                    // Matching URLs are rewritten through the image fetch endpoint with a 512
                    // width. The URL-decoded part from the host onward is appended. If decoding
                    // fails, the original URL is kept.
                    Integer imgKRIndex = imgUrl.indexOf("kartrocket-mtp.s3.amazonaws.com");
                    if (imgKRIndex > -1) {
                        try {
                            productImages.add(new Product.Media("http://img.kartrocket.co/image/fetch/w_512/http://" + URLDecoder.decode(imgUrl.substring(imgKRIndex), "UTF-8")));
                        } catch (UnsupportedEncodingException e) {
                            productImages.add(new Product.Media(imgUrl));
                        }
                    } else {
                        productImages.add(new Product.Media(imgUrl));
                    }
                }
            } else {
                for (final String url : imageUrls) {
                    productImages.add(new Product.Media(url));
                }
            }

            thumbnailList.setVisibility(View.VISIBLE);
            // A single image that is already in the gallery just moves the pager to its position
            // and keeps the current adapter. With viaEnabled, thumbnails are hidden and the
            // gallery is rebuilt with that one image.
            if (productImages.size() == 1) {
                int position = currentProduct.findImagePosition(productImages.get(0).url);
                if (FeatureFlags.viaEnabled) {
                    thumbnailList.setVisibility(View.GONE);
                } else if (position != -1) {
                    imageIndicatorAdapter.setSelectedIndex(position);
                    imagePager.setCurrentItem(position, false);
                    thumbnailList.setVisibility(View.VISIBLE);
                    return;
                }
            }
            imageIndicatorAdapter.setItemCount(productImages.size());
            imageIndicatorAdapter.setSelectedIndex(0);
            thumbnailList.setAdapter(imageIndicatorAdapter);

            imageAdapter = new ProductImageAdapter(this, currentProduct, productImages, labelsJson);
            imagePager.setAdapter(imageAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openReviewWebView() {

        try {
            String queryParams = "appid="
                    + AppConfig.APP_ID +
                    "&productid=" +
                    currentProduct.getProductID();
            String urlToOpen = AppConfig.BASE_API_URL + "/v1/review/post/webview?" + queryParams;

            String header = "";

            if (FeatureFlags.looxEnabled) {
                // With this flag set, the header is two spaces instead of empty, and looxClosePage
                // is raised before opening.
                header = "  ";
                FeatureFlags.looxClosePage = true;
            }

            NavigationUtils.openBrowser(URI.create(urlToOpen), header, this, "Product Details");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
