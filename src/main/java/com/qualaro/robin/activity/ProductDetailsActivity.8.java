package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonParser;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.adapters.ProductItemAdapter;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.customWidget.productdescriptionlist.ProductDescriptionListWidget;
import com.qualaro.robin.kotlin.customWidget.stickyaddbutton.StickyAddButtonWidget;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.labels.ProductLabels;
import com.qualaro.robin.kotlin.session.DialogHelper;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.gridview.ProductAdapter;
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import app.core.data.credit.StoreCreditHelper;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import app.core.model.ProductVariant;

import java.util.HashMap;
import org.json.JSONObject;

/**
 * Product settings and the current product are held in static fields, so every method here reads
 * the same shared instances. They must be assigned before showProductDetails runs.
 */
public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {
    public static JSONObject productSettings;
    public static Product currentProduct;
    FontTextView dispatchView;
    DatabaseHelper dbHelper;
    FontTextView discountView;
    public FontTextView writeReviewButton;
    FontTextView productBrand;
    WebView webViewDescription;
    FontTextView emiTextView;
    ProductItemAdapter productItemAdapter;
    RecyclerView attributeRecyclerView;
    TextView titleTextView;
    CustomLinearLayoutManager customLayoutManager;
    FrameLayout imageViewContainer;
    FrameLayout buyLayout;
    FrameLayout contactPriceLayout;
    FontTextView outOfStockButton;
    FrameLayout addToCartLayout;
    FrameLayout adjHeightLayout;
    Activity activity;
    String buyButtonTitle;
    Context context;
    String cartButtonLabel;
    FontEditText pinCodeEditText;
    String addToCartLabel;
    RelativeLayout askQuestionLayout;
    FontEditText quantityNumber;
    FontTextView askQuestion;
    FontTextView quantityTextView;
    FontEditText emailIdEditText;
    public RelativeLayout bottomBarLayout;
    public CustomRatingBar ratingBar;
    FontEditText emailIdEditText2;
    public FontTextView ratingCount;
    FontEditText alertEmailEditText;
    ShimmerFrameLayout shimmerViewContainer;
    FontTextView titleInformation;
    String optionError;
    FontTextView discountView1;
    FontTextView offerView;
    FontTextView variantTitle;
    ImageView quantityMinus;
    FontTextView shareTitle;
    ImageView quantityPlus;
    LinearLayout informationLayout;
    ImageView cartIconView;
    LinearLayout progressBarLayout;
    ImageView imageOverlay;
    ImageButton shareButton;
    HashMap<Integer, PlayerView> customVideoMap;
    LottieAnimationView progressBar;
    LinearLayout informationTitleLayout;
    LinearLayout deliveryLayout;
    LinearLayout cartButtonLayout;
    LinearLayout actionLayout;
    RelativeLayout emiLayout2;
    FontTextView productTitle;
    FontTextView originalPrice;
    LinearLayout customParagraphLayout;
    FontTextView productPrice;
    FontTextView productTitle1;
    StickyAddButtonWidget stickyAddButton;
    FontTextView discountTitle;
    FontTextView estText;
    FontTextView cartButtonText;
    LinearLayout customHorizontalLayout;
    FontTextView addtocartLabel;
    LinearLayout emiLayout;
    FontTextView garmentTitle;
    LinearLayout optionsLayout;
    FontTextView descriptionTitle;
    LinearLayout shareTitleLayout;
    ProductDescriptionListWidget descriptionListView;
    LinearLayout stickyAddToCartLayout;
    FrameLayout zipCodeLayout;
    LinearLayout verticalProductLayout;
    FontTextView viewFullDescription;
    FontTextView sizeChart;
    ObservableScrollView customScrollView;
    FontTextView offerText;
    LinearLayout buyWarningLayout;
    ProductImageAdapter productImageAdapter;
    LinearLayout webLayout;
    String originScreen = "";
    boolean isBuyFrozen = true;
    boolean isWishlisted = false;
    boolean autoScrollEnabled = true;
    boolean hasLoaded = false;
    boolean isFirstLoad = true;
    boolean allowCustomerReview = false;
    Boolean isPreorder;
    Boolean isInStock;
    Float sellingPrice;
    float descriptionMaxHeight;
    int selectedIndex;
    ProductVariant selectedVariant;
    Handler handler;
    String productLink;
    String buttonLabel;
    String reviewCountText;
    boolean isStickyEnabled;

    /**
     * The fetch runs off the main thread, and the result is applied in onPostExecute on the UI
     * thread. A null response does nothing, so the screen stays in its loading state.
     */
    public class FetchProductTask extends AsyncTask<String, Integer, Void> {
        JSONObject productJson;

        @Override
        protected Void doInBackground(String... params) {
            ProductDetailsActivity host = ProductDetailsActivity.this;
            productJson = ApiClient.fetchProduct(host.productHandle, host.productId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            JSONObject json = productJson;
            if (json != null) {
                // Media is parsed before onProductLoaded so that the loaded callback can already
                // see mediaItems.
                ProductDetailsActivity.this.mediaItems = ProductParser.parseMedia(json);
                ProductDetailsActivity.this.onProductLoaded(productJson);
            }
        }
    }

    /**
     * Everything runs inside one try block. An exception in any step prints a stack trace and
     * skips every later step, so move steps with care.
     */
    void showProductDetails() {
        try {
            StoreUiHelper.setupToolbar(this, currentProduct.getName());
            // Analytics has its own try block so a logging failure cannot stop the screen from
            // being filled in.
            try {
                Analytics.logProductView(currentProduct, originScreen, this);

            } catch (Exception e) {
                e.printStackTrace();
            }

            customScrollView.setVisibility(View.VISIBLE);
            addToCartLayout.setVisibility(View.VISIBLE);
            sellingPrice = currentProduct.getSellingPrice();
            productTitle.setText(currentProduct.getName()); //Product name
            productTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            productBrand.setText(currentProduct.getVendor());
            productBrand.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            productBrand.setTextColor(Color.parseColor(AppConfig.VENDOR_TEXT_COLOR));
            discountTitle.setTextColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
            discountTitle.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            // OR-ing the flag adds the strike-through and keeps any paint flags already set.
            originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            originalPrice.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            productPrice.setTypeface(AppConfig.TYPEFACE_BOLD);
            emiTextView.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            ratingCount.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            offerText.setTypeface(AppConfig.TYPEFACE_BOLD);
            writeReviewButton.setTypeface(AppConfig.TYPEFACE_BOLD);
            dispatchView.setTypeface(AppConfig.TYPEFACE_BOLD);
            discountView.setTypeface(AppConfig.TYPEFACE_BOLD);

            productTitle1.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            productTitle1.setText(StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLabel(), getString(com.qualaro.robin.R.string.quantity_label)));
            sizeChart.setTypeface(AppConfig.TYPEFACE_BOLD);
            ProductLabels labels = ProductLabels.INSTANCE;
            sizeChart.setText(StringUtils.fetchTranslation(labels.sizeChartLabel(), getString(com.qualaro.robin.R.string.size_chart_label)));
            quantityNumber.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            estText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            estText.setText(StringUtils.fetchTranslation(labels.deliveryInLabel(), getString(com.qualaro.robin.R.string.delivery_in)));
            titleInformation.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            titleInformation.setText(StringUtils.fetchTranslation(labels.optionsLabel(), getString(com.qualaro.robin.R.string.options_label)));
            discountView1.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            discountView1.setText(StringUtils.fetchTranslation(labels.discountTitleLabel(), getString(com.qualaro.robin.R.string.discount_text_title)));
            offerView.setTypeface(AppConfig.TYPEFACE_BOLD);
            addtocartLabel.setTypeface(AppConfig.TYPEFACE_BOLD);
            quantityTextView.setTypeface(AppConfig.TYPEFACE_BOLD);
            askQuestion.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            descriptionTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            viewFullDescription.setTypeface(AppConfig.TYPEFACE_BOLD);
            viewFullDescription.setText(StringUtils.fetchTranslation(labels.viewFullDescriptionLabel(), getResources().getString(com.qualaro.robin.R.string.view_full_description)));
            garmentTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            variantTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            shareTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            cartButtonText.setTypeface(AppConfig.TYPEFACE_BOLD);

            try {
                // When "hide_product_sticker" is absent, or the overlay URL is empty, the
                // overlay's visibility is left as it was.
                if (productSettings.has("hide_product_sticker")) {
                    if (!productSettings.getBoolean("hide_product_sticker")) {
                        if (currentProduct.overlayImage.url.length() > 0) {

                            int percentage = currentProduct.overlayImage.scalePrecentage;
                            // The cast applies only to cellWidth, before the multiply, and integer
                            // division truncates. For example, cellWidth 360.7 with 25 percent
                            // gives 360 * 25 / 100 = 90.
                            int scaleSize = (int) ProductAdapter.cellWidth * percentage / 100;
                            imageOverlay.getLayoutParams().width = scaleSize;
                            if (currentProduct.overlayImage.square) {
                                imageOverlay.getLayoutParams().height = scaleSize;
                            } else {
                                // A non-square overlay takes its height from a fixed 400 base and
                                // ignores the cell width. For example, 25 percent gives 100.
                                imageOverlay.getLayoutParams().height = percentage * 400 / 100;
                            }
                            // Positions other than 1 to 3 keep whatever gravity the layout already
                            // has.
                            switch (currentProduct.overlayImage.position) {
                                case 1:
                                    ((FrameLayout.LayoutParams) imageOverlay.getLayoutParams()).gravity = Gravity.TOP | GravityCompat.START;
                                    break;
                                case 2:
                                    ((FrameLayout.LayoutParams) imageOverlay.getLayoutParams()).gravity = Gravity.TOP | Gravity.END;
                                    break;
                                case 3:
                                    ((FrameLayout.LayoutParams) imageOverlay.getLayoutParams()).gravity = Gravity.CENTER;
                                    break;
                            }
                            RequestOptions imageOptions = new RequestOptions()
                                    .override(scaleSize, scaleSize)
                                    .centerInside()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .priority(Priority.HIGH)
                                    .dontAnimate()
                                    .dontTransform();

                            Glide.with(context)
                                    .load(currentProduct.overlayImage.url)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .apply(imageOptions)
                                    .into(imageOverlay);
                            imageOverlay.setVisibility(View.VISIBLE);
                        }
                    } else {
                        imageOverlay.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
            if (CartHelper.isInWishlist(currentProduct.getProductID(), dbHelper)) {
                isWishlisted = true;
                // Handler() binds to the current thread's looper. This is the UI thread here, so
                // stopLoading runs there after one second.
                new Handler().postDelayed(() -> stopLoading(), 1000L);
            }
            // The Lottie view doubles as the wishlist toggle.
            progressBar.setOnClickListener(v -> toggleWishlist(v));
            setupStickyAddButton();
            applyDiscountTextStyle(discountTitle);
            updatePrices();
            setupQuantityControls();
            updateStockAndPrice();
            setupReviews();
            setupImageGallery();
            setupDescription();
            showCustomProductData();
            setupAttributes();
            checkJudgeMeReviews();
            setupQuantityInput();
            setupProductAttributes();
            setupBoldSubscription();
            showDispatchTime();
            initOutOfStockViews();
            updateVariantMessage();
            setupBottomContent();
            setContentVisible(true);
            hideRatingLayout();
            // With no network, the dialog gets this activity as its RetryCallback and the
            // "StoreCreditAndCrossSell" tag. Store credit is loaded when none is stored and
            // refreshed otherwise.
            if (FeatureFlags.isPriceTestingEnabled) {
                if (StoreUiHelper.isNetworkAvailable(context)) {
                    if (StoreCreditHelper.getStoredCredit(this).isEmpty()) {
                        StoreCreditHelper.loadStoreCredit(context);
                    } else {
                        StoreCreditHelper.refreshStoreCredit(context);
                    }
                } else {
                    StoreUiHelper.showNoInternetDialog(this, this, "StoreCreditAndCrossSell");
                }
            }
            if (FeatureFlags.isShopifyEmiEnabled) loadEmiOptions();
            else emiLayout2.setVisibility(View.GONE);
            // Related products need both the flag and a non-empty list.
            if (FeatureFlags.relatedProductsEnabled && FeatureFlags.relatedProducts.size() > 0)
                showRelatedProducts();
            // getBoolean throws when "recentlyViewed" is missing. The key is therefore required,
            // or the outer catch skips every step below.
            if (productSettings.getBoolean("recentlyViewed")) showRecentlyViewed();
            if (productSettings.has("share_enabled")) {
                if (!productSettings.getBoolean("share_enabled")) {
                    shareButton.setVisibility(View.GONE);
                    shareTitleLayout.setVisibility(View.GONE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    shareTitleLayout.setVisibility(View.VISIBLE);
                }
            }
            // A missing "show_vendor" hides the brand. When the key is present and false, the
            // brand's visibility is left unchanged.
            if (productSettings.has("show_vendor")) {
                if (productSettings.getBoolean("show_vendor")) {
                    productBrand.setVisibility(View.VISIBLE);
                }
            } else {
                productBrand.setVisibility(View.GONE);
            }
            if (productSettings.has("judgeme_validation_enabled")) {
                // This writes a global flag, so other screens see the new value too.
                FeatureFlags.judgemeValidationEnabled = productSettings.getBoolean("judgeme_validation_enabled");
            }
            // Without "freeze_buy_button", isBuyFrozen keeps its default of true, but buyLayout is
            // not touched and the tag check is not run here.
            if (productSettings.has("freeze_buy_button")) {
                isBuyFrozen = productSettings.getBoolean("freeze_buy_button");
                if (isBuyFrozen) {
                    loadCartIconView();
                    buyLayout.setVisibility(View.VISIBLE);

                } else {
                    adjHeightLayout.setVisibility(View.VISIBLE);
                    buyLayout.setVisibility(View.GONE);
                }
                // The tag check runs after the buy layout is shown so a tagged product still ends
                // up hidden.
                hideBuyButtonIfTagged();
            }
            // isPreorder is a Boolean and unboxing a null throws. It must be set before this
            // point, or the rest of the setup is skipped.
            if (isPreorder) {
                setupOptionsView();
            }
            // A frozen preorder product shows the buy layout again. The tag check is repeated
            // because this line can undo it.
            if (isBuyFrozen && isPreorder) {
                buyLayout.setVisibility(View.VISIBLE);
                hideBuyButtonIfTagged();
            }

            progressBarLayout.setVisibility(View.GONE);
            customScrollView.setVisibility(View.VISIBLE);
            // post runs after the next layout pass, so measured sizes are available. isBuyFrozen
            // is read when the runnable runs, not when it is posted.
            customScrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs once the scroll view has been laid out
                    ProductDetailsActivity host = ProductDetailsActivity.this;
                    if (host.isBuyFrozen) {
                        host.addLayoutListener();
                    }
                }
            });

            try {
                // Failures while hiding the loader are ignored so the buy-button state and review
                // form still get set up.
                hideLoading();
            } catch (Exception e) {
            }
            updateBuyButtonState();
            openReviewForm();
            if (isContactForPrice()) {
                contactPriceLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateStickyButton() {
        try {
            // The sticky button is only updated when it is enabled and a product is present.
            if (isStickyEnabled && currentProduct != null) {
                stickyAddButton.setProduct(currentProduct);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean isContactForPrice() {
        // Returns false when there is no product or when contact-for-price is disabled.
        if (currentProduct != null && FeatureFlags.contactForPriceEnabled) {
            return DialogHelper.BackNavigator.hasContactForPriceTag(currentProduct.tags);
        }
        return false;
    }


    /**
     * Returns true when a cart line for the same product, matched by ID ignoring case, has
     * attributes equal to data. That result picks addToCartLabel, and otherwise buyButtonTitle is
     * used. Either label then passes through resolveSubscriptionLabel.
     */
    public boolean matchVariantAttributes(JSONObject data) {
        boolean hasSameAttribute = false;
        try {
            for (Product product : CartHelper.getCartProducts(dbHelper, "")) {
                if (product.getProductID().equalsIgnoreCase(currentProduct.getProductID())) {
                    JsonParser jsonParser = new JsonParser();
                    // Both sides are parsed with Gson, so whitespace and key order do not affect
                    // the comparison. A null on both sides becomes the text "null" and counts as a
                    // match.
                    if (jsonParser.parse(String.valueOf(product.customAttributes)).equals(jsonParser.parse(String.valueOf(data)))) {
                        hasSameAttribute = true;
                        break;
                    }
                }
            }
            if (hasSameAttribute) {
                cartButtonLabel = addToCartLabel;
            } else {
                cartButtonLabel = buyButtonTitle;
            }

            String label = resolveSubscriptionLabel(cartButtonLabel);
            cartButtonLabel = label;
            buttonLabel = label;
            cartButtonText.setText(label);
            addtocartLabel.setText(buttonLabel);
            return hasSameAttribute;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasSameAttribute;
    }

    void loadFullDescription(WebView wv, String text) {
        try {
            FrameLayout viewFullDescLayout = (FrameLayout) findViewById(com.qualaro.robin.R.id.view_full_description_layout);

            // When the rendered content is taller than the limit, the view is clamped. The "view
            // full description" link appears only if the "description" setting is true.
            if (wv.getContentHeight() > StoreUiHelper.dpToPx(descriptionMaxHeight)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) descriptionMaxHeight);
                webViewDescription.setLayoutParams(params);
                if (productSettings.getBoolean("description"))
                    viewFullDescLayout.setVisibility(View.VISIBLE);
            } else {
                viewFullDescLayout.setVisibility(View.GONE);
            }
            // The product URL is the base URL so that relative links and resources in the HTML
            // resolve against the product page.
            webViewDescription.loadDataWithBaseURL(
                    StringUtils.getBaseUrl(currentProduct.handle),
                    text, "text/html; charset=utf-8", "UTF-8", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchProductReviews() {
        // On failure only the review button visibility is updated.
        ApiClient.fetchProductReviews(currentProduct.getProductID(), new ApiCallback<Product>() {
            @Override
            public void onError(String errorMessage) {
                ProductDetailsActivity.this.updateReviewButtonVisibility();
            }

            @Override
            public void onSuccess(Product result) {
                try {
                    // An empty or null review list keeps the reviews already held. Counts and the
                    // average rating are always replaced.
                    if (result.getReviews() != null && result.getReviews().size() > 0) {
                        currentProduct.setReviews(result.getReviews());
                    }
                    currentProduct.setRatingCount(result.getRatingCount());
                    // The old count is captured before it is overwritten so it can be swapped
                    // inside the display text.
                    String previousCount = currentProduct.getReviewCount().toString();
                    currentProduct.setReviewCount(result.getReviewCount());
                    currentProduct.setAverageRating(result.getAverageRating());
                    if (currentProduct.getAverageRating() > 0f) {
                        ratingBar.setScore(currentProduct.getAverageRating());
                        ratingBar.setVisibility(View.VISIBLE);
                        bottomBarLayout.setVisibility(View.VISIBLE);
                        // Every occurrence of the old count in the text is replaced. For example,
                        // "5 reviews" with old count 5 and new count 6 becomes "6 reviews".
                        // reviewCountText must be non-null here.
                        reviewCountText = reviewCountText.replace(previousCount, currentProduct.getReviewCount().toString());
                        ratingCount.setText(" (" + reviewCountText + ") ");
                        hideReviewButton();

                    } else {
                        writeReviewButton.setVisibility(View.VISIBLE);
                        hideReviewButton();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void updateReviewsVisibility() {
        try {
            // The web layout stays hidden until hasLoaded is set.
            if (!hasLoaded) {
                webLayout.setVisibility(View.GONE);
            } else {
                webLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInAppButtonClick(HashMap<String, String> parameters) {
        NavigationUtils.openFromMap(this, this, parameters);
    }

    void showInvalidPincodeDialog() {
        new MessageDialog().show(this, getResources().getString(com.qualaro.robin.R.string.popup_title_invalid_pincode), getResources().getString(com.qualaro.robin.R.string.enter_validpincode_text));
    }

    public void setPriceVisibility(LinearLayout layout, Boolean isPriceVisible) {
        try {
            // The price layout shows only when the product is in stock and the price is visible. A
            // null Boolean throws, is caught, and leaves the layout unchanged.
            if (isInStock) {
                if (isPriceVisible)
                    layout.setVisibility(View.VISIBLE);
                else
                    layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void hideBuyButtonIfTagged() {
        try {
            // An empty HIDE_BUY_BUTTON_TAG turns this rule off.
            if (!AppConfig.HIDE_BUY_BUTTON_TAG.isEmpty() && currentProduct.tags.contains(AppConfig.HIDE_BUY_BUTTON_TAG)) {
                addToCartLayout.setVisibility(View.GONE);
                buyLayout.setVisibility(View.GONE);
                buyWarningLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 reloads the reviews whatever the result code is.
        if (requestCode == 101) {
            fetchProductReviews();
        }
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification ("Notification", ignoring case), back goes to HomeActivity
        // with CLEAR_TOP and finishes this screen. Players are not paused on this path.
        if (originScreen.equalsIgnoreCase("Notification")) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            try {
                // Players are paused before leaving. A failure here still lets back navigation go
                // ahead.
                pauseAllPlayers();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onBackPressed();
        }

    }

}
