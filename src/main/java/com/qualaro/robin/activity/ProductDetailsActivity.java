package com.qualaro.robin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.robin.R;
import com.qualaro.robin.adapter.DeliveryInfoAdapter;
import com.qualaro.robin.adapter.ProductListAdapter;
import com.qualaro.robin.adapters.AttributeAdapter;
import com.qualaro.robin.adapters.AttributesAdapter;
import com.qualaro.robin.adapters.ProductImageAdapter;
import com.qualaro.robin.adapters.ProductItemAdapter;
import com.qualaro.robin.adapters.WidgetAdapter;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.analytics.clevertap.CleverTapHelper;
import com.qualaro.robin.kotlin.customWidget.contactforprice.DynamicFormDialog;
import com.qualaro.robin.kotlin.customWidget.productdescriptionlist.ProductDescriptionListWidget;
import com.qualaro.robin.kotlin.customWidget.stickyaddbutton.StickyAddButtonWidget;
import com.qualaro.robin.kotlin.labels.AlertKeys;
import com.qualaro.robin.kotlin.labels.AppStrings;
import com.qualaro.robin.kotlin.labels.LabelProvider;
import com.qualaro.robin.kotlin.labels.LocalizedStrings;
import com.qualaro.robin.kotlin.labels.ProductLabels;
import com.qualaro.robin.kotlin.labels.TranslationKeys;
import com.qualaro.robin.kotlin.session.DeviceIdProvider;
import com.qualaro.robin.kotlin.session.DialogHelper;
import com.qualaro.robin.kotlin.translations.PriceTranslationKeys;
import com.qualaro.robin.kotlin.translations.ProductTranslationKeys;
import com.qualaro.robin.kotlin.ui.productdetails.activity.AskQuestionActivity;
import com.qualaro.robin.kotlin.ui.productreview.activity.ProductReviewActivityKt;
import com.qualaro.robin.kotlin.ui.reviewlist.activity.ReviewActivityKt;
import com.qualaro.robin.kotlin.ui.reviewlist.fragment.ReviewFragmentKt;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ProductParser2;
import com.qualaro.robin.network.ProductParser;
import com.qualaro.robin.network.ShareTextBuilder;
import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.CartEventLogger;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.gridview.ProductAdapter;
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager;
import com.qualaro.widget.horizontalview.HorizontalOptionsAdapter;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.horizontalview.RecyclerItemClickListener;
import com.qualaro.widget.indicator.ImageIndicatorAdapter;
import com.qualaro.widget.other.AutoListView;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;
import com.qualaro.widget.other.SlowViewPager;

import app.core.data.credit.StoreCreditHelper;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.ProductDiscount;
import app.core.model.ProductVariant;
import app.core.model.UserSession;
import app.data.model.Product;
import data.store.model.ProductOption;
import model.ActionItem;
import model.AddOn;
import model.DeliveryInfo;
import model.OptionValue;
import services.BoldSubscriptionController;
import services.EventTracker;
import services.WishlistApi;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity responsible for displaying detailed information about a product.
 *
 * Product details screen. Every method reads and changes the static currentProduct directly, so it
 * must be set before any of these run. Changes to it are shared with every other reader of the
 * field.
 *
 * Product detail screen. It shows images, options, quantity, attributes, reviews and related and
 * recently viewed rows for the static currentProduct.
 *
 * The static fields are shared by every instance of this activity, so a newer instance replacing
 * currentProduct changes it for all of them.
 *
 * Product screen. The product, its settings and the isFromCart flag are static, so only one
 * product can be shown per process, and opening another instance overwrites what the first one
 * reads.
 *
 * Product settings and the current product are held in static fields, so every method here reads
 * the same shared instances. They must be assigned before showProductDetails runs.
 */
public class ProductDetailsActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback, InAppNotificationButtonListener {

    /**
     * Pager height in pixels that setupImageGallery applies only when it is above zero; the -1
     * default keeps the layout's own height. Because the field is static, a value set once lasts
     * for every later product page in the process.
     */
    public static float imageHeight = -1.0F;
    public static boolean isSinglePanel;
    public static JSONObject sharedPageJson = null;
    public static Product currentProduct;

    /**
     * onCreate binds this field and addCartText to the same add_cart_text view, so the label
     * matchVariantAttributes writes here is the same text updateStockAndPrice sets through
     * addCartText.
     */
    FontTextView cartButtonText;
    /** The back-in-stock text; cartButtonText stays the buy button's label. */
    FontTextView emailToNotifyText;
    ListView deliveryPromiseList;
    /**
     * Same DatabaseHelper instance as dbHelper, taken from the application's getRobinSettings in
     * onCreate; the CartHelper cart, wishlist and stored-product calls in this class pass one or
     * the other.
     */
    DatabaseHelper cartHelper;
    FontTextView addCartText;
    ListView discountList;
    FontTextView addCartSecondaryText;
    ListView deliveryInfoList;
    View progressWheelView;
    /**
     * Shares the quantity_text view with quantityTextView; the stepper writes the current quantity
     * into it after each plus, minus or first add.
     */
    public FontTextView quantityText;
    ListView optionsList;
    /**
     * Data URI of the launching intent; loadProductFromIntent reads its id query parameter, and a
     * present URI takes precedence over any productID or product_handle extra.
     */
    Uri deepLinkUri;
    FontTextView sellingPriceText;
    /**
     * Specification list filled by setupAttributes; toggleOptionsVisibility expands and collapses
     * it, and the spec_min_enabled flag starts it collapsed.
     */
    AutoListView attributesList;
    WebView descriptionWebView;
    FontTextView retailPriceText;
    JSONObject additionalConfig;
    ProductListAdapter productListAdapter;
    LottieAnimationView wishlistIcon;
    /**
     * Starts as an empty object in onCreate; addToCart copies it into the product's extra_values
     * for WooCommerce only when it holds at least one key.
     */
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
    BoldSubscriptionController boldSubscriptionController;
    FrameLayout addToCartLayout;
    FrameLayout adjHeightLayout;
    /**
     * Set from the deep link id or the productID extra; the pincode tasks, the cross-sell URL and
     * review submission read it, and it is not assigned on the product_handle or selected-product
     * paths.
     */
    String productId;
    Activity activity;
    FrameLayout backInStockLayout;
    String variantId;
    Context context;
    LinearLayout descriptionLayout;
    String vendorId;
    /**
     * Holds the comma-joined cart product ids that loadCrossSell reads from CartHelper;
     * trackProductView passes it on as the add-to-cart event's cartproductids.
     */
    String currentVariant;
    FontEditText searchInput;
    String accessToken;
    RelativeLayout emiContainer;
    FontEditText emailInput;
    /**
     * Holds the delivery pincode: onCreate loads the saved one, the pincode field and its buttons
     * replace it, and setupPincodeLayout and both pincode tasks read it.
     */
    String customerId;
    FontTextView descriptionText;
    FontEditText authorInput;
    FontTextView productNameText;
    FontEditText alertEmailInput;
    public RelativeLayout bottomBarLayout;
    FontEditText discountInput;
    /**
     * From the size_chart flag; it is handed to HorizontalOptionsAdapter and, when a product has
     * no options, decides whether the size chart link may show.
     */
    boolean hasSizeChart = false;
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
    /**
     * Same map as customVideoMap; ProductImageAdapter reports its video players into it by page
     * position, and pauseAllPlayers stops each one on back, pause and stop.
     */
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
    /**
     * Holds the DeliveryInfo rows that the pincode tasks parse from the lookup response just
     * before applyPincodeDetails lists them.
     */
    List<DeliveryInfo> mediaItems;
    /** The gallery (images and videos) of the product answer FetchProductTask loaded. */
    List<Product.Media> productMedia;
    ProductDescriptionListWidget descriptionList;
    LinearLayout descriptionLayout3;
    RecyclerView attributesRecyclerView;
    FrameLayout descriptionFrame;
    LinearLayout reviewsSectionLayout;
    SlowViewPager imagePager;
    public FontTextView writeReviewButton;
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

    /**
     * accessDeniedText comes from the launch intent. displayPrice holds the buy button label
     * updateStockAndPrice last chose, not an amount, and onSubscriptionUpdated derives its label
     * from it.
     */
    String accessDeniedText = "", displayPrice = "";

    /**
     * customCss, when non-empty, replaces the built-in description stylesheet and is also passed
     * to the description list widget; titleTextColor, when non-empty, colours the description
     * title. Both start empty here.
     */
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
    /**
     * True by default, which makes loadDescriptionHtml render the description in the hidden test
     * WebView first and load the visible one only after that page has finished and been measured.
     */
    boolean isAutoSelect = true;
    boolean viewFullDescription = true;
    /**
     * Set from the sticky_add_button flag; when true, setContentVisible leaves the sections alone
     * and refreshCart keeps the sticky widget's product current.
     */
    boolean isStickyEnabled = false;

    /**
     * Flags read across the page: isPreorder gates setupOptionsView, isLoaded gates
     * setContentVisible, isInStock gates setPriceVisibility, and hasVideo is recomputed by
     * setupImageGallery before loadDescriptionHtml picks a layer type.
     */
    Boolean isPreorder = true, isLoaded = true, hideAllPrices = false, isInStock = true, hasVideo = false,
            displaySearchIcon = false, cartFlag = false;

    /**
     * Base selling price captured in showProductDetails before any option changes it;
     * recalculateSellingPrice and refreshVariantSelection reset the product to this value before
     * applying the current selection.
     */
    Float sellingPrice = 0f;

    /**
     * Height in dp above which loadFullDescription clamps the description WebView and may offer
     * the full-description link.
     */
    float descriptionMaxHeight = 1000f;

    /**
     * Used only as the description title's text size in sp; the default 0 keeps the size from the
     * layout.
     */
    int selectedIndex = 0;
    /**
     * Option whose selected value buildOptionString writes first, ahead of the product's own
     * options, whenever it is set.
     */
    ProductOption cartService = null;
    /**
     * Main-looper handler for updateStockAndPrice's delayed label updates; each update clears
     * every pending message on it when it runs.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Boolean isWishlistExpanded = false;
    String currency = "";
    int selectedThumbnailPos = -1;
    String onlyLeftText = "";
    private Boolean hideShipping = false;
    boolean showOptions = true;
    String buyButtonTitle = "";
    /**
     * The "{{count}}" template; onCreate copies it into currency and reviewCountPlaceholder, and
     * fetchProductReviews substitutes the review count into it.
     */
    String quantityTemplate = "{{count}}";
    boolean deliveryEnabled = false;
    /**
     * Both true by default; isBackInStock (recently viewed) and emailNotifyChecked (related and
     * cross-sell rows) decide whether those rows go through populateHorizontalView, which honours
     * recommendationConfig.
     */
    private Boolean isBackInStock = true;
    private Boolean emailNotifyChecked = true;
    /**
     * Kept so setupQuantityInput can remove the previous watcher before adding a new one; without
     * that, every call would stack another clamp on the same field.
     */
    TextWatcher quantityWatcher;
    /**
     * Product this instance displayed, recorded in showProductDetails so onDestroy clears the
     * static currentProduct only when no newer page has replaced it.
     */
    Product shownProduct;

    /**
     * Builds the page from the "product-page" entry of the store's pages (flags = productSettings,
     * widgets = labelsJson), binds the views and then loads the product the intent names:
     * productID, product_handle or a deep link's id (loadProductFromIntent). source is the screen
     * that opened this one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved language code is applied before the superclass runs and before the layout is
        // inflated; loadDescriptionHtml checks the same code to turn on right-to-left for Arabic.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        activity = this;
        context = this;
        appContext = getApplicationContext();
        launchIntent = getIntent();
        // source names the opening screen; it is sent with the product-view analytics in
        // showProductDetails and, when it equals "Notification", makes back open HomeActivity
        // instead of returning.
        if (launchIntent.hasExtra("source")) {
            originScreen = launchIntent.getStringExtra("source");
        }
        // A restricted product page opens with the denied text instead of its buy buttons
        if (launchIntent.hasExtra("access_denied_text")) {
            accessDenied = true;
            accessDeniedText = launchIntent.getStringExtra("access_denied_text");
        }
        // cartHelper and dbHelper point at one DatabaseHelper, so the CartHelper calls in this
        // class use either field interchangeably.
        cartHelper = dbHelper = MyApplicationKt.Companion.getInstance().getRobinSettings();
        // playerViews and customVideoMap become one map, so the players the gallery reports are
        // all found by pauseAllPlayers.
        playerViews = customVideoMap = new HashMap<>();
        // Seeds the pincode with the one StoreUiHelper saved earlier; an empty value makes
        // setupPincodeLayout show the entry row.
        customerId = StoreUiHelper.getPincode(this);
        // hasReviewed false lets updatePrices show the discount percentage next to the
        // struck-through retail price.
        hasReviewed = false;
        // currency and reviewCountPlaceholder both start as the "{{count}}" template that
        // setupReviews substitutes with the review count.
        currency = reviewCountPlaceholder = quantityTemplate;
        // Stays "0" until fetchProductReviews writes the substituted count into it.
        reviewCountText = "0";

        // These empty defaults make every later optBoolean and has lookup answer false when the
        // pages JSON lacks the product-page entry or its parts.
        productSettings = new JSONObject();
        labelsJson = new JSONObject();
        extraOptionsJson = new JSONObject();
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("product-page")) {
                JSONObject productPage = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("product-page");
                // flags and widgets are taken only when they are JSON objects; optJSONObject
                // returns null for a missing or differently typed value, which keeps the empty
                // default.
                productSettings = productPage.optJSONObject("flags") == null ? productSettings : productPage.getJSONObject("flags");
                labelsJson = productPage.optJSONObject("widgets") == null ? labelsJson : productPage.getJSONObject("widgets");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // optBoolean treats a missing key as false, so the stepper, the sticky button and the size
        // chart stay off unless the page flags turn them on.
        isQuantityEnabled = productSettings.optBoolean("plus_minus_button");
        isStickyEnabled = productSettings.optBoolean("sticky_add_button");
        hasSizeChart = productSettings.optBoolean("size_chart");
        // Option names (lower case) whose options link to the size chart
        additionalConfig = labelsJson.optJSONObject("size_chart") == null ? new JSONObject() : labelsJson.optJSONObject("size_chart");
        // The resource string is the fallback; a buyButton widget overrides it with its text
        // field, and optString returns the fallback when that field is missing.
        buyButtonTitle = getResources().getString(R.string.add_to_cart);
        if (labelsJson.optJSONObject("buyButton") != null) {
            buyButtonTitle = labelsJson.optJSONObject("buyButton").optString("text", buyButtonTitle);
        }
        // addToCartOrCheckout compares the button's current text with this label to recognise an
        // item already in the cart, so the label set there and the one compared must stay the same
        // string.
        addToCartLabel = getResources().getString(R.string.view_in_cart_button_title);

        // The toolbarTitle extra is shown only until showProductDetails resets the toolbar to the
        // product name.
        StoreUiHelper.setupToolbar(this, launchIntent.getStringExtra("toolbarTitle"));
        // Many of the following lines assign one view to two or three fields; a change made
        // through any alias, such as scrollView and customScrollView, affects the same view.
        loadingShimmer = findViewById(R.id.loading_shimmer);
        progressBarLayout = findViewById(R.id.progress_layout);
        contentLayout = findViewById(R.id.content_layout);
        scrollView = customScrollView = findViewById(R.id.scroll_view);
        imagePager = findViewById(R.id.image_pager);
        imageOverlay = findViewById(R.id.image_overlay);
        // wishlistIcon, progressBar and loadingAnimation are one Lottie view: the click set on
        // progressBar toggles the wishlist, and stopLoading plays this same heart animation.
        wishlistIcon = progressBar = loadingAnimation = findViewById(R.id.wishlist_icon);
        thumbnailList = findViewById(R.id.thumbnail_list);
        cartIcon = findViewById(R.id.cart_icon);
        shareButton = findViewById(R.id.share_button);
        productNameText = productTitle = findViewById(R.id.product_name);
        productBrand = findViewById(R.id.product_brand);
        descriptionLayout2 = findViewById(R.id.price_container);
        cartButtonsLayout = findViewById(R.id.price_layout);
        sellingPriceText = productPrice = findViewById(R.id.selling_price);
        retailPriceText = originalPrice = findViewById(R.id.retail_price);
        discountText2 = discountTitle = findViewById(R.id.discount_percent);
        discountText = discountView = findViewById(R.id.variant_message);
        dispatchTimeText = dispatchView = findViewById(R.id.dispatch_time);
        // ratingLayout and bottomBarLayout are the same row; setupReviews shows and hides it
        // through one name and fetchProductReviews through the other.
        ratingLayout = bottomBarLayout = findViewById(R.id.rating_layout);
        ratingBar = findViewById(R.id.rating_bar);
        ratingCountText = ratingCount = findViewById(R.id.rating_count);
        offerText = offerView = findViewById(R.id.offer_text);
        writeReviewButton = findViewById(R.id.write_review_button);
        webLayout = findViewById(R.id.web_layout);
        emiContainer = emiLayout2 = findViewById(R.id.emi_layout);
        emiText = emiTextView = findViewById(R.id.emi_text);
        dividerLayout = findViewById(R.id.divider_layout);
        optionsLayout = findViewById(R.id.options_layout);
        titleInformation = findViewById(R.id.options_label);
        variantTitle = findViewById(R.id.variant_title);
        optionsList = findViewById(R.id.options_list);
        sizeChartText = sizeChart = findViewById(R.id.size_chart_text);
        garmentTitle = findViewById(R.id.garment_title);
        infoContainer = findViewById(R.id.info_container);
        productTitle1 = findViewById(R.id.quantity_label);
        quantityInput = quantityNumber = findViewById(R.id.quantity_edittext);
        buyOptionsContainer = findViewById(R.id.quantity_controls);
        addCard = findViewById(R.id.add_card);
        addToCartText = findViewById(R.id.add_to_cart_text);
        quantityCard = findViewById(R.id.quantity_card);
        quantityText = quantityTextView = findViewById(R.id.quantity_text);
        // noteEdit, searchInput and pinCodeEditText share the pincode field, the same view
        // setupPincodeLayout later binds as pincodeInput, so applyNoteText reads the typed pincode
        // through noteEdit.
        noteEdit = searchInput = pinCodeEditText = findViewById(R.id.pincode_edittext);
        estText = findViewById(R.id.delivery_label);
        deliveryInfoList = findViewById(R.id.delivery_info_list);
        deliveryPromiseList = findViewById(R.id.delivery_promise_list);
        contactPriceLayout = findViewById(R.id.contact_price_layout);
        bulkDiscountsLayout = findViewById(R.id.bulk_discounts_layout);
        discountView1 = findViewById(R.id.bulk_discounts_title);
        discountList = findViewById(R.id.discount_list);
        bannerLayout = findViewById(R.id.banner_layout);
        customParaLayout = findViewById(R.id.custom_para_layout);
        attributesLayout = findViewById(R.id.attributes_layout);
        attributesTitle = findViewById(R.id.attributes_title);
        attributesToggle = findViewById(R.id.attributes_toggle);
        attributesList = findViewById(R.id.attributes_list);
        attributesRecyclerView = findViewById(R.id.attributes_recyclerview);
        descriptionLayout3 = findViewById(R.id.description_container);
        descriptionTitleText = descriptionTitle = findViewById(R.id.description_title);
        expandDescIcon = findViewById(R.id.expand_description);
        descriptionWebView = webViewDescription = findViewById(R.id.description_webview);
        viewDescriptionText = findViewById(R.id.view_full_description_text);
        askQuestionLayout = findViewById(R.id.ask_question_layout);
        askQuestionText = askQuestion = findViewById(R.id.ask_question_text);
        shareTitleLayout = findViewById(R.id.share_layout);
        shareTitle = findViewById(R.id.share_title);
        descriptionLayout = findViewById(R.id.bottom_content_layout);
        scrollIdentifierLayout = findViewById(R.id.scroll_identifier_layout);
        adjHeightLayout = findViewById(R.id.adj_height_layout);
        buyLayout = findViewById(R.id.buy_layout);
        addToCartLayout = findViewById(R.id.add_to_cart_layout);
        buttonLayout2 = findViewById(R.id.buttons_layout);
        cartLayout = findViewById(R.id.cart_layout);
        cartIcon2 = findViewById(R.id.cart_icon_bottom);
        addToCartButton2 = findViewById(R.id.add_to_cart_button);
        // addCartText and cartButtonText share the main buy label; a few lines down,
        // addCartSecondaryText and addtocartLabel share the buy-now label.
        addCartText = cartButtonText = findViewById(R.id.add_cart_text);
        buyNowButton = findViewById(R.id.buy_now_button);
        addCartSecondaryText = addtocartLabel = findViewById(R.id.buy_now_text);
        buyWarningLayout = findViewById(R.id.buy_warning_layout);

        // The toolbar share icon and the share row both lead to shareProduct, and both cart icons
        // open CartActivity.
        shareButton.setOnClickListener(this::onShareIconClick);
        shareTitleLayout.setOnClickListener(this::onShareClick);
        sizeChartText.setOnClickListener(this::onSizeChartClick);
        askQuestionLayout.setOnClickListener(this::onAskQuestionClick);
        cartIcon.setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));
        cartIcon2.setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));
        // Hides the purchase and detail sections until showProductDetails calls this with true;
        // with the sticky button enabled the call changes nothing.
        setContentVisible(false);
        // Starts the product load only after every view it later touches has been bound.
        loadProductFromIntent();
    }

    /**
     * Click target of the back-in-stock email button; initOutOfStockViews attaches it only when
     * bactToStockFlagEnabled is set.
     */
    private void onSubscribeClick(View view) {
        subscribeBackInStock();
    }

    /**
     * Builds the banner widget from widgets.banner. A missing config, data, id, title, sort or
     * show key throws and the exception is only logged, so a partial banner config adds nothing
     * after the failing step.
     */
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

            // The layout becomes visible before the show flag is checked, so with show false only
            // the optional title row is added.
            bannerLayout.setVisibility(View.VISIBLE);

            // The title row needs both the widget's title flag and a non-empty name.
            boolean shouldShowTitle = banner.isShowTitle() && banner.getTitle().getString("name").length() > 0;
            if (shouldShowTitle) {
                View titleView = createTitleView(banner.getTitle(), false);
                bannerLayout.addView(titleView);
            }

            // parseMediaItems returns null when any item lacks a field, so one incomplete item
            // drops the whole banner list.
            List<ActionItem> items = parseMediaItems(banner.getDataJSONArray());

            com.qualaro.widget.addon.banner.BannerRecyclerView bannerView = new com.qualaro.widget.addon.banner.BannerRecyclerView(this);
            bannerView.setBanners(items, bannerJson, StoreUiHelper.getRandomColorRes());
            // Each tap first sends a "Banner Clicked" analytics event with the item's type, name
            // and value plus the app name, then opens the item as a deep link with "Banner" as its
            // source.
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


    /**
     * Shows the quantity discount table only for a non-empty discount list; a null and an empty
     * list both hide the list and its section.
     */
    private void setupBulkDiscounts() {

        if (currentProduct.getDiscountArrayList() != null) {
            if (currentProduct.getDiscountArrayList().size() > 0) {
                com.qualaro.robin.adapter.DiscountAdapter adp = new com.qualaro.robin.adapter.DiscountAdapter(this);
                if (currentProduct.getDiscountArrayList() != null) {
                    adp.setDiscounts(currentProduct.getDiscountArrayList());
                    discountList.setAdapter(adp);
                    adp.notifyDataSetChanged();
                    // Sized after the adapter is set and notified, so the helper works on the
                    // filled rows of a list that sits inside the page's scroll view.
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

    /**
     * Refreshes the stock state and buy labels first, then decides whether the floating buy bar
     * shows; showProductDetails calls this near its end.
     */
    private void refreshStockState() {

        updateStockAndPrice();
        updateStickyBar();
    }

    /**
     * Adds one titled HTML block per item of widgets.customPara.data; an error on one item ends
     * the loop and leaves the blocks already added in place.
     */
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
                // A viewport meta tag is prefixed so the configured content scales to the device
                // width.
                webView.loadDataWithBaseURL(null, "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> "
                        + item.getString("content"), "text/html", "utf-8", null);

                titleText.setText(item.getString("title"));
                customParaLayout.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a pincode lookup: only status "success" saves the pincode and lists mediaItems,
     * which the calling task parsed from this same response; any other status shows the invalid
     * pincode dialog, and a missing status key is only logged.
     */
    private void applyPincodeDetails(JSONObject response) {
        try {
            if (response.getString("status").equals("success")) {
                // Closes the keyboard the pincode field opened before the entry row is hidden.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                searchInput.clearFocus();

                newPincodeLayout.setVisibility(View.GONE);

                actionsLayout.setVisibility(View.VISIBLE);
                headerText.setText(customerId);
                // Saving the pincode makes the next product page start with it, because onCreate
                // reads it back.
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


    /**
     * Lists the configured promises from widgets.deliveryPromise.data, each with an available flag
     * and a message; a missing key leaves the list empty and is only logged.
     */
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


    /**
     * Builds the description page and configures its WebView; showProductDetails calls this after
     * setupImageGallery, which sets hasVideo, read here to choose the layer type.
     */
    private void loadDescriptionHtml() {
        try {
            descriptionTitleText.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getDescriptionTitle()));
            try {
                if (!"".equals(titleTextColor)) {
                    descriptionTitleText.setTextColor(Color.parseColor(titleTextColor));
                }
                // selectedIndex is applied as a text size in sp; the default 0 keeps the size from
                // the layout.
                if (selectedIndex != 0) {
                    descriptionTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, selectedIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With allowEmptyDescription true, as it is by default, this branch also runs for an
            // empty description.
            if (allowEmptyDescription || currentProduct.description.length() != 0) {
                String addCommonCode = StringUtils.getExtraHtml();
                String descriptionHtml;
                String sytle = "";

                // A configured customCss replaces the default stylesheet entirely instead of
                // adding to it.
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

                // A full HTML document keeps its own structure and gets the style and extra markup
                // inserted before its </head>; anything else is wrapped in a minimal document with
                // a UTF-8 charset and a device-width viewport.
                if (currentProduct.description.contains("</body>") && currentProduct.description.contains("</head>")) {
                    descriptionHtml = currentProduct.description.replace("</head>", sytle + addCommonCode + "</head>");
                } else {
                    descriptionHtml = "<!doctype html><html><head>" +
                            "<meta charset=\"UTF-8\">" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />" +
                            sytle + "</head>" +
                            "<body>" + currentProduct.description + addCommonCode + "</body></html>";
                }

                // Arabic turns on right-to-left; only a bare <body> tag matches, so a supplied
                // document whose body tag carries attributes keeps its own direction.
                if (StringUtils.getLanguageCode().equalsIgnoreCase("ar")) {
                    descriptionHtml = descriptionHtml.replaceAll("<body>", "<body dir=\"rtl\">");
                }

                descriptionHtml = descriptionHtml.replaceAll("\"//cdn.shopify", "\"https://cdn.shopify");
                descriptionHtml = descriptionHtml.replaceAll("src=\"//", "src=\"https://");
                descriptionHtml = descriptionHtml.replaceAll("src=\"http://", "src=\"https://");

                try {
                    String gesture = "gesture=\"media\"";

                    // Only markup that contains an iframe has gesture="media" replaced by
                    // allow="autoplay"; other descriptions are left as they are.
                    if (descriptionHtml.contains(gesture) && descriptionHtml.contains("<iframe")) {
                        descriptionHtml = descriptionHtml.replace(gesture, "allow=\"autoplay\"");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Copied into a final local so the click listener and the page-finished callback
                // below can capture it.
                final String finalDescriptionHtml = descriptionHtml;

                FrameLayout viewFullDescLayout = (FrameLayout) findViewById(R.id.view_full_description_layout);
                // The full-description screen receives the same processed HTML and opens it in
                // HTMLActivity.
                viewFullDescLayout.setOnClickListener(view -> openHtmlPage(finalDescriptionHtml, view));

                descriptionWebView.setWebChromeClient(new WebChromeClient());

                // JavaScript and DOM storage are on for embedded content, file access stays off,
                // the cache is not used, and mixed http content is always allowed.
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

                // Layer choice: a gallery with video uses no layer, disableSoftLayerMode uses a
                // hardware layer, and otherwise software rendering applies; the scroll view always
                // gets the same type as the WebView.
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
                        message += " The page cannot be loaded.";
                        alertDialog.setTitle("SSL Certificate Error");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> handler.cancel());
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
                            // tel: links open the dialer with the number filled in; other URLs go
                            // through NavigationUtils on API 21 and above and are dropped below
                            // it.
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

                // TEXT_AUTOSIZING needs API 19; older devices keep the default layout algorithm.
                if (Build.VERSION.SDK_INT >= 19) {
                    descriptionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                }
                descriptionWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

                expandDescIcon.setOnClickListener(view -> toggleDescription(view));

                // With isAutoSelect the visible description is filled later by
                // loadFullDescription, which first reads the height rendered in the test view; the
                // other branch loads straight into the visible WebView.
                if (isAutoSelect) {
                    // Renders the description in a hidden WebView first and hands it over once loaded
                    WebView testWebView = (WebView) findViewById(R.id.test_webview);
                    testWebView.setVisibility(View.GONE);
                    testWebView.setWebChromeClient(new WebChromeClient() {
                    });

                    testWebView.setWebViewClient(new WebViewClient() {
                        private void revealWhenLoaded(WebView testWebView, WebView tempWebView, String descriptionHtml) {
                            // The visibility check lets this run once: the first call makes the
                            // test view visible, so a later finished page, such as the one the
                            // reload below triggers, is ignored.
                            if (testWebView.getVisibility() != View.VISIBLE) {
                                testWebView.setVisibility(View.VISIBLE);
                                loadFullDescription(tempWebView, descriptionHtml);
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // The one-second delay comes before loadFullDescription reads the test
                            // view's content height.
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

                    // Loaded without a base URL; the visible WebView later gets the base URL
                    // StringUtils.getBaseUrl builds from the product handle.
                    testWebView.loadDataWithBaseURL(null, descriptionHtml, "text/html; charset=utf-8", "UTF-8", null);
                    testWebView.reload();
                } else {

                    final String encoding = "UTF-8";

                    // In the direct load, relative links resolve against the base URL built from
                    // the product handle.
                    descriptionWebView.loadDataWithBaseURL(StringUtils.getBaseUrl(currentProduct.handle), descriptionHtml, "text/html; charset=utf-8", encoding, "");

                    // viewFullDescription, true by default, decides the full-description link in
                    // this branch; in the other branch loadFullDescription decides it by content
                    // height.
                    if (viewFullDescription) {
                        viewFullDescLayout.setVisibility(View.VISIBLE);
                    } else {
                        viewFullDescLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // An empty description with allowEmptyDescription false hides both the WebView and
                // its container.
                descriptionWebView.setVisibility(View.GONE);
                descriptionLayout3.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The bottom add-to-cart and buy-now clicks share addToCartOrCheckout; updateStockAndPrice
     * attaches these handlers only while the product is in stock.
     */
    private void onAddToCartClick(View view) {
        addToCartOrCheckout();
    }

    /**
     * When the product has a structured description list, that widget replaces the HTML
     * description: the WebView, its container and the bottom content layout are hidden.
     */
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
                // descriptionLayout is the bottom content layout; showRelatedProducts,
                // showRecentlyViewed and loadCrossSell set it visible again when they add rows.
                descriptionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isFromCart = false;

    Context appContext;

    ImageView cartIcon2;
    ImageView overlayImageView;

    boolean hideWishlist = false;

    boolean isQuantityEnabled = false;
    LinearLayout optionsLayout;

    FontEditText pincodeInput;
    String addToCartLabel;

    FrameLayout addToCartLayout2;
    FontTextView buyNowText;

    /**
     * Set from the product_handle extra; FetchProductTask sends it along with productId.
     */
    String productHandle = "";
    /**
     * Set when the intent carries access_denied_text; updateStockAndPrice then relabels and
     * disables both buy buttons, and canChangeQuantity refuses the stepper.
     */
    boolean accessDenied = false;
    Boolean hideDescriptionTitle;
    FontTextView dispatchTimeText;

    /**
     * Shows the dispatch time as HTML in the accent colour; an empty string hides the row.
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
     * Switches between the pincode entry row and the saved-pincode row. Every input path (Done
     * key, check button, change link) updates customerId and calls this method again, which
     * re-evaluates the rows and, for a non-empty pincode, starts a delivery lookup.
     */
    private void setupPincodeLayout() {
        RelativeLayout pincodeLayout = findViewById(R.id.pincode_input_layout);
        newPincodeLayout = findViewById(R.id.new_pincode_layout);
        actionsLayout = findViewById(R.id.existing_pincode_layout);

        pincodeInput = findViewById(R.id.pincode_edittext);
        headerText = findViewById(R.id.pincode_textview);

        TextView clearText = findViewById(R.id.change_pincode_textview);
        Button button = findViewById(R.id.check_button);

        // An empty pincode shows the entry row; any other value is shown as text and starts
        // LoadProductDetailsTask, whose result fills the delivery list.
        if (customerId.length() == 0) {
            newPincodeLayout.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.GONE);
        } else {
            headerText.setText(customerId);
            new LoadProductDetailsTask().execute();

            newPincodeLayout.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.VISIBLE);
        }

        // The listeners are set again on every call; each set replaces the previous listener, so
        // they do not pile up.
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
                    customerId = pincodeInput.getText().toString();
                    StoreUiHelper.savePincode(ProductDetailsActivity.this, customerId);
                    setupPincodeLayout();
                    // Return true to indicate the action was handled
                    return true;
                }
                // Let other actions pass through to their default behavior
                return false;
            }
        });
        // The check button reads the shared pincode field through noteEdit.
        button.setOnClickListener(v -> {
            applyNoteText(v);
                }
        );

        // The change link clears the pincode, which brings back the entry row.
        clearText.setOnClickListener(v ->{
            clearSelectedOption(v);
        });
    }


    /**
     * Sets up the plus/minus stepper when the plus_minus_button flag is on: the add card shows
     * first, its first tap adds a unit to the cart and swaps in the quantity card, and later taps
     * go through incrementQuantity and decrementQuantity.
     */
    private void setupQuantityControls() {

        try {
            if (isQuantityEnabled) {
                buyOptionsContainer.setVisibility(View.VISIBLE);
                // The stepper counts from zero, so the first incrementQuantity in the add card's
                // click makes the quantity 1.
                currentProduct.quantity = 0;
                FrameLayout minusContainer = findViewById(R.id.minus_container);
                FrameLayout plusContainer = findViewById(R.id.plus_container);
                // Contact-for-price products keep the add card but label it for the enquiry form,
                // and its click opens that form instead of adding.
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

                // Runs after the add card is made visible, so a product carrying the
                // hide-buy-button tag still ends with its buy areas hidden.
                hideBuyButtonIfTagged();

                addCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (isContactForPrice()) {

                                showDynamicForm();

                            } else {
                                // canAddMoreQuantity checks stock, access and the cart limit
                                // before the product's own incrementQuantity, which may also
                                // refuse; only a true result reaches the cart.
                                if (canAddMoreQuantity(currentProduct)) {
                                    if (currentProduct.incrementQuantity()) {
                                        // A successful add also sends the add-to-cart event when
                                        // cartFlag is set; the logger below records the add in
                                        // either case.
                                        if (CartHelper.addToCart(currentProduct, MyApplicationKt.Companion.getInstance().getRobinSettings(), appContext)) {
                                            trackProductView(cartFlag);
                                            showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductAddedKey(), appContext.getString(R.string.toast_cart_product_added)));
                                        }
                                        CartEventLogger.logAddToCart(currentProduct);
                                        // The shown quantity is read back from the cart, so it
                                        // reflects what CartHelper actually stored.
                                        currentProduct.quantity = CartHelper.getCartQuantity(currentProduct, cartHelper);
                                        quantityText.setText(currentProduct.quantity.toString());
                                        addCard.setVisibility(View.GONE);
                                        quantityCard.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.quantityLimitReachedKey(), appContext.getString(R.string.toast_product_quantity_limit_reached)));
                                }

                                // The badge is refreshed after both outcomes, including a refused
                                // add.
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
     * Fetches delivery details for productId and the pincode off the main thread; onPostExecute
     * runs on the main thread, so it can fill mediaItems and update views. A null response changes
     * nothing.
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
                // mediaItems must be filled before applyPincodeDetails runs, because that method
                // lists it.
                mediaItems=ProductParser2.parse(productJson);
                applyPincodeDetails(productJson);
            }
        }
    }

    /**
     * Applies quantity discount tiers to the selling price, for KartRocket stores only. Every tier
     * whose minimum the current quantity reaches is applied in list order, so the last matching
     * tier wins: with tiers of 5 units at 90 and 10 units at 80, a quantity of 12 gives 80, while
     * 3 units match no tier and keep the current selling price.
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
     * Puts the hidden product behind a custom option value into the cart: a decoded variant id of
     * "0" is skipped, a product already in the cart has its quantity raised, and otherwise it is
     * added.
     */
    private void addCustomizerOption(OptionValue optionValue){
        try {
            Product hiddenProduct = optionValue.getHiddenProduct();

            if (hiddenProduct != null) {
                String variantId = StoreUiHelper.decodeVariantId(hiddenProduct.optionString);

                if (variantId.equals("0")) {
                    return;
                }

                if (CartHelper.isInCart(hiddenProduct, cartHelper)) {
                    if (FeatureFlags.productCustomizerEnabled) {
                        // With the customizer on, the option's own quantity is added to the cart
                        // quantity, e.g. 2 in the cart plus 6 gives 8; without it each call adds
                        // one unit.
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

    /**
     * Toggles the specification list; the icon shows add while it is collapsed and remove while it
     * is expanded.
     */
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
        try {
            // Only dynamically priced custom options with a selection count. With the customizer
            // flag their quantities are summed into one combined value; without it each selected
            // value goes to the cart on its own through addCustomizerOption.
            if (FeatureFlags.customProductOptionsEnabled) {
                String optionVariantId = "";
                int optionQuantity = 0;
                for (ProductOption productOption : currentProduct.options) {
                    if (productOption.isCustomOption() && productOption.isDynamicPricing()) { // check if it is a custom option
                        if (productOption.getSelectedOptionValue() != null) {
                            // accumulate option quantity
                            if (FeatureFlags.productCustomizerEnabled) {
                                // Each option quantity is multiplied by the product quantity: "2"
                                // with 3 units adds 6, and a second value of "1" makes the sum 9.
                                // A non-numeric quantity throws and ends the whole pass.
                                optionQuantity = optionQuantity + (Integer.parseInt(productOption.getSelectedOptionValue().getQuantity()) * currentProduct.quantity);
                                // Only the last selected value's variant id is kept, and the
                                // combined option value below is built with it.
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
                        // Also runs when nothing was selected, then with a quantity of 0 and an
                        // empty variant id.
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

    /**
     * Fills the image pager: with no extra images the main image becomes the only entry and is
     * stored back on the product, and with several a thumbnail indicator row tracks the current
     * page.
     */
    private void setupImageGallery() {
        try {

            List<Product.Media> productImages = new ArrayList<>();
            if (currentProduct.getExtraImages() == null) {
                productImages.add(new Product.Media(currentProduct.getImageUrl()));
                currentProduct.setExtraImages(productImages);
            } else if (currentProduct.getExtraImages().size() == 0) {
                productImages.add(new Product.Media(currentProduct.getImageUrl()));
                currentProduct.setExtraImages(productImages);
            } else if (currentProduct.getExtraImages().size() > 1) {
                productImages = currentProduct.extraImages;
                // The indicator is a horizontal auto-measured list with one entry per image,
                // starting at the first.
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
                // hasVideo ends true as soon as any entry has a video source; loadDescriptionHtml
                // reads it next to choose the WebView layer type.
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
            // Players the adapter creates are collected so pauseAllPlayers can stop them; putAll
            // replaces an earlier player at the same position.
            imageAdapter.setPlayerViewsListener(new ProductImageAdapter.PlayerViewsListener() {
                @Override
                public void onPlayerViews(HashMap<Integer, PlayerView> newViews) {
                    playerViews.putAll(newViews);
                }
            });

            try {
                // A positive static imageHeight fixes the pager height in pixels; the default -1
                // keeps the layout height.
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
     * Entry point of both buy buttons. Checks run in order: a selected Bold subscription leaves
     * the tap to the subscription controller, contact-for-price opens the form, an item already in
     * the cart opens the cart, and only then do the platform rules run.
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

            // Shopify and StoreHippo validate with canAddToCart; a null quantity means the
            // quantity field was emptied and is reported, and zero or less becomes 1.
            if (AppConfig.STORE_PLATFORM.equals("Shopify") || AppConfig.STORE_PLATFORM.equals("StoreHippo")) {

                if (canAddToCart()) {
                    if (currentProduct.getQuantity() != null) {
                        if (currentProduct.getQuantity() < 1) {
                            currentProduct.setQuantity(1);
                        }
                        addToCart();
                    } else {
                        new MessageDialog().show(this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.invalid_quantity_message));
                    }
                }
            } else if (AppConfig.STORE_PLATFORM.equals("KartRocket") || AppConfig.STORE_PLATFORM.equals("Opencart")) {
                // KartRocket and Opencart validate with validateOptions, which also shows the
                // already-in-cart dialog when needed.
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
                // WooCommerce needs every option chosen; a product without options is added with
                // its option fields cleared, and an item already in the cart shows a dialog
                // instead of a second add. Other platforms do nothing here.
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

    /**
     * Opens the processed description in HTMLActivity, titled with the configured label without
     * colons and upper-cased, e.g. "Description:" becomes "DESCRIPTION".
     */
    private void openHtmlPage(String html, View view) {
        Intent i = new Intent(this, HTMLActivity.class);
        i.putExtra("title", StringUtils.fetchTranslation(ProductLabels.INSTANCE.getHtmlPageTitle()).replace(":", "").toUpperCase());
        i.putExtra("html", html);
        startActivity(i);
    }

    /**
     * Shows a variant's images. A single image already present in the product gallery only moves
     * the pager and indicator to it and keeps the current adapter; otherwise the pager is rebuilt
     * with the given list.
     */
    private void loadProductImages(List<String> imageUrls) {
        try {
            List<Product.Media> productImages = new ArrayList<>();
            if (AppConfig.STORE_PLATFORM.equals("KartRocket")) {
                for (int j = 0; j < imageUrls.size(); j++) {
                    String imgUrl = imageUrls.get(j).toString();
                    // KartRocket images on its S3 host are routed through the store's image fetch
                    // service at width 512, with the part from the host name onward URL-decoded; a
                    // decoding failure keeps the original URL.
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

            // The indicator is created here when setupImageGallery built none, which it does only
            // for more than one image.
            if (imageIndicatorAdapter == null) {
                CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this, CustomLinearLayoutManager.HORIZONTAL, false);
                layoutManager.setAutoMeasureEnabled(true);
                thumbnailList.setLayoutManager(layoutManager);
                imageIndicatorAdapter = new ImageIndicatorAdapter(this);
            }
            thumbnailList.setVisibility(View.VISIBLE);
            if (productImages.size() == 1) {
                int position = currentProduct.findImagePosition(productImages.get(0).url);
                // With viaEnabled the thumbnails hide and the pager is still rebuilt with the
                // single image; a position of -1 also falls through to the rebuild.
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

    /**
     * Opens the web review form for this app and product in the in-app browser, with "Product
     * Details" as the source.
     */
    private void openReviewWebView() {

        try {
            String queryParams = "appid="
                    + AppConfig.APP_ID +
                    "&productid=" +
                    currentProduct.getProductID();
            String urlToOpen = AppConfig.BASE_API_URL + "/v1/review/post/webview?" + queryParams;

            String header = "";

            // With Loox, looxClosePage makes onResume refetch the reviews once the browser closes
            // and then clear the flag.
            if (FeatureFlags.looxEnabled) {
                header = "  ";
                FeatureFlags.looxClosePage = true;
            }

            NavigationUtils.openBrowser(URI.create(urlToOpen), header, this, "Product Details");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    FontTextView optionsLabelText;

    public static JSONObject productSettings;
    boolean hasLoaded = false;
    String reviewCountPlaceholder;

    public RelativeLayout ratingLayout;
    boolean isVariantChanged;

    AttributesAdapter attributesAdapter;
    boolean isImageZoomEnabled = true;
    FontEditText noteInput;
    String pendingSku;
    FontTextView qrcodeLabelText;

    /**
     * Shows a recently viewed products section using the provided product list.
     *
     * Filters out the current product and renders the section only when items remain.
     */
    private void showRecentlyViewed(List<Product> recentList) {
        try {
            HorizontalRecyclerView horizontalRecyclerView = new HorizontalRecyclerView(this);
            List<Product> entries = new ArrayList<>();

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
                // isBackInStock is true by default, which routes the row through
                // populateHorizontalView and recommendationConfig.
                if (isBackInStock) {
                    populateHorizontalView(horizontalRecyclerView, recentList, StoreUiHelper.getRandomColorRes());

                } else
                    horizontalRecyclerView.setOptions(recentList, StoreUiHelper.getRandomColorRes());
                descriptionLayout.addView(horizontalRecyclerView);
                horizontalRecyclerView.setHasFixedSize(true);

                // recentList was reassigned above, so this effectively final copy is what the
                // anonymous listener can capture.
                List<Product> shownList = recentList;
                horizontalRecyclerView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemEventListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Opening another product starts a new page and finishes this one, so the
                        // stack does not grow by one page per tap.
                        Intent in = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                        Product purchasedProduct = shownList.get(position);
                        in.putExtra("source", "Recently Viewed");
                        in.putExtra("productID", purchasedProduct.getProductID());
                        startActivity(in);
                        finish();
                    }

                    @Override
                    public void onItemLongClick(int position) {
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
                descriptionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once every option has a value, joins the non-custom selections into a Shopify variant title.
     * Options S and Red give " S / Red /", and the substring drops the leading space and the
     * trailing " /" to leave "S / Red"; with quantity breaks on and 3 units, S becomes "S 3+".
     */
    private void updateSelectedOptionsTitle() {
        if (currentProduct.isAllOptionsSelected()) {
            String selectedOptions = "";
            for (ProductOption option : currentProduct.getOptions()) {
                if (option.isCustomOption())
                    continue;
                String optionValue = option.getSelectedOptionValue().getName();
                if (FeatureFlags.quantityBreaksEnabled && currentProduct.quantity > 1) {
                    optionValue = optionValue + " " + currentProduct.quantity + "+";
                }
                selectedOptions += " " + optionValue + " /";
            }
            if (selectedOptions.length() > 0) {
                // Only Shopify maps the title to a variant; on other platforms the joined title is
                // not used.
                if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                    selectVariant(selectedOptions.substring(1, selectedOptions.length() - 2).trim());
                }
            }
        }
    }

    /**
     * Builds the short attribute rows, each turned on by a productSettings flag and shown only
     * when the product has the value. Titles come from widgets.shortDescription, replaced by a
     * non-empty translation; a missing shortDescription throws, and the rows gathered before it
     * still show because the adapter is set after the catch.
     */
    private void setupProductAttributes() {
        ArrayList<HashMap<String, String>> attributesList = new ArrayList<>();
        // creating new HashMap
        HashMap<String, String> map = new HashMap<>();
        try {
            if (productSettings.has("brand") && productSettings.getBoolean("brand")) {
                if (currentProduct.getVendor() != null && currentProduct.getVendor().length() > 0) {
                    map = new HashMap<>();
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
                    map.put("Title", this.labelsJson.getJSONObject("shortDescription").getString("model"));
                    map.put("Value", currentProduct.getModel());
                    attributesList.add(map);
                }
            }

            // availableQuantity shows only an in-stock or out-of-stock text, while
            // displayAvailableQuantity further down shows the count itself.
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
        // A new adapter and layout manager are built on every call; refreshVariantSelection calls
        // this again after each variant change.
        attributesLayoutManager = new CustomLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        attributesLayoutManager.setAutoMeasureEnabled(true);
        attributesRecyclerView.setLayoutManager(attributesLayoutManager);
        attributesAdapter = new AttributesAdapter(this, attributesList);
        attributesRecyclerView.setAdapter(attributesAdapter);
    }

    /**
     * Sends the add-to-cart event only when the flag is true; callers pass cartFlag, which starts
     * false. A guest is sent with an empty customer id.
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

    /**
     * Toggles the description WebView and swaps the add/remove icon to match.
     */
    private void toggleDescription(View v) {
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
                if (!boldSubscriptionController.isReady()) {
                    currentProduct.customAttributes = boldSubscriptionController.buildSubscriptionAttributes(currentProduct);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a subscription choice only once the controller is ready; otherwise, and on any
     * exception, it answers false so normal adding goes ahead.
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

    /**
     * Syncs the typed-quantity field with the cart and installs the clamp. For an item in the cart
     * the field shows the cart quantity and is locked; otherwise it stays editable.
     */
    private void setupQuantityInput() {
        try {
            Integer quantity = CartHelper.getCartQuantity(currentProduct, cartHelper);
            if (CartHelper.isInCart(currentProduct, cartHelper)) {
                // A cart quantity of zero or less is shown as 1, and the product takes that value.
                if (quantity <= 0) {
                    quantityInput.setText(String.valueOf(1));
                    currentProduct.setQuantity(Integer.parseInt(quantityInput.getText().toString()));
                } else
                    quantityInput.setText(quantity.toString());

                quantityInput.setEnabled(false);
            } else {
                quantityInput.setEnabled(true);
            }
            // With more than one unit the typed value is clamped to stock, e.g. 8 typed with 5
            // available gives 5 and anything below 1 gives 1, then the tier price is reapplied.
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

            // The field only gets its click, Done and watcher handling while stock is above zero.
            if (currentProduct.getAvailableQuantity() > 0) {
                quantityInput.setSelectAllOnFocus(true);
                quantityInput.setOnClickListener(v -> {
                    focusQuantityInput(v);
                });
                quantityInput.setOnEditorActionListener(this::onQuantityEditorAction);
                if (quantityWatcher != null) quantityInput.removeTextChangedListener(quantityWatcher);
                quantityWatcher = new TextWatcher() {
                    // Clamps the typed quantity to the stock and cart limits
                    private void applyQuantityText() {
                        try {
                            quantityInput.setCursorVisible(true);
                            if (quantityInput.getText().length() > 0) {
                                Integer _quantity = Integer.parseInt(quantityInput.getText().toString());
                                // No stock left: the watcher removes itself before writing, so its
                                // own setText does not run it again, and the field locks at 1.
                                if (currentProduct.getAvailableQuantity() <= 0) {

                                    quantityInput.removeTextChangedListener(this);
                                    quantityInput.setText("1");
                                    quantityInput.setEnabled(false);
                                    currentProduct.setQuantity(1);

                                } else if (_quantity > currentProduct.getAvailableQuantity()) {
                                    // Writing the clamped value fires the watcher again; the
                                    // second pass finds the value within range and stores it.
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
                                // An emptied field leaves the quantity null, which
                                // addToCartOrCheckout reports as an invalid quantity.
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
                            // afterTextChanged already runs on the main thread, where
                            // runOnUiThread executes the action at once.
                            runOnUiThread(() -> applyQuantityText());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                };
                quantityInput.addTextChangedListener(quantityWatcher);
            }
            // The sticky widget receives the updated product when it is enabled.
            if (isStickyEnabled)
                refreshCart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the pincode typed in the shared field and re-runs setupPincodeLayout, which starts the
     * lookup for a non-empty value.
     */
    private void applyNoteText(View v) {
        customerId = noteEdit.getText().toString();
        setupPincodeLayout();
    }


    private void clearSelectedOption(View v) {
        customerId = "";
        setupPincodeLayout();
    }

    /**
     * Adds a related-products title and horizontal row to the bottom content layout from
     * FeatureFlags.relatedProducts; a null or empty list hides that layout.
     */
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
            // emailNotifyChecked is true by default, routing the row through
            // populateHorizontalView so recommendationConfig applies.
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
                    Product purchasedProduct = products.get(position);
                    // Items opened from this row carry the source "Recently Viewed", the same as
                    // items from the recently viewed row.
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
                    refreshCart();
                }

                @Override
                public void onItemSelected(Product product) {

                }
            });
            descriptionLayout.setVisibility(View.VISIBLE);

        } else {
            descriptionLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the average rating when product reviews are enabled. A product that arrives without a
     * rating triggers a review fetch, whose result is copied into currentProduct before the rating
     * row, count and links to the review list are set.
     */
    private void setupReviews() {
        try {
            if (!FeatureFlags.productReviewsEnabled) return;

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
                            if (product.getReviews() != null && product.getReviews().size() > 0) {
                                currentProduct.setReviews(product.getReviews());
                            }
                            currentProduct.setReviewCount(product.getReviewCount());
                            currentProduct.setAverageRating(product.getAverageRating());

                            if (currentProduct.getAverageRating() > 0) {
                                ratingBar.setScore(currentProduct.getAverageRating());
                                ratingBar.setVisibility(View.VISIBLE);
                                ratingLayout.setVisibility(View.VISIBLE);
                                // The count replaces the placeholder inside currency itself, e.g.
                                // 12 reviews show " (12) "; since currency is changed in place, a
                                // later success finds no placeholder left and keeps the first
                                // count.
                                currency = currency.replace(reviewCountPlaceholder, currentProduct.getReviewCount().toString());
                                ratingCountText.setText(" (" + currency + ") ");
                                ratingBar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The review screen reads the product from the static
                                        // ReviewFragmentKt.product, so it is set before the
                                        // activity starts.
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
            // The write-review button and the offer text both open the review form, going through
            // checkJudgeMeReviews first when judgemeValidationEnabled is set.
            writeReviewButton.setOnClickListener(this::onWriteReviewClick);
            offerText.setOnClickListener(this::onReviewButtonClick);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    boolean isWishlisted = false;
    boolean autoScrollEnabled = true;
    boolean imageChangeEnabled = true;
    ImageButton shareButton;
    LinearLayout buyNowButton;
    FrameLayout adjHeightLayoutPlaceholder, scrollIdentifierLayout;
    private Boolean hasReviewed;
    int buttonColor;

    FontEditText emailInput2;
    boolean showWriteReviewButton;

    /**
     * Picks the buy label under Bold subscriptions: pre-order wins over subscription, and with
     * neither, or without a status, the fallback comes back unchanged. Missing translations fall
     * back to "Pre Order" and "Complete Subscription".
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
     * Inflates a section title from headerType: "left" uses the left template, "centre" and
     * "default" the centred one, with "centre" hiding its background line. Any other value leaves
     * the views unset, the next call throws, and null is returned.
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
                titleLayout.findViewById(R.id.bg_line).setVisibility(View.GONE);
            } else if (section.getString("headerType").equals("default")) {
                titleLayout = View.inflate(this, R.layout.template_title_center, null);
                title = titleLayout.findViewById(R.id.tv_title_center);
                viewmore = titleLayout.findViewById(R.id.viewmore_textview);
                viewmore.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            }

            title.setText(section.getString("name"));
            viewmore.setVisibility(View.GONE);
            // fontSize must be an integer string such as "16"; anything else throws and the method
            // returns null.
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

            // fontType "bold" also makes the hidden view-more text bold; the title is bold either
            // way.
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
     * Shows the floating buy bar only while the in-page marker lies below the visible area and no
     * keyboard is open. With the visible area ending at 1800 and the marker at 2400 the bar shows;
     * once scrolling moves the bottom past 2400 it hides.
     */
    private void updateStickyBar() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);
        float otherLayoutY = scrollIdentifierLayout.getY();
        // isAcceptingText is true while a text field such as the quantity or pincode field is
        // connected to the keyboard.
        if (otherLayoutY <= scrollBounds.bottom || imm.isAcceptingText()) {
            addToCartLayout.setVisibility(View.GONE);
        } else {
            addToCartLayout.setVisibility(View.VISIBLE);
        }
        hideBuyButtonIfTagged();
    }

    /**
     * Plus button: needs stock and access, then the product's own incrementQuantity decides, a
     * false result showing the limit toast. An item already in the cart is updated in place with a
     * quantity toast; otherwise it is added.
     */
    private void incrementQuantity(View view) {
        try {
            if (canChangeQuantity(currentProduct)) {
                if (currentProduct.incrementQuantity()) {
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
                StoreUiHelper.updateCartBadge(appContext, activity);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the variant's HTML message in the message row; an empty message hides it.
     */
    private void updateVariantMessage() {
        try {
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
     * Finds the variant whose title matches the selection, ignoring case, and copies its id,
     * stock, quantity, sku, barcode and message onto currentProduct; only the first match applies.
     * A variant with images replaces the gallery and main image while imageChangeEnabled is on.
     */
    private void selectVariant(String selectedOptionTitle) {
        for (ProductVariant variant : currentProduct.getVariants()) {
            String variantTitle = variant.getVariantTitle().toLowerCase();
            if (variantTitle.equalsIgnoreCase(selectedOptionTitle.toLowerCase())) {
                // optionString holds the chosen variant id, which the back-in-stock request later
                // decodes.
                currentProduct.optionString = variant.variantId;
                currentProduct.optionTitle = selectedOptionTitle;
                currentProduct.isStockAvailable = variant.isStockAvailable();
                currentProduct.availableQuantity = variant.availableQuantity;

                currentProduct.sku = variant.sku;
                currentProduct.barcode = variant.barcode;

                currentProduct.variantBasedMessage = variant.variantBasedMessage;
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


    /**
     * Minus button: when the product's decrementQuantity succeeds, reaching 0 removes the item
     * from the cart and swaps back to the add card, while any other value updates the cart line.
     */
    private void decrementQuantity(View v) {
        try {
            if (canChangeQuantity(currentProduct)) {
                if (currentProduct.decrementQuantity()) {
                    if (currentProduct.getQuantity() == 0) {
                        CartHelper.removeFromCart(currentProduct);
                        showToast(StringUtils.fetchTranslation(AlertKeys.INSTANCE.cartProductRemovedKey(), appContext.getString(R.string.toast_cart_product_removed)));
                        addCard.setVisibility(View.VISIBLE);
                        quantityCard.setVisibility(View.GONE);
                        // Labels are refreshed only after a removal, because the buy label depends
                        // on whether the item is still in the cart.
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

    /**
     * Opens the contact-for-price form with the product's title and id as its arguments.
     */
    private void showDynamicForm() {
        // Create and show the dynamic form dialog
        DynamicFormDialog dialog = new DynamicFormDialog();
        FragmentManager fm = getSupportFragmentManager();

        // Pass product details to the dialog
        Bundle bundle = new Bundle();
        bundle.putString("product_title", currentProduct.name);
        bundle.putString("product_id", currentProduct.productID);
        dialog.setArguments(bundle);
        dialog.show(fm, "DynamicFormDialog");
    }

    /**
     * Final add step after validation: the option data the cart needs is set per platform, then
     * the event and subscription attributes are applied, and then CartHelper adds the item.
     */
    private void addToCart() {
        if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
            // Shopify products with options take the matching variant through
            // updateSelectedOptionsTitle; a null option list clears the option string and title.
            if (currentProduct.getOptions() != null) {
                if (currentProduct.getOptions().size() > 0) {
                    updateSelectedOptionsTitle();
                }
            } else {
                currentProduct.setOptionString("");
                currentProduct.setOptionTitle("");
            }
        } else if (AppConfig.STORE_PLATFORM.equals("KartRocket") || AppConfig.STORE_PLATFORM.equals("Opencart")) {
            // KartRocket and Opencart store the option string that buildOptionString assembles
            // from the current selections.
            currentProduct.setOptionString(buildOptionString());
        } else if (AppConfig.STORE_PLATFORM.equals("WooCommerce") && extraOptionsJson.length() > 0) {
            currentProduct.extra_values = extraOptionsJson.toString();
        }
        trackProductView(cartFlag);
        applySubscriptionAttributes();

        if (CartHelper.addToCart(currentProduct, cartHelper, appContext)) {

            try {
                // After a successful add, autoCartNavigate false shows a success message, while
                // true or a missing key opens the cart.
                if (productSettings.has("autoCartNavigate")) {
                    if (!productSettings.getBoolean("autoCartNavigate"))
                        new MessageDialog().show(this, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.getPopupTitle(), getResources().getString(R.string.popup_title_message)), StringUtils.fetchTranslation(ProductLabels.INSTANCE.getAddCartSuccessMessage(), getResources().getString(R.string.addcart_success_message)));
                    else
                        startActivity(new Intent(this, CartActivity.class));
                } else
                    startActivity(new Intent(this, CartActivity.class));

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The button then relabels for an item in the cart and the badge count updates.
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
        // Hidden products of custom options are added after the main item, whether or not the main
        // add succeeded.
        addCustomOptionsToCart();
    }

    /**
     * Opens the review form right after the page loads when the write-review flag is on and
     * widgets.review.source_to_show_review_form is one of the sources SplashActivityKt lists;
     * request code 101 makes onActivityResult refetch the reviews.
     */
    private void openReviewForm() {
        try {
            if (productSettings.has("showWriteReviewButton"))
                showWriteReviewButton = productSettings.getBoolean("showWriteReviewButton");

            if (!showWriteReviewButton) return;

            if (labelsJson.has("review")) {
                JSONObject reviewObj = labelsJson.getJSONObject("review");

                if (reviewObj.has("source_to_show_review_form")) {
                    String sourceToShowReviewForm = reviewObj.getString("source_to_show_review_form");

                    if (SplashActivityKt.Companion.getReviewFormSources().contains(sourceToShowReviewForm)) {
                        Intent intent = new Intent(this, ProductReviewActivityKt.class);
                        intent.putExtra("productID", currentProduct.getProductID());
                        setResult(101, intent);
                        startActivityForResult(intent, 101);
                        DialogHelper.BackNavigator.applyTransition(this);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides both review entry points when showWriteReviewButton is false; a missing flag keeps the
     * previous value, which starts false.
     */
    private void hideReviewButton() {
        try {
            if (productSettings.has("showWriteReviewButton"))
                showWriteReviewButton = productSettings.getBoolean("showWriteReviewButton");

            if (!showWriteReviewButton) {
                offerText.setVisibility(View.GONE);
                writeReviewButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Plays the wishlist heart; showProductDetails calls this a second after finding the product
     * in the wishlist.
     */
    private void stopLoading() {
        loadingAnimation.playAnimation();
    }

    /**
     * Helper method to update MRP, discount, and selling price
     */
    private void updatePrices() {
        // KartRocket and Opencart first rebuild the selling price from the selected option prices.
        if (AppConfig.STORE_PLATFORM.equals("KartRocket") || AppConfig.STORE_PLATFORM.equals("Opencart")) {
            recalculateSellingPrice();
        }

        Float mrp = currentProduct.getRetailPrice();
        Float price = currentProduct.getSellingPrice();
        // The struck-through retail price and the percentage show only when the retail price is
        // non-zero, not below the selling price, and the percentage comes out positive: 50 and 40
        // give (50 - 40) / 50 × 100 = 20, while equal prices give 0 and hide both.
        if (mrp != price && mrp.floatValue() != 0 && !(mrp < price)) {
            DecimalFormat df = new DecimalFormat("#");
            df.setRoundingMode(RoundingMode.CEILING);
            retailPriceText.setVisibility(View.VISIBLE);
            // hasReviewed true hides only the percentage and keeps the struck price.
            if (hasReviewed) {

                discountText2.setVisibility(View.GONE);
            } else {
                discountText2.setVisibility(View.VISIBLE);
            }

            retailPriceText.setText(PriceFormatter.formatPrice(mrp));
            sellingPriceText.setText(PriceFormatter.formatPrice(price));
            float discount = (mrp - price) / mrp * 100;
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

        // The selling price is written in every case.
        sellingPriceText.setText(PriceFormatter.formatPrice(price));

    }


    /**
     * Resolves which product to show, in this order: a deep link's id parameter, the productID
     * extra, the product_handle extra, and otherwise the product FeatureFlags holds as selected.
     * Without network a no-internet dialog offers a retry that reaches this method again through
     * onRetry.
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
                    // A failed handle lookup shows a not-found dialog whose positive button closes
                    // the page; a null result leaves the shimmer running.
                    ApiClient.fetchProduct("product_handle", productHandle, new ApiCallback<Product>() {
                        @Override
                        public void onError(String error) {
                            hideLoading();
                            MessageDialog dialog = new MessageDialog();
                            dialog.show(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message), getResources().getString(R.string.product_not_found_message), true);
                            dialog.setDismissCallback(new MessageDialog.DismissCallback() {
                            });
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
                            if (result != null) {
                                currentProduct = result;
                                showProductDetails();
                                hideLoading();
                            }
                        }
                    });

                } else {
                    // The selected product is shown without any network fetch.
                    currentProduct = FeatureFlags.getSelectedProduct();
                    hideLoading();
                    showProductDetails();
                }
                // Runs right after the load starts, not after it finishes, so on the fetched paths
                // the pincode lookup may start before the product is on screen.
                setupPincodeLayout();
            }, 200);
        } else
            StoreUiHelper.showNoInternetDialog(this, this, "");
    }

    /**
     * Opens reviews either in the web form when reviewsWebView is set, or in
     * ProductReviewActivityKt with request code 101.
     */
    private void openReviews() {
        try {
            if (FeatureFlags.reviewsWebView) {
                openReviewWebView();
            } else {
                Intent intent = new Intent(this, com.qualaro.robin.kotlin.ui.productreview.activity.ProductReviewActivityKt.class);
                intent.putExtra("productID", currentProduct.getProductID());
                setResult(101, intent);
                startActivityForResult(intent, 101);
                DialogHelper.BackNavigator.applyTransition(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the KartRocket/Opencart option string and sets the option title as a side effect.
     * Pairs take the form "optionId":"valueId" joined by ^,^, and checkbox options list their
     * values in brackets: option 12 with value 34 and option 13 with value 56 give
     * "12":"34"^,^"13":"56", and named options S and Red give the title Size: S^,^Color: Red.
     */
    private String buildOptionString() {
        if (currentProduct.getOptions().size() == 0) {
            currentProduct.setOptionTitle("");
            return "";
        }

        StringBuilder builder = new StringBuilder();

        // Start with the separately selected option, if any
        if (cartService != null && cartService.getSelectedOptionValue() != null) {
            // cartService's selection is written first, ahead of the product's own options.
            builder.append(String.format("\"%s\":\"%s\"^,^", cartService.getProductOptionId(), cartService.getSelectedOptionValue().getProductOptionValueId()));
        }

        String optionTitles = "";
        String optionValue = "";
        for (ProductOption option : currentProduct.getOptions()) {

            if (option.getOptionType().equals(ProductOption.OptionType.CHECK_BOX) && option.getSelectedOptionValues() != null) {
                if (option.getSelectedOptionValues().size() == 0) continue;
                builder.append(String.format("\"%s\":[", option.getProductOptionId()));

                for (OptionValue currentOptionValue : option.getSelectedOptionValues()) {
                    builder.append(String.format("\"%s\"^,^", currentOptionValue.getProductOptionValueId()));
                }

                // optionValue is taken from the whole builder minus its trailing ^,^ after each
                // selected option, so the value returned is the one computed at the last selected
                // option.
                optionValue = builder.substring(0, builder.length() - 3).trim() + "]";

            } else {
                if (option.getSelectedOptionValue() != null) {
                    optionTitles = optionTitles + option.getName() + ": " + option.getSelectedOptionValue().getName() + "^,^";
                    builder.append(String.format("\"%s\":\"%s\"^,^", option.getProductOptionId(), option.getSelectedOptionValue().getProductOptionValueId()));
                    optionValue = builder.substring(0, builder.length() - 3).trim();
                }
            }
        }

        // Set the option title
        if (optionTitles.length() > 0) {
            // Checkbox selections add no title; the three characters cut off are the trailing ^,^.
            String optionTitle = optionTitles.substring(0, optionTitles.length() - 3).trim();
            currentProduct.setOptionTitle(optionTitle);
        } else {
            currentProduct.setOptionTitle("");
        }

        return optionValue;
    }

    public static boolean isRunning;
    FontTextView ratingText;
    Dialog reviewDialog;
    FrameLayout contentLayout;
    FontEditText reviewMessageInput;
    FontEditText reviewTitleInput;
    FontTextView subtitleText;
    FontTextView priceText;
    FontTextView comparePriceText;
    LinearLayout addToCartButton2;
    Boolean isAvailable;

    /**
     * Fetches the product JSON for productId and variantId off the main thread, then on the main
     * thread parses its variants and hands them to bindProductJson; a null response changes
     * nothing.
     */
    public class FetchProductVariantsTask extends AsyncTask<String, Integer, Void> {
        JSONObject productJson;

        @Override
        protected Void doInBackground(String... params) {
            ProductDetailsActivity activity = ProductDetailsActivity.this;
            productJson = ApiClient.fetchProductJson(activity.productId, activity.variantId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            JSONObject json = productJson;
            if (json != null) {
                ProductDetailsActivity.this.productVariants = ProductParser2.parseVariants(json);
                ProductDetailsActivity.this.bindProductJson(productJson);
            }
        }
    }

    /**
     * Toggles the wishlist. Signed-in users with the wishlist service enabled update the server
     * first and the local wishlist only on success; everyone else changes only the local wishlist.
     * Analytics events are sent right away in both cases.
     */
    private void onWishlistClick(View view) {
        if (!isWishlisted) {
            wishlistIcon.addAnimatorUpdateListener(animator -> {});
            wishlistIcon.playAnimation();
            wishlistIcon.pauseAnimation();
            wishlistIcon.setProgress(0.5F);
            wishlistIcon.playAnimation();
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
            // isWishlisted flips immediately, before any server answer, so a quick second tap
            // takes the remove path.
            isWishlisted = true;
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
                // The CleverTap removal event is sent only on the local path.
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
            // These run right away in every case; the service's success callback repeats them.
            isWishlisted = false;
            wishlistIcon.cancelAnimation();
            wishlistIcon.setAnimation(R.raw.heart_animation);
        }
    }

    /**
     * Posts the review dialog's fields; success closes the dialog and refetches the reviews,
     * failure shows the review error, and without network the dialog registers "SubmitReview" so
     * onRetry calls this again.
     */
    private void submitReview() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            JSONObject object = new JSONObject();
            showLoading();
            try {
                object.put("appid", AppConfig.APP_ID);
                object.put("author", authorInput.getText().toString());
                object.put("email", emailInput.getText().toString());
                object.put("productId", productId);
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
                    try {
                        ProductDetailsActivity.this.hideLoading();
                        MessageDialog messageDialog = new MessageDialog();
                        LocalizationActivity activity = ProductDetailsActivity.this;
                        messageDialog.show(activity, activity.getResources().getString(R.string.title_message_text),
                                ProductDetailsActivity.this.getResources()
                                .getString(R.string.review_error));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(JSONObject response) {
                    ProductDetailsActivity.this.hideLoading();
                    ProductDetailsActivity.this.reviewDialog.dismiss();
                    LocalizationActivity activity = ProductDetailsActivity.this;
                    StoreUiHelper.showToast(activity, activity.getResources().getString(R.string.thanks_for_review));
                    ProductDetailsActivity.this.fetchProductReviews();
                }
            });
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "SubmitReview");
        }
    }

    /**
     * Fetches the product by id; success replaces currentProduct and renders it, and an error
     * hides the content and shows a not-found dialog whose positive button closes the page. A null
     * product changes nothing.
     */
    private void loadProduct(String id) {
        try {
            ApiClient.fetchProduct("productID", id, new ApiCallback<Product>() {
                @Override
                public void onError(String errorMessage) {
                    hideLoading();
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.show(
                            ProductDetailsActivity.this,
                            getResources().getString(R.string.popup_title_message),
                            getResources().getString(R.string.product_not_found_message),
                            true
                    );
                    contentLayout.setVisibility(View.GONE);
                    messageDialog.setDismissCallback(new MessageDialog.DismissCallback() {});
                    messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {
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
                public void onSuccess(Product product) {
                    if (product != null) {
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

    /**
     * Either button hides the shimmer; the positive one opens the cart with the clear-top and
     * clear-task flags.
     */
    private void showNoInternetCartDialog() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.showConfirmation(this, getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.no_internet_message));
        messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onPositive() {
                ProductDetailsActivity.this.hideLoading();
                Intent intent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ProductDetailsActivity.this.startActivity(intent);
            }

            @Override
            public void onNegative() {
                ProductDetailsActivity.this.hideLoading();
            }
        });
    }

    /**
     * A configured toolbar cart icon URL replaces the drawable and gets the square custom size;
     * the icon's parent must use LinearLayout params, otherwise the cast throws and only the log
     * records it.
     */
    private void loadToolbarCartIcon() {
        try {
            if (!AppConfig.TOOLBAR_CART_ICON.isEmpty()) {
                Glide.with(this).load(AppConfig.TOOLBAR_CART_ICON).into(cartIcon);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cartIcon.getLayoutParams();
                layoutParams.width = layoutParams.height = AppConfig.CUSTOM_CART_BUTTON_SIZE;
                cartIcon.setLayoutParams(layoutParams);
                cartIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            cartIcon.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void focusQuantityInput(View view) {
        quantityInput.requestFocus();
        quantityInput.setCursorVisible(true);
    }

    /**
     * Styles the discount label from FeatureFlags.discountText: android_product_detail_font_size
     * in sp, font_type "bold", and a non-empty text_bg_color with small padding; each key is
     * optional.
     */
    private void applyDiscountTextStyle(FontTextView view) {
        if (FeatureFlags.discountText != null) {
            try {
                new JSONObject();
                JSONObject discountText = FeatureFlags.discountText;
                if (discountText.has("android_product_detail_font_size")) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, discountText.getInt("android_product_detail_font_size"));
                }
                if (discountText.has("font_type") && discountText.getString("font_type").equalsIgnoreCase("bold")) {
                    view.setTypeface(view.getTypeface(), Typeface.BOLD);
                }
                if (discountText.has("text_bg_color")) {
                    String color = discountText.getString("text_bg_color");
                    if (!color.isEmpty()) {
                        view.setBackgroundColor(Color.parseColor(color));
                        view.setPadding(5, 2, 5, 2);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows a full-screen translucent dialog with the instalment image; back or the close icon
     * dismisses it.
     */
    private void showQuadPayPopup(String imageUrl) {
        try {
            Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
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
            dialog.getWindow().setAttributes(params);
            closeButton.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops playback on each collected video player without releasing it; null views are skipped.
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
     * The Done action hides the keyboard and the cursor and consumes the event; other actions fall
     * through.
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

    /**
     * Tells the user the item is already in the cart; the positive button opens the cart, and
     * either button hides the shimmer.
     */
    private void showAlreadyInCartDialog() {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.show(this, getResources().getString(R.string.popup_title_oops),
                getResources().getString(R.string.product_already_exist_message));
        messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {
            @Override
            public void onPositive() {
                ProductDetailsActivity.this.hideLoading();
                Intent intent = new Intent(ProductDetailsActivity.this, CartActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ProductDetailsActivity.this.startActivity(intent);
            }

            @Override
            public void onNegative() {
                ProductDetailsActivity.this.hideLoading();
            }
        });
    }

    /**
     * Shows the loading shimmer; hideLoading reverses it.
     */
    private void showLoading() {
        setLoadingVisible(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {}
        }, 200L);
    }

    /**
     * Same custom icon treatment as loadToolbarCartIcon, for the bottom bar's cart icon;
     * showProductDetails calls it when the buy bar is frozen.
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
        if (FeatureFlags.judgemeValidationEnabled) {
            checkJudgeMeReviews();
        } else {
            openReviews();
        }
    }

    private void showToast(String message) {
        try {
            StoreUiHelper.showToast(this, message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the shimmer only when it is hidden or stopped, so repeated show calls do not restart
     * it.
     */
    private void setLoadingVisible(boolean visible) {
        try {
            if (visible) {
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

    /**
     * Shows or hides the purchase and detail sections together; showing also loads the toolbar
     * cart icon and applies the write-review flag. isLoaded is true by default.
     */
    private void setContentVisible(boolean visible) {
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
            checkJudgeMeReviews();
        } else {
            openReviews();
        }
    }

    /**
     * Logs a social_share event, then offers a plain-text share built by ShareTextBuilder through
     * the system chooser; each step fails on its own without stopping the other.
     */
    private void shareProduct() {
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

    /**
     * Shows the write-review button only when showWriteReviewButton is true; a missing flag keeps
     * the previous value.
     */
    private void updateReviewButtonVisibility() {
        try {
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
            // onPause is looked up by name, so any failure is only logged.
            Class.forName("android.webkit.WebView").getMethod("onPause", null).invoke(descriptionWebView, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideRatingLayout() {
        if (shouldHideRatingLayout()) {
            ratingLayout.setVisibility(View.GONE);
        }
    }

    private void onShareClick(View view) {
        shareProduct();
    }

    /**
     * Registers an email back-in-stock alert for the selected variant, decoded from optionString,
     * and shows the server's message or error as a toast.
     */
    private void subscribeBackInStock() {
        try {
            showLoading();
            String variantId = StoreUiHelper.decodeVariantId(currentProduct.optionString);
            String email = alertEmailInput.getText().toString();
            JSONObject object = new JSONObject();
            object.put("variant_id", variantId);
            object.put("product_id", currentProduct.getProductID());
            object.put("email", email);
            object.put("alert_type", "email");
            ApiClient.postJson(AppConfig.BASE_API_URL + "/subscribe_backtostock_alert?appid=" + AppConfig.APP_ID, object,
                    new ApiCallback<JSONObject>() {
                @Override
                public void onError(String errorMessage) {
                    ProductDetailsActivity.this.hideLoading();
                    StoreUiHelper.showToast(ProductDetailsActivity.this, errorMessage);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    ProductDetailsActivity.this.hideLoading();
                    try {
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

    /**
     * Binds the out-of-stock views on first use, then shows the email alert form only for an
     * out-of-stock product while bactToStockFlagEnabled is set.
     */
    private void updateBackInStockLayout() {
        try {
            if (backInStockLayout == null) {
                initOutOfStockViews();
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

    /**
     * With Bold subscriptions on, creates the controller for the current product and relabels the
     * buy buttons whenever it reports a change.
     */
    private void initBoldSubscription() {
        if (FeatureFlags.boldSubscriptionEnabled) {
            (boldSubscriptionController = new BoldSubscriptionController(this, this, currentProduct)).onSubscriptionChanged = () -> onSubscriptionUpdated();
        }
    }

    // Rebuilds the selling price from the base price and the dynamically priced selected options
    private void recalculateSellingPrice() {
        // The price is reset to the base sellingPrice on every call, so repeated calls never stack
        // option adjustments. With a base of 20.0, one selected "-" option of 5.0 and one "+"
        // option of 3.0, the result is 18.0. With null options it returns before updatePrices,
        // so the price views are not refreshed.
        ProductDetailsActivity.currentProduct.setSellingPrice(sellingPrice);
        if (ProductDetailsActivity.currentProduct.getOptions() == null) {
            return;
        }
        // Any price prefix other than "-", including an empty one, adds the value's price.
        for (ProductOption option : ProductDetailsActivity.currentProduct.getOptions()) {
            if (option.getSelectedOptionValue() != null && option.isDynamicPricing()) {
                Product product = ProductDetailsActivity.currentProduct;
                if (option.getSelectedOptionValue().getPricePrefix().equals("-")) {
                    product.setSellingPrice(product.getSellingPrice() - option.getSelectedOptionValue().getSellingPrice());
                } else {
                    product.setSellingPrice(product.getSellingPrice() + option.getSelectedOptionValue().getSellingPrice());
                }
            }
        }
        updatePrices();
    }

    FontEditText textInput;

    /**
     * Loads the cross-sell row for this product; hasLoaded picks the top set of views only when it
     * is true.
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

            // The cart's product ids are stored in currentVariant and later sent with add-to-cart
            // events.
            currentVariant = CartHelper.getCartProductIds(cartHelper);

            // Findify stores use the "product" page type, all others "product_page".
            String pageType = FeatureFlags.findifyEnabled ? "product" : "product_page";
            String url;
            try {
                // Signed-in users add their customer id; if building the URL throws, it is rebuilt
                // without that parameter.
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
                        // widget false means a plain product list for the horizontal row; true
                        // means a list of widgets appended to the bottom content layout. A
                        // response without the widget key only stops the spinner.
                        if (jsonResponse.has("widget")) {
                            if (!jsonResponse.getBoolean("widget")) {
                                final List<Product> list = ProductParser.parseProducts(jsonResponse);
                                // A null or empty product list hides the cross-sell frame.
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
                                                Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                                                Product product = list.get(pos);
                                                // Opening an item starts a new page tagged "Cross
                                                // Sell Cart" and closes this one.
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
                                            StoreUiHelper.updateCartBadge(appContext, activity);
                                            refreshCart();
                                        }

                                        @Override
                                        public void onItemChecked(Product product, boolean checked) {
                                            StoreUiHelper.updateCartBadge(appContext, activity);
                                            refreshCart();
                                        }

                                        @Override
                                        public void onItemSelected(Product product) {

                                        }
                                    });

                                }

                            } else {
                                final ArrayList<Product.ProductMedia> products = ProductParser.parseWidgets(jsonResponse);
                                RecyclerView recyclerView = new RecyclerView(ProductDetailsActivity.this);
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
                    // A failed request hides the whole frame.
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
     * Re-derives the variant after an option change. autoScrollEnabled doubles as the
     * found-a-variant flag: it is cleared first and set only when the joined selection matches a
     * variant title, and updateStockAndPrice shows the sold-out label while it is false.
     */
    private void refreshVariantSelection() {

        autoScrollEnabled = false;

        // The base price is restored first, so a previous variant's price never carries over.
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
            // Same joining as updateSelectedOptionsTitle, so " S / Red /" becomes "S / Red"; while
            // any option is unselected the title stays empty.
            selectedVariant = selectedVariant.substring(1, selectedVariant.length() - 2);
        }

        for (ProductVariant variant : currentProduct.getVariants()) {
            String variantTitle = variant.getVariantTitle();
            if (!variantTitle.equalsIgnoreCase(selectedVariant)) continue;

            autoScrollEnabled = true;
            // Stock labels and attributes refresh before the variant prices are copied in; the
            // Shopify option listener calls updatePrices right after this method to show them.
            updateStockAndPrice();
            setupProductAttributes();
            updateVariantMessage();
            currentProduct.setSellingPrice(variant.getSellingPrice());
            currentProduct.setRetailPrice(variant.getRetailPrice());
            break;
        }

        // A complete selection with no matching variant still refreshes the labels, which then
        // read sold out.
        if (selectedVariant.length() > 0 && !autoScrollEnabled) {
            updateStockAndPrice();
            updateVariantMessage();
            setupProductAttributes();
        }

        // EMI options are requested again because their amount depends on the selling price.
        if (FeatureFlags.isShopifyEmiEnabled) {
            loadEmiOptions();
        } else {
            emiContainer.setVisibility(View.GONE);
        }

        if (isStickyEnabled) refreshCart();

    }

    /**
     * Shows recently viewed products read through CartHelper.getProducts, newest timestamp first,
     * refreshed with current server data; it needs an open database and at least one stored row.
     */
    private void loadRecentlyViewed() {
        try {
            final List<Product> recentProducts = cartHelper.isOpen() ? CartHelper.getProducts(" ORDER BY timestamp DESC", cartHelper) : null;
            if (recentProducts == null || recentProducts.size() == 0) return;

            String productIds = "";
            for (Product product : recentProducts) {
                productIds += product.getProductID() + ",";
            }
            // Ids are joined with commas and the trailing one is cut, so 7 and 3 give "7,3".
            productIds = productIds.substring(0, productIds.length() - 1).trim();

            ApiClient.fetchProducts(productIds, new ApiClient.ProductListCallback() {
                @Override
                public void onProductsLoaded(List<Product> products, List<Product> list) {
                    // Each stored product matched by id in the second list takes its shipping
                    // time, type, tags, options, handle, prices and stock; a stored image is kept
                    // unless it is empty.
                    for (Product recent : recentProducts) {
                        for (Product fetched : list) {
                            if (!recent.getProductID().equals(fetched.getProductID())) continue;

                            recent.setShippingTime(fetched.getShippingTime());
                            recent.setProductType(fetched.getProductType());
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

                            // The stored selling price only goes down: a stored 120 against a
                            // fetched 100 becomes 100, while a stored 90 stays.
                            if (recent.getSellingPrice() > fetched.getOriginalSellingPrice()) {
                                recent.setSellingPrice(fetched.getOriginalSellingPrice());
                            }
                            recent.setRetailPrice(fetched.getRetailPrice());
                            recent.setDiscountArrayList(fetched.getDiscountArrayList());
                            float price = 0.0f;
                            Boolean discountApplied = false;

                            // Bulk tiers apply as in applyDiscountPrice, the last tier the stored
                            // quantity meets winning, and the result is used only when it is below
                            // the original selling price.
                            if (recent.getDiscountArrayList() != null && recent.getDiscountArrayList().size() != 0) {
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

                    // Only stored products whose id also appears in the first list are kept, in
                    // the stored newest-first order.
                    for (int i = 0; i < size; i++) {
                        Product recent = listOutOfStockProducts.get(i);
                        for (Product fetched : products) {
                            if (recent.getProductID().equals(fetched.getProductID())) {
                                productList.add(recent);
                            }
                        }
                    }

                    if (productList.size() > 0) {
                        // showOutofStockProducts appends the remaining stored products after them.
                        if (FeatureFlags.showOutofStockProducts) {
                            try {
                                List<Product> outOfStock = new ArrayList<>();
                                outOfStock.addAll(recentProducts);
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
     * Stores the current product through CartHelper.insertProduct; when a row for its id already
     * exists it is deleted first, so the product keeps a single row.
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
     * True when every non-optional option has a value; optional options may stay empty.
     */
    private boolean hasAllOptionsSelected(Product product) {
        for (ProductOption option : product.getOptions()) {
            if (option.getSelectedOptionValue() == null && !option.getOptional()) return false;
        }
        return true;
    }

    /**
     * Shopify and StoreHippo validation: an out-of-stock product fails without a message,
     * incomplete options show a message, and an item already in the cart fails.
     */
    private boolean canAddToCart() {
        MessageDialog dialog = new MessageDialog();
        boolean valid = true;

        if (!currentProduct.isStockAvailable()) return false;

        if (!currentProduct.isAllOptionsSelected()) {
            dialog.show(this,
                    getResources().getString(R.string.popup_title_message),
                    getResources().getString(R.string.invalid_option_message));
            dialog.setCallback(new MessageDialog.AlertDialogCallback() {
                @Override
                public void onPositive() { }

                @Override
                public void onNegative() { }
            });
            valid = false;
        } else if (CartHelper.isProductInCart(currentProduct, cartHelper)) {
            valid = false;
            if (FeatureFlags.boldSubscriptionEnabled) {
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
                        if (option.isRequired()) {
                            if (option.getType().equalsIgnoreCase("checkbox")) {
                                try {
                                    if (option.getSelectedOptionValues() == null || option.getSelectedOptionValues().size() == 0) {
                                        try {
                                            dialog.show(this,
                                                    getResources().getString(R.string.popup_title_message),
                                                    getResources().getString(R.string.invalid_option_message));
                                            return false;
                                        } catch (Exception e) {
                                            valid = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    // A checkbox option whose values cannot be read is skipped.
                                }
                            } else if (option.getSelectedOptionValue() == null) {
                                try {
                                    dialog.show(this,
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

    JSONObject recommendationConfig;
    FrameLayout productLayout;
    FontTextView contactTitle;
    ProductOption dpoOption;

    /**
     * This method is used to get the latest stock status and price and update the buy buttons respectively
     */
    private void updateStockAndPrice() {
        System.out.println("available quantity---" + ProductDetailsActivity.currentProduct.getAvailableQuantity());
        // Three states decide the buy label, colour and clicks: no matching variant
        // (autoScrollEnabled false after refreshVariantSelection) reads sold out, in stock reads
        // the buy or view-in-cart label, and out of stock reads the out-of-stock label and hides
        // the price and cart icons. In both unavailable states the button clicks do nothing.
        if (!autoScrollEnabled) { // product is sold out

            pendingSku = getResources().getString(R.string.sold_out_button_title);
            addCard.setVisibility(View.VISIBLE);
            quantityCard.setVisibility(View.GONE);
            if (!AppConfig.OUT_OF_STOCK_COLOR.isEmpty()) {
                buttonColor = Color.parseColor(AppConfig.OUT_OF_STOCK_COLOR);
            } else {
                buttonColor = getResources().getColor(R.color.out_of_stock_color);

            }
            addToCartButton2.setOnClickListener(view -> {

            });
            buyNowButton.setOnClickListener(view -> {

            });

        } else if (ProductDetailsActivity.currentProduct.isStockAvailable()) {
            pendingSku = buyButtonTitle;
            buttonColor = Color.parseColor(AppConfig.BUY_BUTTON_COLOR);
            setPriceVisibility(cartButtonsLayout, true);
            // An item already in the cart gets addToCartLabel, the text addToCartOrCheckout checks
            // to open the cart; with the stepper its quantity card shows the cart quantity.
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
            addToCartButton2.setOnClickListener(view -> onAddToCartClick(view));
            buyNowButton.setOnClickListener(view -> onBuyClick(view));

        } else {
            pendingSku = StringUtils.fetchTranslation(ProductTranslationKeys.INSTANCE.getOutOfStockKey(), getResources().getString(R.string.out_of_stock_text));
            setPriceVisibility(cartButtonsLayout, false);
            if (!AppConfig.OUT_OF_STOCK_COLOR.isEmpty()) {
                buttonColor = Color.parseColor(AppConfig.OUT_OF_STOCK_COLOR);
            } else {
                buttonColor = getResources().getColor(R.color.out_of_stock_color);

            }
            cartIcon.setVisibility(View.GONE);
            cartIcon2.setVisibility(View.GONE);
            addToCartButton2.setOnClickListener(view -> {

            });
            buyNowButton.setOnClickListener(view -> {

            });
        }
        // Contact-for-price overrides every state's label; otherwise a Bold pre-order or
        // subscription label may replace it.
        if (isContactForPrice()) {
            pendingSku = StringUtils.fetchTranslation(PriceTranslationKeys.INSTANCE.getContactForPriceKey(), appContext.getString(R.string.contact_for_price));
        } else {
            pendingSku = resolveSubscriptionLabel(pendingSku);
        }

        displayPrice = pendingSku;
        // The label and colour are applied 50 ms later on the shared handler. Because the runnable
        // reads the displayPrice and buttonColor fields, it shows the values of the latest call,
        // and when it runs it clears every other pending post.
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                buyNowButton.setBackgroundColor(buttonColor);
                addToCartButton2.setBackgroundColor(buttonColor);

                addCartText.setText(displayPrice);
                addCartSecondaryText.setText(displayPrice);
                handler.removeCallbacks(this);
                handler.removeCallbacksAndMessages(null);

                // Access-denied pages always end with the denied label and both buttons disabled,
                // whatever the stock state.
                if (accessDenied) {
                    String accText = StringUtils.fetchTranslation(ProductTranslationKeys.INSTANCE.getAccessDeniedKey(), getResources().getString(R.string.access_denied));
                    addCartText.setText(accText);
                    addCartSecondaryText.setText(accText);
                    addToCartButton2.setEnabled(false);
                    buyNowButton.setEnabled(false);
                }

                if (FeatureFlags.lockedRouteHidePrice) {
                    descriptionLayout2.setVisibility(View.INVISIBLE);
                }

            }
        };
        handler.postDelayed(updateRunnable, 50);

        if (FeatureFlags.boldSubscriptionEnabled && boldSubscriptionController != null) {
            boldSubscriptionController.refresh();
        }
        updateBackInStockLayout();
        // With the stepper, an out-of-stock product greys its add card, shows the out-of-stock
        // label and makes its click do nothing.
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
     * KartRocket/Opencart check: buildOptionString runs first so the option title matches the
     * selection being checked. Missing options and unavailable options show messages, an item
     * already in the cart shows the dialog, and all three cases fail.
     */
    private boolean validateOptions() {
        try {
            buildOptionString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ProductDetailsActivity.currentProduct.isKRAllOptionsSelected()) {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.show(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message),
                    getResources().getString(R.string.invalid_option_message));
            return false;
        } else if (ProductDetailsActivity.currentProduct.isStockAvailable() && ProductDetailsActivity.currentProduct.isAllOptionsAvailable()) {
            if (CartHelper.isInCart(ProductDetailsActivity.currentProduct, cartHelper)) {
                showAlreadyInCartDialog();
                return false;
            }
            return true;
        } else {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.show(ProductDetailsActivity.this, getResources().getString(R.string.popup_title_message),
                    getResources().getString(R.string.option_outofstock_message), false);

            return false;
        }
    }

    /**
     * Lists the product's specification attributes; spec_min_enabled starts them collapsed behind
     * the toggle. With none, the list hides while its title keeps the layout's visibility.
     */
    private void setupAttributes() {
        if (ProductDetailsActivity.currentProduct.getAttributes() != null) {
            if (ProductDetailsActivity.currentProduct.getAttributes().size() > 0) {
                attributesTitle.setVisibility(View.VISIBLE);
                attributesList.setVisibility(View.VISIBLE);
                AttributeAdapter mAttributeAdapter = new AttributeAdapter(ProductDetailsActivity.this);
                mAttributeAdapter.setAttributes(ProductDetailsActivity.currentProduct.getAttributes());
                attributesList.setAdapter(mAttributeAdapter);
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
     * Asks the server whether reviews are active for the product: active opens the review form,
     * and inactive shows the configured warning, filled from the resource string when empty;
     * errors are ignored.
     */
    private void checkJudgeMeReviews() {
        try {
            ApiClient.checkJudgeMeReviewStatus(ProductDetailsActivity.currentProduct.getProductID(), new ApiCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isReviewActive) {
                    if (isReviewActive) {
                        openReviews();
                    } else {
                        if (FeatureFlags.judgeme_response_msg.isEmpty()) {
                            FeatureFlags.judgeme_response_msg = getResources().getString(R.string.judgeme_warning_message);
                        }
                        new MessageDialog()
                                .show(ProductDetailsActivity.this, getResources().getString(R.string.title_message_text),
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
     * Turns banner data into ActionItems; every field is required and aspectRatio is parsed from a
     * string, so any gap returns null for the whole list.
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
                aItem.setAspectRatio(Double.valueOf(obj.getString("aspectRatio")));
                mItems.add(aItem);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mItems;
    }

    /**
     * Uses recommendationConfig when one is set, otherwise the plain row options.
     */
    void populateHorizontalView(HorizontalRecyclerView horizontalRecyclerView, List<Product> products, int
            source) {
        try {
            if (recommendationConfig != null) {
                horizontalRecyclerView.setOptionsWithConfig(products, source, recommendationConfig,
                        null);
            } else {
                horizontalRecyclerView.setOptions(products, source);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the option selector and wires it per platform; each listener writes the choice into
     * currentProduct's options and then refreshes price, stock and quantity.
     */
    void setupOptionsView() {

        if (ProductDetailsActivity.currentProduct.getOptions() == null) {
            optionsLayout.setVisibility(View.GONE);
        } else {
            if (ProductDetailsActivity.currentProduct.getOptions().size() > 0) {
                optionsLayout.setVisibility(View.VISIBLE);

                String addFieldColor = "";
                try {

                    // A missing options widget is only logged, and the additional-info colour
                    // stays empty.
                    if (labelsJson.getJSONObject("options").has("additional_info_color")) {
                        addFieldColor = labelsJson.getJSONObject("options").getString("additional_info_color");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HorizontalOptionsAdapter mAdapter = new HorizontalOptionsAdapter(ProductDetailsActivity.this, currentProduct, hasSizeChart, additionalConfig, addFieldColor, "ProductDetails");

                try {
                    // gridLayoutEnabled and columnCount are both required once the options widget
                    // exists; a missing one is logged and the list layout stays.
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
                                    // Standard Shopify options set the value, take its stock,
                                    // rebuild the variant title and then re-derive variant, price
                                    // and quantity, in that order.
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
                                        refreshVariantSelection();
                                        updatePrices();
                                        setupQuantityInput();
                                    } else { // custom variant
                                        // Custom options keep their choices in customAttributes,
                                        // keyed by option name.
                                        if (currentProduct.customAttributes == null) {
                                            currentProduct.customAttributes = new JSONObject();
                                        }

                                        if (productOption.getType().equalsIgnoreCase("checkbox")) { // checkbox

                                            // Checkbox values toggle on each tap, and an empty
                                            // optionValueName removes the option's attribute.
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

                                            // vjr_hidden_products holds the hidden-product
                                            // entries; it is taken out and rebuilt so the tapped
                                            // value's entry can be dropped and the remaining
                                            // selections written back.
                                            if (currentProduct.customAttributes.has("vjr_hidden_products")) {
                                                hiddenArray = currentProduct.customAttributes.getJSONArray("vjr_hidden_products");
                                                if (productOption.getOptionValues().get(position).getHiddenProduct() != null) {
                                                    currentProduct.customAttributes.remove("vjr_hidden_products");
                                                }
                                            }

                                            if (productOption.getOptionValues().get(position).getHiddenProduct() != null) {
                                                for (int i = 0; i < hiddenArray.length(); i++) {
                                                    // The entry is matched by option_value against the
                                                    // hidden product's optionTitle, and only the first
                                                    // match is removed.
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
                                            currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(optionValue);

                                            currentProduct.customAttributes.put(productOption.getName(), optionValue.getName());
                                            currentProduct.setCustomAttributesForHiddenProducts(optionValue, productOption, false, null);

                                        }
                                        updateStockAndPrice();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                // A null option or value clears that option's selection and the
                                // option title.
                                updatePrices();
                                ProductDetailsActivity.currentProduct.setOptionTitle("");
                                currentProduct.getOptions().get(optionIndex).setSelectedOptionValue(null);
                            }
                            if (isStickyEnabled) {
                                refreshCart();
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


                    // dpoOption stays null until a "Dpo" option is found.
                    mAdapter.setDpoOption(dpoOption);

                    mAdapter.setOptionEventListener(new HorizontalOptionsAdapter.OptionEventListener() {
                        @Override
                        public void onTextEntered(ProductOption productOption,
                                                  OptionValue optionValue,
                                                  int optionIndex) {
                            if (productOption != null && optionValue != null) {
                                // Tapping the value that is already selected clears it; the
                                // comparison is by identity.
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
                                    // isImageZoomEnabled, true by default, makes the picked
                                    // value's quantity the available stock.
                                    if (isImageZoomEnabled) {
                                        ProductDetailsActivity.currentProduct.setAvailableQuantity(optionValue.getQuantity());
                                    }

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

                // Sized after the notify, so it measures the option rows inside the scroll view.
                StoreUiHelper.fitListViewToContent(optionsList);

            } else {
                optionsLayout.setVisibility(View.GONE);
                // Without options, the size chart link shows only when the size chart image string
                // is longer than two characters.
                if (hasSizeChart) {
                    if (ProductDetailsActivity.currentProduct.getSizechartImage().length() > 2) {
                        sizeChartText.setVisibility(View.VISIBLE);
                    } else {
                        sizeChartText.setVisibility(View.GONE);
                    }
                }

            }
        }
    }

    FontTextView dispatchView;
    DatabaseHelper dbHelper;
    FontTextView discountView;
    FontTextView productBrand;
    WebView webViewDescription;
    FontTextView emiTextView;
    ProductItemAdapter productItemAdapter;
    RecyclerView attributeRecyclerView;
    TextView titleTextView;
    CustomLinearLayoutManager customLayoutManager;
    FrameLayout imageViewContainer;
    FrameLayout buyLayout;
    FontTextView outOfStockButton;
    String cartButtonLabel;
    FontEditText pinCodeEditText;
    FontEditText quantityNumber;
    FontTextView askQuestion;
    FontTextView quantityTextView;
    FontEditText emailIdEditText;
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
    FontTextView discountTitle;
    FontTextView estText;
    LinearLayout customHorizontalLayout;
    FontTextView addtocartLabel;
    LinearLayout emiLayout;
    FontTextView garmentTitle;
    FontTextView descriptionTitle;
    LinearLayout shareTitleLayout;
    ProductDescriptionListWidget descriptionListView;
    LinearLayout stickyAddToCartLayout;
    FrameLayout zipCodeLayout;
    LinearLayout verticalProductLayout;
    FontTextView sizeChart;
    ObservableScrollView customScrollView;
    LinearLayout buyWarningLayout;
    ProductImageAdapter productImageAdapter;
    LinearLayout webLayout;
    String originScreen = "";
    boolean isBuyFrozen = true;
    boolean isFirstLoad = true;
    boolean allowCustomerReview = false;
    ProductVariant selectedVariant;
    String productLink;
    String buttonLabel;
    String reviewCountText;

    /**
     * Fetches the product JSON by handle and id off the main thread; onPostExecute runs on the
     * main thread, and a null result leaves the screen as it is.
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
                // see productMedia.
                ProductDetailsActivity.this.productMedia = ProductParser.parseMedia(json);
                ProductDetailsActivity.this.onProductLoaded(productJson);
            }
        }
    }

    /**
     * Renders currentProduct and must run on the main thread after it is set. The setup calls
     * below are ordered: the base price is captured before options change it, the stepper is set
     * up before the stock labels, and the gallery sets hasVideo before the description reads it.
     */
    void showProductDetails() {
        try {
            // Recorded so onDestroy can tell whether the static product is still this page's.
            shownProduct = currentProduct;
            StoreUiHelper.setupToolbar(this, currentProduct.getName());
            try {
                Analytics.logProductView(currentProduct, originScreen, this);

            } catch (Exception e) {
                e.printStackTrace();
            }

            customScrollView.setVisibility(View.VISIBLE);
            addToCartLayout.setVisibility(View.VISIBLE);
            // Base price kept for recalculateSellingPrice and refreshVariantSelection.
            sellingPrice = currentProduct.getSellingPrice();
            productTitle.setText(currentProduct.getName()); //Product name
            productTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            productBrand.setText(currentProduct.getVendor());
            productBrand.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            productBrand.setTextColor(Color.parseColor(AppConfig.VENDOR_TEXT_COLOR));
            discountTitle.setTextColor(Color.parseColor(AppConfig.DISCOUNT_TEXT_COLOR));
            discountTitle.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            // Adds strike-through to the retail price while keeping its other paint flags.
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
            viewDescriptionText.setTypeface(AppConfig.TYPEFACE_BOLD);
            viewDescriptionText.setText(StringUtils.fetchTranslation(labels.viewFullDescriptionLabel(), getResources().getString(com.qualaro.robin.R.string.view_full_description)));
            garmentTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            variantTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            shareTitle.setTypeface(AppConfig.TYPEFACE_BOLD);
            cartButtonText.setTypeface(AppConfig.TYPEFACE_BOLD);

            try {
                // Without the hide_product_sticker key the overlay is left untouched; false shows
                // it when it has a URL, and true hides it.
                if (productSettings.has("hide_product_sticker")) {
                    if (!productSettings.getBoolean("hide_product_sticker")) {
                        if (currentProduct.overlayImage.url.length() > 0) {

                            int percentage = currentProduct.overlayImage.scalePrecentage;
                            // Overlay size is a percentage of the grid cell width: a 300 px cell
                            // at 40 % gives 120; a non-square overlay's height is that percentage
                            // of 400, here 160.
                            int scaleSize = (int) ProductAdapter.cellWidth * percentage / 100;
                            imageOverlay.getLayoutParams().width = scaleSize;
                            if (currentProduct.overlayImage.square) {
                                imageOverlay.getLayoutParams().height = scaleSize;
                            } else {
                                imageOverlay.getLayoutParams().height = percentage * 400 / 100;
                            }
                            // Positions 1, 2 and 3 place it top-start, top-end or centred; other
                            // values keep the layout's gravity.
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
                // Overlay errors go to the app's exception reporter as well as the log, and the
                // page continues.
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
            // A wishlisted product plays its heart a second later; progressBar is the same view as
            // wishlistIcon, so its click toggles the wishlist.
            if (CartHelper.isInWishlist(currentProduct.getProductID(), dbHelper)) {
                isWishlisted = true;
                new Handler().postDelayed(() -> stopLoading(), 1000L);
            }
            progressBar.setOnClickListener(v -> onWishlistClick(v));
            setupStickyAddButton();
            applyDiscountTextStyle(discountTitle);
            updatePrices();
            setupQuantityControls();
            updateStockAndPrice();
            setupReviews();
            setupImageGallery();
            loadDescriptionHtml();
            loadDescriptionList();
            showBanner();
            addCustomParagraphs();
            populateDeliveryPromises();
            setupBulkDiscounts();
            setupAttributes();
            setupQuantityInput();
            setupProductAttributes();
            initBoldSubscription();
            showDispatchTime();
            initOutOfStockViews();
            updateVariantMessage();
            loadCrossSell();
            setContentVisible(true);
            hideRatingLayout();
            // With price testing on, the store credit is loaded when none is stored and refreshed
            // otherwise; offline it shows a retry dialog typed "StoreCreditAndCrossSell", which
            // onRetry answers by reloading the product.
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
            // EMI options load only when isShopifyEmiEnabled; otherwise the row hides.
            if (FeatureFlags.isShopifyEmiEnabled) loadEmiOptions();
            else emiLayout2.setVisibility(View.GONE);
            if (FeatureFlags.relatedProductsEnabled && FeatureFlags.relatedProducts.size() > 0)
                showRelatedProducts();
            // A missing "recentlyViewed" key counts as false.
            if (productSettings.optBoolean("recentlyViewed")) loadRecentlyViewed();
            // Remembered after the row is read, so it shows on the next product pages.
            toggleWishlist();
            // share_enabled hides or shows both share entry points; without the key they keep the
            // layout's visibility.
            if (productSettings.has("share_enabled")) {
                if (!productSettings.getBoolean("share_enabled")) {
                    shareButton.setVisibility(View.GONE);
                    shareTitleLayout.setVisibility(View.GONE);
                } else {
                    shareButton.setVisibility(View.VISIBLE);
                    shareTitleLayout.setVisibility(View.VISIBLE);
                }
            }
            // show_vendor shows the brand only when present and true; a missing key hides it, and
            // a present false leaves the layout's visibility.
            if (productSettings.has("show_vendor")) {
                if (productSettings.getBoolean("show_vendor")) {
                    productBrand.setVisibility(View.VISIBLE);
                }
            } else {
                productBrand.setVisibility(View.GONE);
            }
            // The page flag overwrites the global FeatureFlags value, so it also applies on later
            // screens.
            if (productSettings.has("judgeme_validation_enabled")) {
                FeatureFlags.judgemeValidationEnabled = productSettings.getBoolean("judgeme_validation_enabled");
            }
            // freeze_buy_button true keeps the bottom buy bar and loads its cart icon, false swaps
            // it for the adjustable-height spacer; isBuyFrozen stays true when the key is missing.
            if (productSettings.has("freeze_buy_button")) {
                isBuyFrozen = productSettings.getBoolean("freeze_buy_button");
                if (isBuyFrozen) {
                    loadCartIcon();
                    buyLayout.setVisibility(View.VISIBLE);

                } else {
                    adjHeightLayout.setVisibility(View.VISIBLE);
                    buyLayout.setVisibility(View.GONE);
                }
                hideBuyButtonIfTagged();
            }
            // isPreorder is true by default, so the options are normally set up here.
            if (isPreorder) {
                setupOptionsView();
            }
            if (isBuyFrozen && isPreorder) {
                buyLayout.setVisibility(View.VISIBLE);
                hideBuyButtonIfTagged();
            }

            progressBarLayout.setVisibility(View.GONE);
            customScrollView.setVisibility(View.VISIBLE);
            // Posted so the scroll listeners attach after the scroll view is laid out, and only
            // when the buy bar is frozen.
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
                hideLoading();
            } catch (Exception e) {
            }
            refreshStockState();
            openReviewForm();
            if (isContactForPrice()) {
                contactPriceLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the current product to the sticky add button; does nothing unless that button is
     * enabled.
     */
    void refreshCart() {
        try {
            if (isStickyEnabled && currentProduct != null) {
                stickyAddButton.setProduct(currentProduct);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only with contactForPriceEnabled and a contact-for-price tag among the product's tags.
     */
    boolean isContactForPrice() {
        if (currentProduct != null && FeatureFlags.contactForPriceEnabled) {
            return DialogHelper.BackNavigator.hasContactForPriceTag(currentProduct.tags);
        }
        return false;
    }


    /**
     * Looks for a cart line of this product whose custom attributes equal the given subscription
     * data and relabels the buy buttons: view-in-cart for a match, the buy title otherwise, each
     * possibly replaced by the Bold label.
     */
    public boolean matchVariantAttributes(JSONObject data) {
        boolean hasSameAttribute = false;
        try {
            for (Product product : CartHelper.getCartProducts(dbHelper, "")) {
                if (product.getProductID().equalsIgnoreCase(currentProduct.getProductID())) {
                    JsonParser jsonParser = new JsonParser();
                    // Both sides are parsed with Gson, so objects compare by their members
                    // regardless of key order or spacing; String.valueOf turns a null object into
                    // "null", which parses as JSON null.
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

    /**
     * Loads the description into the visible WebView, with the test view's rendered height
     * deciding its size: content taller than descriptionMaxHeight (1000 dp) clamps the WebView and
     * shows the full-description link when the description flag is set, while shorter content
     * hides the link.
     */
    void loadFullDescription(WebView wv, String text) {
        try {
            FrameLayout viewFullDescLayout = (FrameLayout) findViewById(com.qualaro.robin.R.id.view_full_description_layout);

            if (wv.getContentHeight() > StoreUiHelper.dpToPx(descriptionMaxHeight)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        StoreUiHelper.dpToPx(descriptionMaxHeight));
                webViewDescription.setLayoutParams(params);
                if (productSettings.getBoolean("description"))
                    viewFullDescLayout.setVisibility(View.VISIBLE);
            } else {
                viewFullDescLayout.setVisibility(View.GONE);
            }
            webViewDescription.loadDataWithBaseURL(
                    StringUtils.getBaseUrl(currentProduct.handle),
                    text, "text/html; charset=utf-8", "UTF-8", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-fetches the product's reviews and copies the rating, review and rating counts into
     * currentProduct; onActivityResult, the Loox return in onResume and a successful submitReview
     * call it. A rating of zero shows the write-review button, subject to the flag.
     */
    public void fetchProductReviews() {
        ApiClient.fetchProductReviews(currentProduct.getProductID(), new ApiCallback<Product>() {
            @Override
            public void onError(String errorMessage) {
                ProductDetailsActivity.this.updateReviewButtonVisibility();
            }

            @Override
            public void onSuccess(Product result) {
                try {
                    if (result.getReviews() != null && result.getReviews().size() > 0) {
                        currentProduct.setReviews(result.getReviews());
                    }
                    currentProduct.setRatingCount(result.getRatingCount());
                    currentProduct.setReviewCount(result.getReviewCount());
                    currentProduct.setAverageRating(result.getAverageRating());
                    if (currentProduct.getAverageRating() > 0f) {
                        ratingBar.setScore(currentProduct.getAverageRating());
                        ratingBar.setVisibility(View.VISIBLE);
                        bottomBarLayout.setVisibility(View.VISIBLE);
                        // The new count replaces the placeholder in the template, as in
                        // setupReviews.
                        reviewCountText = quantityTemplate.replace(reviewCountPlaceholder, currentProduct.getReviewCount().toString());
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

    /**
     * Shows the web layout only when hasLoaded is set.
     */
    void updateReviewsVisibility() {
        try {
            if (!hasLoaded) {
                webLayout.setVisibility(View.GONE);
            } else {
                webLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CleverTap in-app buttons navigate using their key-value parameters.
     */
    @Override
    public void onInAppButtonClick(HashMap<String, String> parameters) {
        NavigationUtils.openFromMap(this, this, parameters);
    }

    void showInvalidPincodeDialog() {
        new MessageDialog().show(this, getResources().getString(com.qualaro.robin.R.string.popup_title_invalid_pincode), getResources().getString(com.qualaro.robin.R.string.enter_validpincode_text));
    }

    /**
     * isInStock takes precedence: while it is false the layout hides whatever is requested.
     */
    public void setPriceVisibility(LinearLayout layout, Boolean isPriceVisible) {
        try {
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

    /**
     * A product carrying the configured HIDE_BUY_BUTTON_TAG loses the floating bar, the buy bar
     * and the buy warning; callers run this after any code that could show them again. An empty
     * tag turns the check off.
     */
    void hideBuyButtonIfTagged() {
        try {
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
        // 101 is the request code both review-form paths start with.
        if (requestCode == 101) {
            fetchProductReviews();
        }
    }

    @Override
    public void onBackPressed() {
        // Pages opened from a notification go to HomeActivity with CLEAR_TOP and finish this page
        // instead of returning to the previous screen.
        if (originScreen.equalsIgnoreCase("Notification")) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            try {
                pauseAllPlayers();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onBackPressed();
        }

    }

    JSONObject productJson;




    /**
     * Clears the shared static currentProduct, when it still holds this page's product, so no other
     * screen reads a product from a destroyed page. Any exception, such as a null
     * descriptionWebView, is caught so teardown still finishes
     * after super.onDestroy().
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            pauseWebView();
            descriptionWebView.destroy();
            if (currentProduct == shownProduct) currentProduct = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
            // one; onResume resumes them.
            descriptionWebView.onPause();
            pauseWebView();
            descriptionWebView.pauseTimers();
            pauseAllPlayers();


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the Loox browser closes, reviews are refetched once and the flag is cleared.
        if(FeatureFlags.looxEnabled && FeatureFlags.looxClosePage) {
            fetchProductReviews();
            FeatureFlags.looxClosePage=false;
        }
        Analytics.trackScreen("Product",this);
        // Stock labels and quantity are re-read so cart changes made on other screens show when
        // coming back.
        if (currentProduct != null) {
            updateStockAndPrice();
            setupQuantityInput();
        }
        // Registers this page for the retry callback, so no-internet retries reach onRetry.
        StoreUiHelper.registerRetryCallback(this,this);
        if(FeatureFlags.boldSubscriptionEnabled && boldSubscriptionController!=null) boldSubscriptionController.refresh();
        try{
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
        pauseAllPlayers();
        super.onStop();
    }

    /**
     * Binds the back-in-stock form, with addToCartButton bound here to the email button. Labels
     * use translations with bundled fallbacks, and with bactToStockFlagEnabled a signed-in user's
     * email is pre-filled and the button subscribes.
     */
    public void initOutOfStockViews() {
        try {
            alertEmailInput = (FontEditText) findViewById(R.id.notify_email_edittext);
            addToCartButton = (FontButton) findViewById(R.id.email_button);
            addToCartButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            backInStockLayout = (FrameLayout) findViewById(R.id.notify_frame_layout);
            descriptionText = (FontTextView) findViewById(R.id.tvOutOfStock);
            emailToNotifyText = (FontTextView) findViewById(R.id.tvEmailToNotify);
            descriptionText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            // Configured labels fall back to the bundled string resources
            descriptionText.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getOutOfStockLabel(), getString(R.string.out_stock_text)));
            emailToNotifyText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            emailToNotifyText.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getOutOfStockEmailLabel(), getString(R.string.out_stock_email_text)));
            alertEmailInput.setTypeface(AppConfig.TYPEFACE_DEFAULT);

            addToCartButton.setTypeface(AppConfig.TYPEFACE_BOLD);
            addToCartButton.setText(StringUtils.fetchTranslation(LabelProvider.INSTANCE.getEmailMeButtonLabel(), getString(R.string.email_me_button_title)));

            if (FeatureFlags.bactToStockFlagEnabled) {
                if (UserSession.getCurrentUser() != null)
                    alertEmailInput.setText(UserSession.getCurrentUser().email);
                addToCartButton.setBackgroundColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
                addToCartButton.setOnClickListener(this::onSubscribeClick);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void sendAddToCartEvent(final Context context, String productId, String customerId, String cartId) {
        try {
            // The trigger time uses the default locale's date-time format.
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            String currentDateandTime = dateFormat.format(new Date());

            String sendEventUrl = AppConfig.BASE_API_URL + "/v4/cross-sell/eventapi?appid=" + AppConfig.APP_ID;
            JSONObject body = new JSONObject();
            JSONObject header = new JSONObject();
            // Authorization header is derived from the request URL
            header.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(sendEventUrl)));
            body.put("eventtype", "addtocart");
            body.put("productid", productId);
            body.put("pagetype", "product_page");
            body.put("cartproductids", cartId);
            body.put("deviceid", DeviceIdProvider.getDeviceId(context));
            body.put("customerid", customerId);
            body.put("triggeredat", currentDateandTime);


            // Failures show the error text as a toast; a success is ignored.
            ApiClient.post(sendEventUrl, body, header, new ApiCallback<String>() {
                @Override
                public void onError(String errorMessage) {
                    StoreUiHelper.showToast(context,errorMessage);
                }

                @Override
                public void onSuccess(String result) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server for EMI text for the current selling price, a Float appended as text, e.g.
     * amount=499.0 for 499. Status "success" shows the HTML text, an image and a tappable popup
     * and hides the divider; any other answer leaves the row as it was, and an error hides it.
     */
    public void loadEmiOptions() {
        String url = AppConfig.BASE_API_URL + "/v4/shopify/emiPaymentGateway?appid=" + AppConfig.APP_ID + "&amount=" + currentProduct.getSellingPrice();
        JSONObject headers = new JSONObject();
        try {
            headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(url)));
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
                    if (json.has("status") && json.optString("status").equals("success")) {
                        emiContainer.setVisibility(View.VISIBLE);
                        dividerLayout.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            emiText.setText(Html.fromHtml(json.optString("text"), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            emiText.setText(Html.fromHtml(json.optString("text")));
                        }
                        String imgUrl = json.optString("img");
                        String popUrl = json.optString("popUpImage");
                        Glide.with(appContext).load(imgUrl).into((ImageView) findViewById(R.id.emi_image));
                        emiContainer.setOnClickListener(v -> openEmiPopup(popUrl, v));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void openEmiPopup(String popUrl, View v) {
                showQuadPayPopup(popUrl);
            }
        });
    }

    /**
     * Shows the sticky add button from the layout; productJson is set only by bindProductJson and
     * onProductLoaded, so after loadProduct it may still be null here.
     */
    void setupStickyAddButton() {
        if (isStickyEnabled) {
            stickyAddButton = new StickyAddButtonWidget(appContext);
            stickyAddButton = (StickyAddButtonWidget) findViewById(R.id.stickeyAddBtn);
            stickyAddButton.setVisibility(View.VISIBLE);
            stickyAddButton.setDynamicHeight(productJson);
            stickyAddButton.setProduct(currentProduct);

        }
    }



    /**
     * "SubmitReview" retries the review post; every other type, including
     * "StoreCreditAndCrossSell", reloads the product from the intent.
     */
    @Override
    public void onRetry(String type) {
        if (type.equals("SubmitReview"))
            submitReview();
        else
            loadProductFromIntent();
    }

    /**
     * Same lookup as LoadProductDetailsTask, but the rows are parsed with parseMediaItems.
     */
    public class PincodeDetailsTask extends AsyncTask<String, Integer, Void> {
        JSONObject response;


        @Override
        protected Void doInBackground(String... params) {
            response = ApiClient.getPincodeDetails(productId, customerId);
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // A null response leaves the screen unchanged. mediaItems is filled before
            // applyPincodeDetails runs, so it is ready when that call starts.
            if (response != null) {
                mediaItems = ProductParser2.parseMediaItems(response);
                applyPincodeDetails(response);
            }
        }
    }

    /** Variants fetched again by FetchProductVariantsTask. */
    List<ProductVariant> productVariants;

    /**
     * The stepper may change the quantity only of a product that can be bought: in stock and not
     * locked for this customer.
     */
    private boolean canChangeQuantity(Product product) {
        return product != null && product.isStockAvailable() && !accessDenied;
    }

    /** One more unit also has to stay within the store's cart limit, when it sets one. */
    private boolean canAddMoreQuantity(Product product) {
        // A null quantity counts as 0; with a limit of 5, 4 units may grow and 5 may not.
        int quantity = product.getQuantity() == null ? 0 : product.getQuantity();
        return canChangeQuantity(product)
                && (!FeatureFlags.restrictCartLimitEnabled || quantity < FeatureFlags.restricted_cart_limit);
    }

    /** A deep link without an id names no product: the screen closes with the not-found message. */
    private void handleMissingProductId() {
        hideLoading();
        StoreUiHelper.showToast(this, getResources().getString(R.string.product_not_found_message));
        finish();
    }

    /** The Bold status arrived: the buy buttons take the pre-order or subscription label. */
    private void onSubscriptionUpdated() {
        // displayPrice still holds the label updateStockAndPrice last chose, so the Bold label
        // replaces it only when a status applies.
        String label = resolveSubscriptionLabel(displayPrice);
        addCartText.setText(label);
        addCartSecondaryText.setText(label);
    }

    /** Without product reviews the rating row has nothing to show. */
    private boolean shouldHideRatingLayout() {
        return !FeatureFlags.productReviewsEnabled;
    }

    /** The fetched variants replace the product's, so stock and prices follow the selection again. */
    private void bindProductJson(JSONObject json) {
        productJson = json;
        // productJson is kept even when no variants are available; the variants are replaced
        // inside the product's own list.
        if (currentProduct == null || productVariants == null) return;
        currentProduct.getVariants().clear();
        currentProduct.getVariants().addAll(productVariants);
        refreshVariantSelection();
    }

    /** A product fetched by FetchProductTask replaces the one on screen. */
    private void onProductLoaded(JSONObject json) {
        productJson = json;
        List<Product> products = ProductParser.parseProducts(json);
        // Only the first parsed product is shown; an empty result keeps the shimmer running.
        if (products != null && products.size() > 0) {
            currentProduct = products.get(0);
            showProductDetails();
            hideLoading();
        }
    }

    /**
     * With the buy button frozen, the floating bar follows scrolling and layout changes (the
     * keyboard opening), see updateStickyBar.
     */
    private void addLayoutListener() {
        // Each call adds another pair of listeners; showProductDetails posts it once per render.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this::updateStickyBar);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this::updateStickyBar);
    }
}
