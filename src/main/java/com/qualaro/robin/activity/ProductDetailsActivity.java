package com.qualaro.robin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.clevertap.android.sdk.InAppNotificationButtonListener;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.R;
import com.qualaro.robin.adapter.DeliveryInfoAdapter;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.adapter.ProductListAdapter;
import com.qualaro.robin.kotlin.customWidget.productdescriptionlist.ProductDescriptionListWidget;
import com.qualaro.robin.kotlin.customWidget.stickyaddbutton.StickyAddButtonWidget;
import com.qualaro.robin.kotlin.labels.LabelProvider;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.indicator.ImageIndicatorAdapter;
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager;
import com.qualaro.widget.horizontalview.RecyclerItemClickListener;
import com.qualaro.widget.other.AutoListView;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.SlowViewPager;

import controller.SubscriptionController;
import model.ActionItem;
import model.AddOn;
import app.core.model.AppConfig;
import model.DeliveryInfo;
import app.data.model.Product;
import data.store.model.ProductOption;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible for displaying detailed information about a product.
 */
public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {

    public static float imageHeight = -1.0F;
    public static boolean isSinglePanel;
    public static JSONObject sharedPageJson = null;
    public static Product currentProduct;

    FontTextView cartButtonText;
    ListView deliveryPromiseList;
    DatabaseHelper cartHelper;
    FontTextView addCartText;
    ListView discountList;
    FontTextView addCartSecondaryText;
    ListView deliveryInfoList;
    View progressWheelView;
    public FontTextView quantityText;
    ListView optionsList;
    Uri deepLinkUri;
    FontTextView sellingPriceText;
    AutoListView attributesList;
    WebView descriptionWebView;
    FontTextView retailPriceText;
    JSONObject additionalConfig;
    ProductListAdapter productListAdapter;
    AppCompatImageView wishlistIcon;
    JSONObject extraOptionsJson;
    RecyclerView thumbnailList;
    TextView headerText;
    JSONObject config;
    CustomLinearLayoutManager attributesLayoutManager;
    FontTextView discountText;
    JSONObject dimensionsJson;
    Dialog loadingDialog;
    FontButton addToCartButton;
    JSONObject configJson;
    FrameLayout contactPriceLayout;
    FrameLayout bannerContainer;
    JSONObject labelsJson;
    FontTextView addToCartText;
    FrameLayout dividerLayout;
    JSONObject dataJson;
    FontTextView emiText;
    FrameLayout buttonLayout;
    SubscriptionController boldSubscriptionController;
    FrameLayout addToCartLayout;
    FrameLayout adjHeightLayout;
    String productId;
    Activity activity;
    FrameLayout backInStockLayout;
    String variantId;
    Context context;
    FrameLayout descriptionLayout;
    String vendorId;
    String currentVariant;
    FontEditText searchInput;
    String accessToken;
    RelativeLayout emiContainer;
    FontEditText emailInput;
    String customerId;
    FontTextView descriptionText;
    FontEditText authorInput;
    FontTextView productNameText;
    FontEditText alertEmailInput;
    public RelativeLayout bottomBarLayout;
    FontEditText discountInput;
    boolean hasSizeChart;
    public CustomRatingBar ratingBar;
    FontEditText quantityInput;
    public FontTextView ratingCountText;
    FontEditText reviewInput;
    ShimmerFrameLayout loadingShimmer;
    FontTextView brandText;
    String concatenatedTags;
    FontTextView viewDescriptionText;
    FontTextView discountText2;
    ImageView expandDescIcon;
    FontTextView deliveryText;
    ImageView plusIcon;
    ImageView cartIcon;
    FontTextView offerText;
    ImageView minusIcon;
    ImageView attributesToggle;
    LinearLayout cartLayout;
    ImageView shareIcon;
    LinearLayout detailsLayout;
    ImageView searchIcon;
    LinearLayout cartButtonsLayout;
    ImageButton backButton;
    LinearLayout newPincodeLayout;
    HashMap<Integer, PlayerView> playerViews;
    LottieAnimationView loadingAnimation;
    LinearLayout actionsLayout;
    LinearLayout infoContainer;
    CardView addCard;
    LinearLayout customParaLayout;
    CardView quantityCard;
    LinearLayout buyOptionsContainer;
    FontTextView detailsText;
    RelativeLayout askQuestionLayout;
    FontTextView askQuestionText;
    LinearLayout bannerLayout;
    FontTextView shippingText;
    LinearLayout horizontalTopLayout;
    FontTextView descriptionText2;
    FontTextView customLockText;
    StickyAddButtonWidget stickyAddButton;
    FontTextView attributesTitle;
    FontTextView featuresLabelText;
    FontTextView titleText;
    LinearLayout attributesLayout;
    FontTextView brandView;
    LinearLayout bulkDiscountsLayout;
    FontTextView sizeChartText;
    LinearLayout buttonLayout2;
    FontTextView descriptionTitleText;
    LinearLayout descriptionLayout2;
    List<DeliveryInfo> mediaItems;
    ProductDescriptionListWidget descriptionList;
    LinearLayout descriptionLayout3;
    RecyclerView attributesRecyclerView;
    FrameLayout descriptionFrame;
    LinearLayout reviewsSectionLayout;
    SlowViewPager imagePager;
    FontTextView writeReviewButton;
    LinearLayout loaderLayout;
    Intent launchIntent;
    FontTextView shareTitleText;
    LinearLayout buyButtonsLayout;
    ObservableScrollView scrollView;
    FontTextView subscribeButton;
    LinearLayout errorLayout;
    ProductImageAdapter imageAdapter;
    FontTextView retryButton;
    LinearLayout tabDetailsLayout;
    ImageIndicatorAdapter imageIndicatorAdapter;

    String accessDeniedText = "", displayPrice = "";

    String customCss = "", titleTextColor = "";

    boolean allowUnavailableBogoItems = false;
    boolean showAvailabilityRibbonAtTop = false;
    boolean hasReviewTab = true;
    boolean allowEmptyDescription = true;               // Whether to allow empty description content
    boolean hideRibbonOnZeroQuantity = false;
    boolean enableBundling = true;
    boolean showDiscountOnSale = true;
    boolean hideFallbackTitle = false;
    boolean showProductTitle = true;
    boolean disableSoftLayerMode = false;                 // Whether to disable soft layer mode in WebView
    boolean isAutoSelect = true;
    boolean viewFullDescription = true;
    boolean isStickyEnabled = false;

    Boolean isPreorder = true, isLoaded = true, hideAllPrices = false, isInStock = true, hasVideo = false,
            displaySearchIcon = false, cartFlag = false;

    Float sellingPrice = 0f;

    float descriptionMaxHeight = 1000f;

    int selectedIndex = 0;
    ProductOption cartService = null;
    Handler handler = new Handler(Looper.getMainLooper());
    Boolean isWishlistExpanded = false;
    String currency = "";
    int selectedThumbnailPos = -1;
    String onlyLeftText = "";
    private Boolean hideShipping = false;
    boolean showOptions = true;
    String buyButtonTitle = "";
    String quantityTemplate = "{{count}}";
    boolean deliveryEnabled = false;
    private Boolean isBackInStock = true;
    private Boolean emailNotifyChecked = true;

    private void onSubscribeClick(View view) {
        subscribeBackInStockAlert();
    }

    private void showBanner() {
        try {

            AddOn banner = new AddOn();
            JSONObject bannerJson = labelsJson.getJSONObject("banner");

            banner.setAddOnConfig(bannerJson.getJSONObject("config"));
            banner.setDataJSONArray(bannerJson.getJSONArray("data"));
            banner.setAddOnId(bannerJson.getInt("id"));
            banner.setTitle(bannerJson.getJSONObject("title"));
            banner.setSort(bannerJson.getInt("sort"));
            banner.setShow(bannerJson.getBoolean("show"));

            bannerLayout.setVisibility(View.VISIBLE);

            boolean shouldShowTitle = banner.isShowTitle() && banner.getTitle().getString("name").length() > 0;
            if (shouldShowTitle) {
                View titleView = createTitleView(banner.getTitle(), false);
                bannerLayout.addView(titleView);
            }

            List<ActionItem> items = parseMediaItems(banner.getDataJSONArray());

            com.qualaro.widget.addon.banner.BannerRecyclerView bannerView = new com.qualaro.widget.addon.banner.BannerRecyclerView(this);
            bannerView.setBanners(items, bannerJson, StoreUiHelper.getRandomColorRes());
            bannerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, final int position) {
                    ActionItem item = items.get(position);
                    
                    // Track Banner Clicked Event
                    JSONObject props = new JSONObject();
                    try {
                        props.put("Type", item.getType());
                        props.put("Name", item.getName());
                        props.put("Value", item.getValue());
                        props.put("App Name", AppConfig.APP_NAME);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Analytics.trackEvent("Banner Clicked", props, ProductDetailsActivity.this);
                    
                    NavigationUtils.openDeepLink(ProductDetailsActivity.this, getApplicationContext(), items.get(position), "Banner");
                }
            }));

            if (banner.isShow()) {
                bannerLayout.addView(bannerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setupBulkDiscounts() {

        if (currentProduct.getDiscountArrayList() != null) {
            if (currentProduct.getDiscountArrayList().size() > 0) {
                com.qualaro.robin.adapter.DiscountAdapter adp = new com.qualaro.robin.adapter.DiscountAdapter(this);
                if (currentProduct.getDiscountArrayList() != null) {
                    adp.setDiscounts(currentProduct.getDiscountArrayList());
                    discountList.setAdapter(adp);
                    adp.notifyDataSetChanged();
                    StoreUiHelper.fitListViewToContent(discountList);
                }
                discountList.setVisibility(View.VISIBLE);
                bulkDiscountsLayout.setVisibility(View.VISIBLE);
            } else {
                discountList.setVisibility(View.GONE);
                bulkDiscountsLayout.setVisibility(View.GONE);
            }
        } else {
            discountList.setVisibility(View.GONE);
            bulkDiscountsLayout.setVisibility(View.GONE);
        }
    }

    private void refreshStockState() {

        updateStockAndPrice();
        updateStickyBar();
    }

    private void addCustomParagraphs() {
        try {
            JSONObject customParaJson = labelsJson.getJSONObject("customPara");
            for (int i = 0; i < customParaJson.getJSONArray("data").length(); i++) {
                JSONObject item = customParaJson.getJSONArray("data").getJSONObject(i);
                View view = View.inflate(this, R.layout.template_custom_para, null);
                FontTextView titleText = view.findViewById(R.id.para_title);
                titleText.setTypeface(AppConfig.TYPEFACE_BOLD);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                WebView webView = view.findViewById(R.id.para_content);
                webView.loadData("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> "
                        + item.getString("content"), "text/html", "utf-8");

                titleText.setText(item.getString("title"));
                customParaLayout.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handlePincodeResponse(JSONObject response) {
        try {
            if (response.getString("status").equals("success")) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                searchInput.clearFocus();

                newPincodeLayout.setVisibility(View.GONE);

                actionsLayout.setVisibility(View.VISIBLE);
                headerText.setText(customerId);
                StoreUiHelper.savePincode(this,customerId);

                DeliveryInfoAdapter infoAdapter = new DeliveryInfoAdapter(this);
                infoAdapter.setItems(mediaItems);
                deliveryInfoList.setAdapter(infoAdapter);
                infoAdapter.notifyDataSetChanged();
                StoreUiHelper.fitListViewToContent(deliveryInfoList);
            } else {
                showInvalidPincodeDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void populateDeliveryPromises() {
        try {
            List<DeliveryInfo> itemList = new ArrayList<>();
            JSONObject json = labelsJson.getJSONObject("deliveryPromise");
            for (int i = 0; i < json.getJSONArray("data").length(); i++) {
                JSONObject item = json.getJSONArray("data").getJSONObject(i);
                DeliveryInfo promise = new DeliveryInfo();
                promise.setAvailable(item.getBoolean("available"));
                promise.setMessage(item.getString("message"));
                itemList.add(promise);
            }

            DeliveryInfoAdapter adp = new DeliveryInfoAdapter(ProductDetailsActivity.this);
            adp.setItems(itemList);
            adp.notifyDataSetChanged();
            deliveryPromiseList.setAdapter(adp);
            StoreUiHelper.fitListViewToContent(deliveryPromiseList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void loadDescriptionHtml() {
        try {
            descriptionTitleText.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getDescriptionTitle()));
            try {
                if (!"".equals(titleTextColor)) {
                    descriptionTitleText.setTextColor(Color.parseColor(titleTextColor));
                }
                if (selectedIndex != 0) {
                    descriptionTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (allowEmptyDescription || currentProduct.description.length() != 0) {
                String addCommonCode = StringUtils.getExtraHtml();
                String descriptionHtml;
                String sytle = "";

                if (customCss.length() > 0) {
                    sytle += customCss;
                } else {
                    sytle += "<style>" +
                            "div,img,iframe,ul,li,p,body,table{max-width:100% !important; font-size:15px;} " +
                            "div{margin-bottom: 20px; padding-left: 20px; padding-right: 20px;}" +
                            "p{margin-bottom:20px; padding:0px;}" +
                            "div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                            "div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                            "div > div > div > div{margin-bottom: 20px; padding-left: 0px; padding-right: 0px;}" +
                            "</style>";
                }

                if (currentProduct.description.contains("</body>") && currentProduct.description.contains("</head>")) {
                    descriptionHtml = currentProduct.description.replace("</head>", sytle + addCommonCode + "</head>");
                } else {
                    descriptionHtml = "<!doctype html><html><head>" +
                            "<meta charset=\"UTF-8\">" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" +
                            sytle + "</head>" +
                            "<body>" + currentProduct.description + addCommonCode + "</body></html>";
                }

                if (StringUtils.getLanguageCode().equalsIgnoreCase("ar")) {
                    descriptionHtml = descriptionHtml.replaceAll("<body>", "<body dir=\"rtl\">");
                }

                descriptionHtml = descriptionHtml.replaceAll("\"//cdn.shopify", "\"https://cdn.shopify");
                descriptionHtml = descriptionHtml.replaceAll("src=\"//", "src=\"https://");
                descriptionHtml = descriptionHtml.replaceAll("src=\"http://", "src=\"https://");

                try {
                    String gesture = "gesture=\"media\"";

                    if (descriptionHtml.contains(gesture) && descriptionHtml.contains("<iframe")) {
                        descriptionHtml = descriptionHtml.replace(gesture, "allow=\"autoplay\"");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String finalDescriptionHtml = descriptionHtml;

                FrameLayout viewFullDescLayout = (FrameLayout) findViewById(R.id.view_full_description_layout);
                viewFullDescLayout.setOnClickListener(view -> openHtmlPage(finalDescriptionHtml, view));

                descriptionWebView.setWebChromeClient(new WebChromeClient());

                descriptionWebView.getSettings().setJavaScriptEnabled(true);
                descriptionWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                descriptionWebView.getSettings().setLoadsImagesAutomatically(true);
                descriptionWebView.getSettings().setAllowContentAccess(true);
                descriptionWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                descriptionWebView.getSettings().setAllowFileAccess(false);
                descriptionWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                descriptionWebView.getSettings().setLoadsImagesAutomatically(true);
                descriptionWebView.getSettings().setDomStorageEnabled(true);
                descriptionWebView.getSettings().setUseWideViewPort(true);
                descriptionWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                descriptionWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                descriptionWebView.setInitialScale(1);

                if (hasVideo) {
                    descriptionWebView.setLayerType(View.LAYER_TYPE_NONE, null);
                    scrollView.setLayerType(View.LAYER_TYPE_NONE, null);
                } else if (disableSoftLayerMode) {
                    descriptionWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    descriptionWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                descriptionWebView.setWebViewClient(new android.webkit.WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailsActivity.this);
                        AlertDialog alertDialog = builder.create();
                        String message = "SSL Certificate error.";
                        switch (error.getPrimaryError()) {
                            case SslError.SSL_UNTRUSTED:
                                message = "The certificate authority is not trusted.";
                                break;
                            case SslError.SSL_EXPIRED:
                                message = "The certificate has expired.";
                                break;
                            case SslError.SSL_IDMISMATCH:
                                message = "The certificate Hostname mismatch.";
                                break;
                            case SslError.SSL_NOTYETVALID:
                                message = "The certificate is not yet valid.";
                                break;
                        }
                        message += " Do you want to continue anyway?";
                        alertDialog.setTitle("SSL Certificate Error");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> handler.proceed());
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> handler.cancel());
                        alertDialog.show();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            URI uri = new URI(url);
                            NavigationUtils.openUri(uri, ProductDetailsActivity.this, ProductDetailsActivity.this, "Product Description", "");
                        } catch (URISyntaxException ex) {
                            ex.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        try {
                            if (request.getUrl().toString().startsWith("tel:")) {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse(request.getUrl().toString()));
                                startActivity(intent);
                                return true;
                            } else {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    URI uri = new URI(request.getUrl().toString());
                                    NavigationUtils.openUri(uri, ProductDetailsActivity.this, ProductDetailsActivity.this, "Product Description", "");
                                }
                            }
                        } catch (URISyntaxException ex) {
                            ex.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                if (Build.VERSION.SDK_INT >= 19) {
                    descriptionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                }
                descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                expandDescIcon.setOnClickListener(view -> toggleDescription(view));

                if (isAutoSelect) {
                    // Renders the description in a hidden WebView first and hands it over once loaded
                    WebView testWebView = (WebView) findViewById(R.id.test_webview);
                    testWebView.setVisibility(View.GONE);
                    testWebView.setWebChromeClient(new WebChromeClient() {
                    });

                    testWebView.setWebViewClient(new WebViewClient() {
                        private void revealWhenLoaded(WebView testWebView, WebView tempWebView, String descriptionHtml) {
                            if (testWebView.getVisibility() != View.VISIBLE) {
                                testWebView.setVisibility(View.VISIBLE);
                                loadFullDescription(tempWebView, descriptionHtml);
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            new Handler().postDelayed(() -> revealWhenLoaded((WebView) findViewById(R.id.test_webview),
                                    view, finalDescriptionHtml), 1000);
                        }
                    });

                    testWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                    testWebView.getSettings().setJavaScriptEnabled(true);
                    testWebView.getSettings().setDomStorageEnabled(true);
                    testWebView.getSettings().setUseWideViewPort(true);
                    testWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    testWebView.getSettings().setAllowFileAccess(false);
                    testWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                    testWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    testWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                    testWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    testWebView.getSettings().setLoadsImagesAutomatically(true);

                    testWebView.loadData(descriptionHtml, "text/html; charset=utf-8", "UTF-8");
                    testWebView.reload();
                } else {

                    final String encoding = "UTF-8";

                    descriptionWebView.loadDataWithBaseURL(StringUtils.getBaseUrl(currentProduct.handle), descriptionHtml, "text/html; charset=utf-8", encoding, "");

                    if (viewFullDescription) {
                        viewFullDescLayout.setVisibility(View.VISIBLE);
                    } else {
                        viewFullDescLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                descriptionWebView.setVisibility(View.GONE);
                descriptionLayout3.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void onAddToCartClick(View view) {
        addToCartOrCheckout();
    }

    private void loadDescriptionList() {
        try {
            if (currentProduct.getProductDescriptionListResponse()!=null) {
                descriptionList = findViewById(R.id.productDescriptionListWidget);
                descriptionFrame = findViewById(R.id.productDescriptionParent);

                descriptionList.setDescriptionList(currentProduct.getProductDescriptionListResponse(),customCss);
                descriptionList.setVisibility(View.VISIBLE);
                descriptionFrame.setVisibility(View.VISIBLE);

                descriptionWebView.setVisibility(View.GONE);
                descriptionLayout3.setVisibility(View.GONE);
                descriptionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
