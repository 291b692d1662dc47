package com.qualaro.robin.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.kotlin.analytics.clevertap.CleverTapHelper;
import com.qualaro.robin.kotlin.customWidget.stickyaddbutton.StickyAddButtonWidget;
import com.qualaro.robin.kotlin.labels.AppStrings;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.network.ShareTextBuilder;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import services.BoldSubscriptionController;
import services.EventTracker;
import services.WishlistApi;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.data.model.Product;
import data.store.model.ProductOption;
import app.core.model.UserSession;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are shared by every instance of this activity, so a newer instance replacing
 * currentProduct changes it for all of them.
 */
public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {
    public static float imageHeight = -1.0F;
    public static boolean isRunning;
    public static JSONObject productSettings;
    public static Product currentProduct;
    DatabaseHelper cartHelper;
    FontTextView titleText;
    ListView optionsList;
    public FontTextView writeReviewButton;
    WebView descriptionWebView;
    FontTextView ratingText;
    Dialog reviewDialog;
    FrameLayout backInStockLayout;
    FrameLayout contentLayout;
    BoldSubscriptionController boldSubscriptionController;
    FrameLayout addToCartLayout;
    String productId;
    Context appContext;
    FontEditText discountInput;
    FontEditText quantityInput;
    FontEditText reviewMessageInput;
    FontEditText reviewTitleInput;
    FontEditText authorInput;
    FontEditText emailInput;
    FontEditText alertEmailInput;
    ShimmerFrameLayout loadingShimmer;
    FontTextView subtitleText;
    ImageView overlayImageView;
    ImageView cartIcon;
    LinearLayout actionsLayout;
    ImageView cartIcon2;
    ImageView minusIcon;
    LinearLayout descriptionLayout;
    ImageButton backButton;
    HashMap<Integer, PlayerView> playerViews;
    LottieAnimationView wishlistIcon;
    LinearLayout detailsLayout;
    LinearLayout bulkDiscountsLayout;
    CardView quantityCard;
    CardView addCard;
    LinearLayout buyOptionsContainer;
    FontTextView addToCartText;
    LinearLayout descriptionLayout2;
    FontTextView priceText;
    StickyAddButtonWidget stickyAddButton;
    FontTextView comparePriceText;
    LinearLayout ratingLayout;
    LinearLayout horizontalTopLayout;
    LinearLayout addToCartButton2;
    LinearLayout buttonLayout2;
    LinearLayout cartLayout;
    LinearLayout infoContainer;
    LinearLayout attributesLayout;
    ObservableScrollView scrollView;
    LinearLayout optionsLayout;
    ProductImageAdapter imageAdapter;
    LinearLayout deliveryInfoList;
    boolean isWishlisted = false;
    boolean isAutoSelect = true;
    boolean isImageZoomEnabled = true;
    boolean accessDenied = false;
    Boolean isLoaded;
    Boolean isInStock;
    Boolean isAvailable;
    Float sellingPrice;
    int selectedIndex;
    Handler handler;
    int buttonColor;
    String currency;
    private Boolean hasReviewed;
    boolean showWriteReviewButton;
    String displayPrice;
    String reviewCountPlaceholder;
    boolean isStickyEnabled;
    private Boolean isBackInStock;

    /**
     * Fetches the product JSON for the current productId and variantId in the background, then
     * hands it to the activity on the main thread.
     */
    public class FetchProductTask extends AsyncTask<String, Integer, Void> {
        JSONObject productJson;

        @Override
        protected Void doInBackground(String... params) {
            ProductDetailsActivity activity = ProductDetailsActivity.this;
            // This runs off the main thread and only stores the response. All view work waits for
            // onPostExecute.
            productJson = ApiClient.fetchProductJson(activity.productId, activity.variantId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            JSONObject json = productJson;
            if (json != null) {
                // This runs on the main thread after doInBackground. Variants are stored before
                // bindProductJson is called. A null result means the screen is left as it was and
                // no message is shown.
                ProductDetailsActivity.this.productVariants = ProductParser2.parseVariants(json);
                ProductDetailsActivity.this.bindProductJson(productJson);
            }
        }
    }

    /**
     * Toggles the wishlist state of currentProduct. isWishlisted decides whether this click adds
     * or removes.
     */
    private void onWishlistClick(View view) {
        if (!isWishlisted) {
            wishlistIcon.addAnimatorUpdateListener(animator -> {});
            wishlistIcon.playAnimation();
            wishlistIcon.pauseAnimation();
            wishlistIcon.setProgress(0.5F);
            wishlistIcon.playAnimation();
            // The server path is taken only when the wishlist flag is on and a user is signed in.
            // Then the CartHelper entry and the toast depend on the server reporting success, and
            // a failure does nothing. Otherwise the item goes only through CartHelper on
            // cartHelper.
            if (FeatureFlags.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                WishlistApi.addItem(currentProduct.getProductID(), null, new WishlistApi.Callback() {
                    @Override
                    public void success() {
                        CartHelper.addToWishlist(ProductDetailsActivity.currentProduct, ProductDetailsActivity.this.cartHelper);
                        StoreUiHelper.showToast(ProductDetailsActivity.this,
                                StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistAddedKey(),
                                ProductDetailsActivity.this.getResources()
                                .getString(R.string.item_added_wishlist)));
                    }

                    @Override
                    public void failure() {}
                });
            } else {
                CartHelper.addToWishlist(currentProduct, cartHelper);
                StoreUiHelper.showToast(this, StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistAddedKey(),
                        getResources().getString(R.string.item_added_wishlist)));
            }
            CartEventLogger.logAddToWishlist(currentProduct, this);
            Analytics.trackAddToWishlist(this, currentProduct);
            // This is set as soon as the request is sent, whatever the server later answers. The
            // analytics calls above also run on both paths.
            isWishlisted = true;
            // A failing put is only logged, and the event is still sent with whatever keys were
            // added before it.
            JSONObject object = new JSONObject();
            try {
                object.put("Name", currentProduct.getName());
                object.put("App Name", AppConfig.APP_NAME);
                object.put("productId", currentProduct.getProductID());
                object.put("quantity", currentProduct.getQuantity());
                object.put("price", currentProduct.getSellingPrice());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Analytics.trackEvent("Added To Wishlist", object, this);
        } else {
            if (FeatureFlags.isWishlistEnabled && UserSession.getCurrentUser() != null) {
                WishlistApi.removeItem(currentProduct.getProductID(), null, new WishlistApi.Callback() {
                    @Override
                    public void success() {
                        CartHelper.removeFromWishlist(ProductDetailsActivity.currentProduct.getProductID(), ProductDetailsActivity.this.cartHelper);
                        StoreUiHelper.showToast(ProductDetailsActivity.this,
                                StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistRemovedKey(),
                                ProductDetailsActivity.this.getResources()
                                .getString(R.string.item_removed_wishlist)));
                        ProductDetailsActivity activity = ProductDetailsActivity.this;
                        activity.isWishlisted = false;
                        activity.wishlistIcon.cancelAnimation();
                        ProductDetailsActivity.this.wishlistIcon.setAnimation(R.raw.heart_animation);
                    }

                    @Override
                    public void failure() {}
                });
            } else {
                CartHelper.removeFromWishlist(currentProduct.getProductID(), cartHelper);
                StoreUiHelper.showToast(this, StringUtils.fetchTranslation(AppStrings.INSTANCE.wishlistRemovedKey(),
                        getResources().getString(R.string.item_removed_wishlist)));
                // The CleverTap removal event is pushed only on the local path, and only when both
                // the build setting and the runtime flag are on.
                if (AppConfig.IS_CLEVERTAP_ENABLED && FeatureFlags.cleverTapEnabled) {
                    CleverTapHelper.CleverTapClient cleverTap = CleverTapHelper.client;
                    cleverTap.pushProductEvent(appContext, cleverTap.getRemovedFromWishlistEventName(), currentProduct);
                }
            }
            CartEventLogger.logRemoveFromWishlist(currentProduct, this);
            JSONObject object = new JSONObject();
            try {
                object.put("Name", currentProduct.getName());
                object.put("App Name", AppConfig.APP_NAME);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Analytics.trackEvent("Removed From Wishlist", object, this);
            // The state and icon are reset right after the request is sent. The server success
            // callback resets them again.
            isWishlisted = false;
            wishlistIcon.cancelAnimation();
            wishlistIcon.setAnimation(R.raw.heart_animation);
        }
    }

    private void submitReview() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            JSONObject object = new JSONObject();
            // The shimmer shows before the request. Both callbacks hide it again.
            showLoading();
            try {
                object.put("appid", AppConfig.APP_ID);
                object.put("author", authorInput.getText().toString());
                object.put("email", emailInput.getText().toString());
                object.put("productId", productId);
                // The rating is read from the displayed text of ratingText, not from a numeric
                // field.
                object.put("reviewRating", ratingText.getText().toString());
                object.put("reviewTitle", reviewTitleInput.getText().toString());
                object.put("reviewMessage", reviewMessageInput.getText().toString());
                object.put("productTitle", currentProduct.getName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ApiClient.postJson(AppConfig.BASE_API_URL + "/v1/reviews", object, new ApiCallback<JSONObject>() {
                @Override
                public void onError(String errorMessage) {
                    // A failure while showing the error dialog is only logged.
                    try {
                        ProductDetailsActivity.this.hideLoading();
                        MessageDialog messageDialog = new MessageDialog();
                        LocalizationActivity activity = ProductDetailsActivity.this;
                        messageDialog.showMessage(activity, activity.getResources().getString(R.string.title_message_text),
                                ProductDetailsActivity.this.getResources()
                                .getString(R.string.review_error));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(JSONObject response) {
                    // On success the review dialog closes and the reviews are fetched again, so
                    // the new review can appear.
                    ProductDetailsActivity.this.hideLoading();
                    ProductDetailsActivity.this.reviewDialog.dismiss();
                    LocalizationActivity activity = ProductDetailsActivity.this;
                    StoreUiHelper.showToast(activity, activity.getResources().getString(R.string.thanks_for_review));
                    ProductDetailsActivity.this.fetchProductReviews();
                }
            });
        } else {
            // This activity is passed as the RetryCallback. "SubmitReview" tags which action the
            // retry belongs to.
            StoreUiHelper.showNoInternetDialog(this, this, "SubmitReview");
        }
    }

    private void loadProduct(String id) {
        try {
            ApiClient.fetchProduct("productID", id, new ApiCallback<Product>() {
                @Override
                public void onError(String errorMessage) {
                    hideLoading();
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.showMessageWithCallback(
                            ProductDetailsActivity.this,
                            getResources().getString(R.string.popup_title_message),
                            getResources().getString(R.string.product_not_found_message),
                            true
                    );
                    // The content is hidden while the not-found dialog shows. Confirming closes
                    // this activity, and cancelling leaves it open with the content hidden.
                    contentLayout.setVisibility(View.GONE);
                    messageDialog.setDismissCallback(new MessageDialog.DismissCallback() {});
                    messageDialog.setAlertCallback(new MessageDialog.AlertDialogCallback() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
                @Override
                public void onSuccess(Product product) {
                    // A null product leaves the loading shimmer showing and the screen unchanged.
                    if (product != null) {
                        // The static currentProduct is replaced before showProductDetails runs.
                        currentProduct = product;
                        showProductDetails();
                        hideLoading();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showNoInternetCartDialog() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.showConfirmMessage(this, getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.no_internet_message));
        // Both buttons hide loading. Confirm opens the cart.
        messageDialog.setAlertCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onConfirm() {
                ProductDetailsActivity.this.hideLoading();
                Intent intent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                // setFlags replaces any earlier flags, and addFlags then adds the task-clearing
                // flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ProductDetailsActivity.this.startActivity(intent);
            }

            @Override
            public void onCancel() {
                ProductDetailsActivity.this.hideLoading();
            }
        });
    }

    private void loadToolbarCartIcon() {
        try {
            // An empty icon setting keeps the layout's own drawable and size. The cast requires a
            // LinearLayout parent, and a failure is caught and logged.
            if (!AppConfig.TOOLBAR_CART_ICON.isEmpty()) {
                Glide.with(this).load(AppConfig.TOOLBAR_CART_ICON).into(cartIcon);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cartIcon.getLayoutParams();
                // The width and height are both set to the configured size, in pixels.
                layoutParams.width = layoutParams.height = AppConfig.CUSTOM_CART_BUTTON_SIZE;
                cartIcon.setLayoutParams(layoutParams);
                cartIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            // The icon is made visible even when no custom icon is configured.
            cartIcon.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void focusQuantityInput(View view) {
        quantityInput.requestFocus();
        quantityInput.setCursorVisible(true);
    }

    private void applyDiscountTextStyle(FontTextView view) {
        if (FeatureFlags.discountText != null) {
            try {
                new JSONObject();
                JSONObject discountText = FeatureFlags.discountText;
                if (discountText.has("android_product_detail_font_size")) {
                    // The configured size is applied in scaled pixels.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, discountText.getInt("android_product_detail_font_size"));
                }
                // Bold applies only when font_type equals "bold", ignoring case.
                if (discountText.has("font_type") && discountText.getString("font_type").equalsIgnoreCase("bold")) {
                    view.setTypeface(view.getTypeface(), Typeface.BOLD);
                }
                if (discountText.has("text_bg_color")) {
                    String color = discountText.getString("text_bg_color");
                    if (!color.isEmpty()) {
                        // Color.parseColor throws on a malformed value. The catch below then skips
                        // the padding, and any size or bold already applied stays.
                        view.setBackgroundColor(Color.parseColor(color));
                        view.setPadding(5, 2, 5, 2);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showQuadPayPopup(String imageUrl) {
        try {
            // The translucent theme and the MATCH_PARENT width and height make the popup cover the
            // whole screen.
            Dialog dialog = new Dialog(appContext, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_alert_quadpay);
            dialog.setCancelable(true);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            AppCompatImageView popupImage = (AppCompatImageView) dialog.findViewById(R.id.imgQuadPayPop);
            ImageView closeButton = (AppCompatImageView) dialog.findViewById(R.id.imgClose);
            Glide.with(appContext).load(imageUrl).into(popupImage);
            // The attributes are copied from the window first, so only width, height and gravity
            // differ from the defaults. Any exception is logged and no popup is shown.
            dialog.getWindow().setAttributes(params);
            closeButton.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entries with a null view are skipped. Any exception ends the loop, so players after the
     * failing entry stay as they were.
     */
    private void pauseAllPlayers() {
        try {
            if (playerViews.size() > 0) {
                for (Map.Entry<Integer, PlayerView> entry : playerViews.entrySet()) {
                    PlayerView playerView = entry.getValue();
                    if (playerView != null) {
                        playerView.getPlayer().setPlayWhenReady(false);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only IME_ACTION_DONE is consumed. Other actions return false and keep default handling. If
     * nothing has focus, the keyboard and cursor are left as they are.
     */
    private boolean onQuantityEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                quantityInput.setCursorVisible(false);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            handled = true;
        }
        return handled;
    }

    private void showProductAlreadyExistDialog() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.showMessage(this, getResources().getString(R.string.popup_title_oops),
                getResources().getString(R.string.product_already_exist_message));
        // Same handling as the no-internet dialog. Confirm goes to the cart, and both buttons hide
        // loading.
        messageDialog.setAlertCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onConfirm() {
                ProductDetailsActivity.this.hideLoading();
                Intent intent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ProductDetailsActivity.this.startActivity(intent);
            }

            @Override
            public void onCancel() {
                ProductDetailsActivity.this.hideLoading();
            }
        });
    }

    private void showLoading() {
        setLoadingVisible(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {}
        }, 200L);
    }

    /**
     * Same styling as loadToolbarCartIcon but for cartIcon2. Visibility is not changed here.
     */
    private void loadCartIcon() {
        try {
            if (!AppConfig.TOOLBAR_CART_ICON.isEmpty()) {
                Glide.with(this).load(AppConfig.TOOLBAR_CART_ICON).into(cartIcon2);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cartIcon2.getLayoutParams();
                layoutParams.width = layoutParams.height = AppConfig.CUSTOM_CART_BUTTON_SIZE;
                cartIcon2.setLayoutParams(layoutParams);
                cartIcon2.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onWriteReviewClick(View view) {
        // When the flag is on, the review is validated before any dialog is shown.
        // onReviewButtonClick follows the same rule.
        if (FeatureFlags.judgemeValidationEnabled) {
            validateReviewWithJudgeme();
        } else {
            showReviewDialog();
        }
    }

    private void showToast(String message) {
        try {
            StoreUiHelper.showToast(this, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setLoadingVisible(boolean visible) {
        try {
            if (visible) {
                // The shimmer restarts only if it is hidden or stopped, so repeated show calls do
                // not restart the animation.
                if (loadingShimmer.getVisibility() != View.VISIBLE || !loadingShimmer.isShimmerStarted()) {
                    loadingShimmer.setVisibility(View.VISIBLE);
                    loadingShimmer.startShimmer();
                }
            } else {
                loadingShimmer.stopShimmer();
                loadingShimmer.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setContentVisible(boolean visible) {
        // With the sticky button enabled, these views are never touched here. Otherwise isLoaded
        // must be set first, because unboxing a null Boolean throws NullPointerException.
        if (!isStickyEnabled) {
            if (isLoaded && visible) {
                addToCartLayout.setVisibility(View.VISIBLE);
                addToCartButton2.setVisibility(View.VISIBLE);
                descriptionLayout.setVisibility(View.VISIBLE);
                cartLayout.setVisibility(View.VISIBLE);
                buttonLayout2.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.VISIBLE);
                attributesLayout.setVisibility(View.VISIBLE);
                loadToolbarCartIcon();

                updateReviewButtonVisibility();
            } else {
                addToCartLayout.setVisibility(View.GONE);
                addToCartButton2.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.GONE);
                cartLayout.setVisibility(View.GONE);
                buttonLayout2.setVisibility(View.GONE);
                infoContainer.setVisibility(View.GONE);
                attributesLayout.setVisibility(View.GONE);
            }
        }
    }

    private void onReviewButtonClick(View view) {
        if (FeatureFlags.judgemeValidationEnabled) {
            validateReviewWithJudgeme();
        } else {
            showReviewDialog();
        }
    }

    private void shareProduct() {
        // A tracking failure is caught separately, so sharing still goes ahead.
        try {
            EventTracker.track("social_share");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", ShareTextBuilder.build(currentProduct, this));
            startActivity(Intent.createChooser(intent,
                    getResources().getString(R.string.share_via_text)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateWriteReviewButton() {
        try {
            // A missing key keeps the previous value, false by default. A null productSettings is
            // caught, and the button visibility stays unchanged.
            if (productSettings.has("showWriteReviewButton")) {
                showWriteReviewButton = productSettings.getBoolean("showWriteReviewButton");
            }
            if (showWriteReviewButton) {
                writeReviewButton.setVisibility(View.VISIBLE);
            } else {
                writeReviewButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Pauses the description web view through reflection
    private void pauseWebView() {
        try {
            // Null parameter types select the no-argument onPause. Any failure, such as a null
            // descriptionWebView, is only logged.
            Class.forName("android.webkit.WebView").getMethod("onPause", null).invoke(descriptionWebView, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideRatingLayout() {
        // The layout is only ever hidden here, never shown again.
        if (shouldHideRatingLayout()) {
            ratingLayout.setVisibility(View.GONE);
        }
    }

    private void onShareClick(View view) {
        shareProduct();
    }

    private void subscribeBackInStock() {
        try {
            showLoading();
            // The variant id is derived from the selected option string of currentProduct.
            String variantId = StoreUiHelper.getVariantId(currentProduct.optionString);
            String email = alertEmailInput.getText().toString();
            JSONObject object = new JSONObject();
            object.put("variant_id", variantId);
            object.put("product_id", currentProduct.getProductID());
            object.put("email", email);
            object.put("alert_type", "email");
            // appid goes in the query string, and the other fields go in the JSON body.
            ApiClient.postJson(AppConfig.BASE_API_URL + "/subscribe_backtostock_alert?appid=" + AppConfig.APP_ID, object,
                    new ApiCallback<JSONObject>() {
                @Override
                public void onError(String errorMessage) {
                    ProductDetailsActivity.this.hideLoading();
                    // The server's error text is shown to the user unchanged.
                    StoreUiHelper.showToast(ProductDetailsActivity.this, errorMessage);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    ProductDetailsActivity.this.hideLoading();
                    try {
                        // A response without "message" is only logged. Loading is already hidden
                        // by then.
                        String message = response.getString("message");
                        StoreUiHelper.showToast(ProductDetailsActivity.this, message);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideLoading() {
        setLoadingVisible(false);
    }

    private void updateBackInStockLayout() {
        try {
            // The layout is created lazily on first use. It shows only when the back-in-stock flag
            // is on and the product is out of stock.
            if (backInStockLayout == null) {
                initBackInStockLayout();
            }
            if (FeatureFlags.bactToStockFlagEnabled) {
                if (currentProduct.isStockAvailable()) {
                    backInStockLayout.setVisibility(View.GONE);
                } else {
                    backInStockLayout.setVisibility(View.VISIBLE);
                }
            } else {
                backInStockLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onShareIconClick(View view) {
        shareProduct();
    }

    private void initBoldSubscription() {
        // The controller exists only under the flag. Otherwise boldSubscriptionController stays
        // null.
        if (FeatureFlags.boldSubscriptionEnabled) {
            (boldSubscriptionController = new BoldSubscriptionController(this, this, currentProduct)).onSubscriptionChanged = () -> onSubscriptionUpdated();
        }
    }

    // Rebuilds the selling price from the base price and the dynamically priced selected options
    private void recalculateSellingPrice() {
        // The price is reset to the base sellingPrice on every call, so repeated calls never stack
        // option adjustments. With a base of 20.0, one selected "-" option of 5.0 and one "+"
        // option of 3.0, the result is 18.0. With null options it returns before updatePriceViews,
        // so the price views are not refreshed.
        ProductDetailsActivity.currentProduct.setSellingPrice(sellingPrice);
        if (ProductDetailsActivity.currentProduct.getOptions() == null) {
            return;
        }
        for (ProductOption option : ProductDetailsActivity.currentProduct.getOptions()) {
            if (option.getSelectedOptionValue() != null && option.isDynamicPricing()) {
                Product product = ProductDetailsActivity.currentProduct;
                // Only the exact prefix "-" subtracts. Every other prefix adds the option's
                // selling price. Options with no selected value, or without dynamic pricing, leave
                // the price unchanged.
                if (option.getSelectedOptionValue().getPricePrefix().equals("-")) {
                    product.setSellingPrice(product.getSellingPrice() - option.getSelectedOptionValue().getSellingPrice());
                } else {
                    product.setSellingPrice(product.getSellingPrice() + option.getSelectedOptionValue().getSellingPrice());
                }
            }
        }
        updatePriceViews();
    }
}
