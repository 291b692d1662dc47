package com.qualaro.robin.activity;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.AppCompatImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.qualaro.robin.R;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.kotlin.customWidget.stickyaddbutton.StickyAddButtonWidget;
import com.qualaro.robin.kotlin.labels.LabelProvider;
import com.qualaro.robin.kotlin.session.DeviceIdProvider;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;

import services.BoldSubscriptionController;
import app.core.model.AppConfig;
import app.data.model.Product;
import app.core.model.UserSession;
import app.core.model.FeatureFlags;
import core.data.model.MediaItem;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, com.clevertap.android.sdk.InAppNotificationButtonListener {

    String productId;
    String customerId;
    JSONObject productJson;
    public static Product currentProduct;
    boolean isWishlisted = false;
    ListView deliveryInfoList;
    ListView deliveryPromiseList;
    FrameLayout descriptionFrame;
    LinearLayout optionsLayout;
    LinearLayout descriptionLayout2;
    LinearLayout buttonLayout2;
    LinearLayout descriptionLayout3;
    LinearLayout detailsLayout;
    public static boolean isFromCart;
    List<MediaItem> mediaItems;
    FontTextView descriptionText;
    FontEditText alertEmailInput;

    WebView descriptionWebView;
    FontButton addToCartButton;
    FontTextView cartButtonText;
    ImageView minusIcon;

    AppCompatImageView wishlistIcon;
    StickyAddButtonWidget stickyAddButton;
    Uri deepLinkUri;
    String pendingSku;
    ObservableScrollView scrollView;
    boolean showWriteReviewButton;
    boolean isStickyEnabled;
    Context appContext;
    private Boolean emailNotifyChecked;
    RelativeLayout emiContainer;
    FontTextView emiText;
    FrameLayout backInStockLayout;
    FrameLayout dividerLayout;
    BoldSubscriptionController boldSubscriptionController;

    LottieAnimationView loadingAnimation;
    Boolean hasVideo;
    ImageButton shareButton;
    FontTextView shippingText;
    String displayPrice;




    /**
     * Clears the shared static currentProduct so no other screen reads a product from a destroyed
     * page. Any exception, such as a null descriptionWebView, is caught so teardown still finishes
     * after super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            pauseWebView();
            descriptionWebView.destroy();
            currentProduct = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.pauseTimers() pauses timers for every WebView in the process, not just this one.
        // onResume() resumes them again.
        try {
            descriptionWebView.onPause();
            pauseWebView();
            descriptionWebView.pauseTimers();
            pauseAllPlayers();


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs on every return to the screen, so each step here must be safe to repeat.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reviews are fetched again only once after the review page closes. The flag is reset so
        // later resumes skip the fetch.
        if(FeatureFlags.looxEnabled && FeatureFlags.looxClosePage) {
            fetchProductReviews();
            FeatureFlags.looxClosePage=false;
        }
        Analytics.trackScreen("Product",this);
        // Stock, price and quantity are refreshed only after a product has been loaded. Before the
        // first load currentProduct is null.
        if (currentProduct != null) {
            updateStockAndPrice();
            setupQuantityInput();
        }
        StoreUiHelper.registerRetryCallback(this,this);
        if(FeatureFlags.boldSubscriptionEnabled && boldSubscriptionController!=null) boldSubscriptionController.refresh();
        try{
            // The null check covers a resume that happens before the WebView is set up.
            if (descriptionWebView != null) {
                descriptionWebView.onResume();
                descriptionWebView.resumeTimers();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onStop() {
        // Players are paused before super.onStop() so playback ends while the view is still
        // attached.
        pauseAllPlayers();
        super.onStop();
    }

    /**
     * In this method addToCartButton holds the email-me button, not the cart button. Any exception
     * is swallowed, leaving the out-of-stock views partly set up.
     */
    public void initOutOfStockViews() {
        try {
            alertEmailInput = (FontEditText) findViewById(R.id.notify_email_edittext);
            addToCartButton = (FontButton) findViewById(R.id.email_button);
            addToCartButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            backInStockLayout = (FrameLayout) findViewById(R.id.notify_frame_layout);
            descriptionText = (FontTextView) findViewById(R.id.tvOutOfStock);
            cartButtonText = (FontTextView) findViewById(R.id.tvEmailToNotify);
            descriptionText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            // Configured labels fall back to the bundled string resources
            descriptionText.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getOutOfStockLabel(), getString(R.string.out_stock_text)));
            cartButtonText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            cartButtonText.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getOutOfStockEmailLabel(), getString(R.string.out_stock_email_text)));
            alertEmailInput.setTypeface(AppConfig.TYPEFACE_DEFAULT);

            addToCartButton.setTypeface(AppConfig.TYPEFACE_BOLD);
            addToCartButton.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getEmailMeButtonLabel(), getString(R.string.email_me_button_title)));

            // Without this flag the email button has no click handler, and the email field is only
            // prefilled for a signed-in user.
            if (FeatureFlags.bactToStockFlagEnabled) {
                if (UserSession.getCurrentUser() != null)
                    alertEmailInput.setText(UserSession.getCurrentUser().email);
                addToCartButton.setBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                addToCartButton.setOnClickListener(this::onNotifyEmailClick);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends an add-to-cart analytics event. A JSON error before the post is caught, and then no
     * request goes out. Success needs no handling; failure is shown to the user as a message.
     */
    public void sendAddToCartEvent(final Context context, String productId, String customerId, String cartId) {
        try {
            // The timestamp uses the device's default locale and time zone, so its format differs
            // between devices.
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            String currentDateandTime = dateFormat.format(new Date());

            String sendEventUrl = AppConfig.BASE_API_URL + "/v4/cross-sell/eventapi?appid=" + AppConfig.APP_ID;
            JSONObject body = new JSONObject();
            JSONObject header = new JSONObject();
            // Authorization header is derived from the request URL
            header.put("Authorization", StoreUiHelper.toAuthHeader(StoreUiHelper.hashUrl(sendEventUrl)));
            body.put("eventtype", "addtocart");
            body.put("productid", productId);
            body.put("pagetype", "product_page");
            body.put("cartproductids", cartId);
            body.put("deviceid", DeviceIdProvider.getDeviceId(context));
            body.put("customerid", customerId);
            body.put("triggeredat", currentDateandTime);


            ApiClient.post(sendEventUrl, body, header, new ApiCallback<String>() {
                @Override
                public void onError(String errorMessage) {
                    StoreUiHelper.showMessage(context,errorMessage);
                }

                @Override
                public void onSuccess(String result) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadEmiOptions() {
        String url = AppConfig.BASE_API_URL + "/v4/shopify/emiPaymentGateway?appid=" + AppConfig.APP_ID + "&amount=" + currentProduct.getSellingPrice();
        JSONObject headers = new JSONObject();
        // If building the header fails, the request is still sent without an Authorization header.
        try {
            headers.put("Authorization", StoreUiHelper.toAuthHeader(StoreUiHelper.hashUrl(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiClient.get(url, headers, new ApiCallback<JSONObject>() {

            @Override
            public void onError(String errorMessage) {
                emiContainer.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // Only a "success" status shows the EMI block and hides the divider. Any other
                    // status leaves both as they were.
                    if (json.has("status") && json.optString("status").equals("success")) {
                        emiContainer.setVisibility(View.VISIBLE);
                        dividerLayout.setVisibility(View.GONE);
                        // The flags overload of Html.fromHtml exists only from API 24 (N). Older
                        // devices need the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            emiText.setText(Html.fromHtml(json.optString("text"), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            emiText.setText(Html.fromHtml(json.optString("text")));
                        }
                        String imgUrl = json.optString("img");
                        String popUrl = json.optString("popUpImage");
                        Glide.with(appContext).load(imgUrl).into(wishlistIcon);
                        // The popup URL is captured at response time, so each click opens the
                        // image from the latest successful response.
                        emiContainer.setOnClickListener(v -> openEmiPopup(popUrl, v));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void openEmiPopup(String popUrl, View v) {
                showQuadPayDialog(popUrl);
            }
        });
    }

    void setupStickyAddButton() {
        if (isStickyEnabled) {
            stickyAddButton = new StickyAddButtonWidget(appContext);
            stickyAddButton = (StickyAddButtonWidget) findViewById(R.id.stickeyAddBtn);
            stickyAddButton.setVisibility(View.VISIBLE);
            stickyAddButton.setDynamicHeight(productJson);
            stickyAddButton.setProduct(currentProduct);

        }
    }



    @Override
    public void onRetry(String type) {
        // Only "SubmitReview" retries the review. Every other type, including unknown ones,
        // reloads the product. A null type throws.
        if (type.equals("SubmitReview"))
            submitReview();
        else
            loadProduct();
    }

    /**
     * Fetches product details off the main thread. The result is applied in onPostExecute on the
     * main thread.
     */
    public class LoadProductDetailsTask extends AsyncTask<String, Integer, Void> {
        JSONObject response;


        @Override
        protected Void doInBackground(String... params) {
            response = ApiClient.getPincodeDetails(productId, customerId);
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // A null response leaves the screen unchanged. mediaItems is filled before
            // displayProductDetails runs, so it is ready when that call starts.
            if (response != null) {
                mediaItems = ProductParser2.parseMediaItems(response);
                displayProductDetails(response);
            }
        }
    }

}
