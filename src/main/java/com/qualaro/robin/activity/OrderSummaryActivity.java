/*
 * Drives the order summary screen: shipping address, ordered items, price breakup, shipping rates,
 * coupon box and the move to payment. onCreate calls loadOrder, which copies the global order into
 * currentOrder and, on the platform matched by STORE_PLATFORM, creates or reuses a checkout. Each
 * result ends in continueCheckoutFlow, which applies a pending or automatic coupon once, or else
 * fetches shipping rates. currentOrder is replaced by every successful API response, and boolean
 * fields such as couponAttempted, shippingRatesRequested and pendingShippingRateSelection decide
 * what runs next. Network callbacks post UI work to the main looper, and offline paths pass a key
 * that onRetry maps back to the step that failed.
 */
package com.qualaro.robin.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.GatewayAdapter;
import com.qualaro.robin.adapters.OrderItemsAdapter;
import com.qualaro.robin.adapters.ShippingRatesAdapter;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.address.CheckoutActions;
import com.qualaro.robin.kotlin.address.ShippingRateRepository;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.labels.LocalizedStrings;
import com.qualaro.robin.kotlin.ui.myaddress.activity.MyAddressActivityKt;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.NavigationUtils;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontEditText;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import app.core.model.Address;
import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.store.model.GatewayItem;
import model.Order;
import app.store.model.ShippingRate;
import app.core.model.UserSession;
import app.store.service.pricing.PriceTestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RetryCallback so the no-internet dialogs shown here can call onRetry with the key
 * they were given.
 */
public class OrderSummaryActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback {

    /**
     * When non-empty, onCreate copies it into the coupon field and continueCheckoutFlow applies
     * the field's text once instead of the auto coupon. It is static, so its value outlives this
     * activity instance.
     */
    public static String pendingCouponCode = "";
    /**
     * Remembered by selectShippingRate so the "UpdateCheckout" retry reselects the same rate after
     * connectivity returns.
     */
    private int selectedShippingRateIndex;
    /**
     * Replaced by each successful create, coupon or shipping-rate response. Several handlers first
     * copy shippingRates and customAttributes from the old order onto the new one to carry them
     * over.
     */
    Order currentOrder = null;

    private ListView orderedItemsListView;

    private FontTextView addressHeadingTextView;
    private FontTextView shippingMethodTextView;
    private FontTextView itemInCartLabelTextView;
    private FontTextView toolbarTitleTextView;

    private FrameLayout changeAddressLayout;
    private FontTextView changeAddressTextView;

    private Button completeOrderButton;
    private FontTextView totalPriceTextView;

    private CardView shippingRatesCardView;

    /**
     * Set the first time a pending or automatic coupon is tried. continueCheckoutFlow then stops
     * trying coupons, and showShippingRates can defer the rate selection until the coupon result
     * arrives.
     */
    private Boolean couponAttempted = false;
    /**
     * True after an automatic coupon succeeds. It controls the auto coupon card in
     * updateAutoCouponView and updatePriceBreakup.
     */
    private Boolean autoCouponApplied = false;
    /**
     * Set by onCouponApplied for every successful coupon, automatic ones included, and cleared on
     * removal. It affects the discount label and whether showShippingRates selects a rate at once.
     */
    private Boolean manualCouponApplied = false;
    private FontEditText couponEditText;

    private ListView shippingRatesListView;
    private ShippingRatesAdapter shippingRatesAdapter;

    /**
     * Lets fetchShippingRates send one request. It is reset once when the first response is empty,
     * and whenever the shipping address changes.
     */
    Boolean shippingRatesRequested = false;
    /**
     * Set by CouponResultCallback when the coupon-list call succeeds. submitCoupon uses it to pick
     * removeManualCoupon over removeAutoCoupon, and the manual removal clears it.
     */
    boolean manualCouponActive;
    /**
     * Allows exactly one repeat request when the first shipping-rate response is empty.
     */
    private boolean firstShippingRatesLoad = true;

    private CardView priceBreakupCardView;
    CardView autoCouponCardView;
    private FontButton couponButton;
    private GatewayAdapter gatewayAdapter;

    /**
     * Holds the outcome of the last server zipcode check in checkZipcode.
     */
    private boolean zipcodeValid;
    private List<GatewayItem> gatewayList;

    /**
     * The URL codes are filled by loadOrderSummaryConfig, localeCode by loadLocaleCode and the
     * five address rules by isAddressComplete. Each starts empty, so a missing config key leaves
     * that feature off.
     */
    private String gatewayPath, shippingUrlCode = "", pickupUrlCode = "", autoCouponSuccessMessage = "", phoneNumberRule = "", lastNameRule = "", cityRule = "", stateRule = "", zipcodeRule = "", address2Rule = "", deliveryUrlCode = "", localeCode = "";
    private AlertDialog progressDialog;
    private SnowfallView snowfallView;
    private SnowfallView valentineSnowfallView;
    /**
     * pendingShippingRateSelection marks rates that arrived while an auto coupon was in flight;
     * onCouponApplied consumes it. addressChanged comes from the launch intent and is consumed
     * once by displayShippingAddress.
     */
    private boolean pendingShippingRateSelection, addressChanged = false;

    /**
     * Cached "order_summary_page" object from DEFAULT_PAGES_JSON. loadLocaleCode reads it, so
     * loadOrderSummaryConfig must run before it.
     */
    JSONObject orderSummaryPageJson;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request code 1 is the address list opened by openAddressSelection. Only the shipping
            // address is copied from the global order, so coupon and rate state in currentOrder is
            // kept.
            if (requestCode == 1 && resultCode == RESULT_OK) {
                if (data.getBooleanExtra("address_changed", false)) {
                    currentOrder.shippingAddress = FeatureFlags.getCurrentOrder().shippingAddress;
                    displayShippingAddress();
                    if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                        // Clearing the flag lets fetchShippingRates send a new request for the new
                        // address once initiateCheckout finishes creating the order.
                        shippingRatesRequested = false;
                        initiateCheckout();
                    }
                }
            }
            // Request code 100 is the browser checkout started by openCheckoutUrl. Returning from
            // it refreshes the checkout with this activity as the retry callback.
            if (requestCode == 100) {
                NavigationUtils.refreshCheckout(this, this);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate and setContentView, so every view and string
        // built below uses it.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_summary);

        FrameLayout shippingAddressLayout;
        FontTextView loadingTextView;

        // Coupon Code
        LinearLayout couponCodeEditorLayout;
        DatabaseHelper databaseHelper;

        // assigning the id to instance variables
        itemInCartLabelTextView = findViewById(R.id.tvItemInCartLabel);
        shippingMethodTextView = findViewById(R.id.tvShippingMethod);
        toolbarTitleTextView = findViewById(R.id.text_view_toolbar_title);

        // Each label takes the translated text from LocalizedStrings and falls back to the bundled
        // string resource. The same pattern is used for all user-facing text in this class.
        itemInCartLabelTextView.setText(
                StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.itemsInCartLabel(), getString(R.string.items_in_cart_label))
        );

        shippingMethodTextView.setText(
                StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.shippingChargesLabel(), getString(R.string.shipping_charges_label))
        );

        toolbarTitleTextView.setText(
                StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.orderSummaryTitle(), getString(R.string.title_activity_order_summary))
        );

        itemInCartLabelTextView.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        shippingMethodTextView.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        toolbarTitleTextView.setTypeface(AppConfig.TYPEFACE_DEFAULT);




        shippingAddressLayout = findViewById(R.id.shipping_address_layout);
        changeAddressLayout = findViewById(R.id.change_address_layout);
        changeAddressTextView = findViewById(R.id.change_address_textview);

        completeOrderButton = findViewById(R.id.complete_order_button);

        orderedItemsListView = findViewById(R.id.ordered_items_listview);

        totalPriceTextView = findViewById(R.id.total_price_textview);
        addressHeadingTextView = findViewById(R.id.address_heading_text);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingTextView = Objects.requireNonNull(inflater).inflate(R.layout.template_progress_popup, null, false).findViewById(R.id.loading_textview);

        // Coupon Code
        couponEditText = findViewById(R.id.coupon_edittext);
        couponButton = findViewById(R.id.coupon_button);

        couponButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);

        priceBreakupCardView = findViewById(R.id.price_breakup_cardview);

        //Auto Coupon Code
        autoCouponCardView = findViewById(R.id.auto_couponcode_cardview);

        shippingRatesListView = findViewById(R.id.shipping_rates_listview);
        LinearLayout shippingRatesLayout = findViewById(R.id.shipping_rates_layout);
        shippingRatesCardView = findViewById(R.id.shipping_rates_cardview);

        // Coupon Code
        couponCodeEditorLayout = findViewById(R.id.coupon_code_editor_layout);
        databaseHelper = new DatabaseHelper(this);
        snowfallView = findViewById(R.id.snowfall_view);
        valentineSnowfallView = findViewById(R.id.snowfall_view_valentine);
        couponEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);



        couponEditText.setHint(
                StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.enterCouponCodeHint(), getString(R.string.enter_couponcode_hint))
        );
        couponButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        try {
            // The prefilled text is what applyCouponFromField later reads, so the pending code is
            // applied through the normal field path.
            if (pendingCouponCode != null && pendingCouponCode.length() > 0) {
                couponEditText.setText(pendingCouponCode);
                couponEditText.setTypeface(AppConfig.TYPEFACE_DEFAULT);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }

        //added for Christmas bells effect
        if (FeatureFlags.christmasEnabled) {
            snowfallView.setVisibility(View.VISIBLE);
            valentineSnowfallView.setVisibility(View.GONE);
        } else {
            if (FeatureFlags.valentineEnabled) {
                snowfallView.setVisibility(View.GONE);
                valentineSnowfallView.setVisibility(View.VISIBLE);
            }
        }
        try {
            // Coupon Code
            couponButton.setText(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.applyButtonTitle(), getResources().getString(R.string.apply_button_title)));
            // The cast fails if the background is not a GradientDrawable, and parseColor throws on
            // a malformed colour string. Either one skips the rest of this block, and the catch
            // reports it.
            GradientDrawable drawable = (GradientDrawable) completeOrderButton.getBackground();
            drawable.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));

            // Coupon Code
            GradientDrawable buttonDrawable = (GradientDrawable) couponButton.getBackground();
            buttonDrawable.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));

            // An empty configured text colour keeps the layout's own text colour on both buttons.
            if (!AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isEmpty()) {
                couponButton.setTextColor(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR));
                completeOrderButton.setTextColor(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR));

            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }

        StoreUiHelper.setupToolbarDefault(this);

        changeAddressLayout.setOnClickListener(this::openAddressSelection);

        // Coupon Code
        couponButton.setOnClickListener(this::handleCouponClick);
        completeOrderButton.setOnClickListener(this::handlePaymentClick);

        // A thrown exception here leaves addressChanged false, so the order's own address is
        // shown.
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("address_changed")) {
                addressChanged = intent.getBooleanExtra("address_changed", false);
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }

        // loadOrder starts the checkout chain. Price-test data is loaded independently after it.
        loadOrder();

        loadPriceTestData();
    }

    /**
     * With no cached price-test data it fetches, otherwise it applies the cache. Offline it
     * passes a retry key that onRetry handles by running this check again.
     */
    private void loadPriceTestData() {
        // Nothing happens unless price testing is enabled.
        if ( FeatureFlags.isPriceTestingEnabled ) {
            if (StoreUiHelper.isNetworkAvailable(this)) {
                if (PriceTestHelper.getCachedData(this).isEmpty()) {
                    PriceTestHelper.fetchData(this);
                } else {
                    PriceTestHelper.applyCachedData(this);
                }
            } else {
                StoreUiHelper.showNoInternetDialog(this, this, "StoreCreditAndCrossSell");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Order Summary", this);
    }

    /**
     * The keys match those passed to showNoInternetDialog in this class; an unknown key does
     * nothing.
     */
    @Override
    public void onRetry(String postMethodCalled) {
        switch (postMethodCalled) {
            case "LoadEveryThing":
                loadOrder();
                break;
            case "UpdateCheckout":
                // Reselects the rate whose request failed offline, using the index stored before
                // the network check.
                selectShippingRate(selectedShippingRateIndex);
                break;
            case "Coupon":
                handleCoupon();
                break;
            case "Payment":
                startPayment();
                break;
            case "StoreCreditAndCrossSell":
                loadPriceTestData();
                break;
        }
    }

    // Open Change Address screen
    private void openAddressSelection(View view) {
        // Request code 1 makes onActivityResult pick up an address change from this screen.
        Intent studAct = new Intent(OrderSummaryActivity.this, MyAddressActivityKt.class);
        studAct.putExtra("source", "order_summary");
        startActivityForResult(studAct, 1);
    }

    // Coupon Code
    private void handleCouponClick(View view) {
        handleCoupon();
    }

    /**
     * Offline, the "Coupon" key makes onRetry run this check again.
     */
    private void handleCoupon() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            applyCouponFromField();
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "Coupon");
        }
    }

    private void handlePaymentClick(View view) {
        startPayment();
    }

    /**
     * On the platform matched by STORE_PLATFORM, payment opens a web checkout, optionally after a
     * zipcode check. Any other platform goes to the gateway flow. The analytics step is logged as
     * soon as that flow starts, before any asynchronous result.
     */
    private void startPayment() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            try {
                if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                    if( FeatureFlags.zipcodeValidatorEnabled) {
                        validateZipcode();
                    } else {
                        openCheckout();
                    }

                } else {
                    startGatewayPayment();
                }
                // The step number sent with the checkout event is 3 when multi-vendor checkout is
                // on and 2 otherwise.
                if (FeatureFlags.multiVendorCheckoutEnabled) {
                    Analytics.trackCheckout(currentOrder, 3, this);
                } else {
                    Analytics.trackCheckout(currentOrder, 2, this);
                }
            } catch (Exception e) {
                MyApplicationKt.reportException(e, true);
                e.printStackTrace();
            }
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "Payment");
        }
    }

    /**
     * The order is copied from the global state first, because every later step reads
     * currentOrder. The coupon box, address and totals are drawn before checkout creation starts.
     * A null order throws inside the try and is reported.
     */
    private void loadOrder() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            try {
                currentOrder = FeatureFlags.getCurrentOrder();
                updateCouponBoxVisibility();
                displayShippingAddress();
                refreshOrderView();

                if (AppConfig.STORE_PLATFORM.equals("Shopify")) {
                    initiateCheckout();
                }

                // For store pickup with the store address, the change link is hidden and its click
                // listener removed, so the address cannot be changed from here.
                if (currentOrder.storePickup && AppConfig.SHOULD_USE_STORE_ADDRESS) {
                    changeAddressTextView.setVisibility(View.GONE);
                    changeAddressLayout.setOnClickListener(null);
                } else {
                    changeAddressTextView.setText(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.changeText(), getResources().getString(R.string.change_text)));
                    changeAddressTextView.setTextColor(Color.parseColor(AppConfig.ACCENT_COLOR));
                    changeAddressTextView.setVisibility(View.VISIBLE);
                    if (!AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isEmpty()) {
                        changeAddressTextView.setTextColor(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR));
                    }
                }

            } catch (Exception e) {
                MyApplicationKt.reportException(e, true);
                e.printStackTrace();
            }
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "LoadEveryThing");
        }
    }

    // Shows the ordered items, the address heading and the totals
    private void refreshOrderView() {
        try {
            // set adapter for ordered items
            OrderItemsAdapter orderItemsAdapter = new OrderItemsAdapter(this);
            orderItemsAdapter.setItems(currentOrder.getOrderedItems());
            orderedItemsListView.setAdapter(orderItemsAdapter);
            StoreUiHelper.fitListViewToContent(orderedItemsListView);

            // The heading depends on pickup, then on the first item's delivery option. Option 1
            // shows the delivery heading and any other value shows the shipping heading. An empty
            // item list makes get(0) throw, and the catch then skips the totals below.
            if (currentOrder.storePickup) {
                addressHeadingTextView.setText(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.pickupAddressText(), getResources().getString(R.string.pickup_address_text)));
            } else if (currentOrder.getOrderedItems().get(0).getCurrentDeliveryOption() == 1) {
                addressHeadingTextView.setText(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.deliveryAddressText(), getResources().getString(R.string.delivery_address_text)));
            } else {
                addressHeadingTextView.setText(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.shippingAddressText(), getResources().getString(R.string.shipping_address_text)));
            }

            currentOrder.setTotalPrice(currentOrder.getTotalPrice() + 0f);
            totalPriceTextView.setText(PriceFormatter.formatPrice(currentOrder.getTotalPrice()));

            // The button reads as the payment label, a dash, then the formatted total.
            String btnText = StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.makePaymentText(), getResources().getString(R.string.make_payment_text)) + " - "
                    + PriceFormatter.formatPrice(currentOrder.getTotalPrice());
            completeOrderButton.setText(btnText);
            completeOrderButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);

            // Coupon Code
            refreshPriceBreakup();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Sets the text of every price breakup label, then lets hideTaxIfNeeded hide the tax row. Any
     * exception hides the whole breakup card instead of leaving it half filled.
     */
    private void updatePriceLabels() {
        try {
            FontTextView priceBreakupLabelTextView = findViewById(R.id.price_breakup_title_textview);
            FontTextView cartTotalLabelTextView = findViewById(R.id.price_breakup_cart_total_text);
            FontTextView discountLabelTextView = findViewById(R.id.price_breakup_discount_textview);

            FontTextView autoDiscountLabelTextview = findViewById(R.id.price_breakup_auto_discount_textview);
            FontTextView shippingRateLabelTextView = findViewById(R.id.price_breakup_shipping_rate_text);
            FontTextView finalPayableLabelTextView = findViewById(R.id.price_breakup_final_payable_text);
            FontTextView estimatedTaxTextView = findViewById(R.id.price_breakup_tax_textview);
            priceBreakupLabelTextView.setText(
                    StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.priceBreakupText(), getResources().getString(R.string.price_breakup_text))
            );
            cartTotalLabelTextView.setText(
                    StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.cartTotalText(), getResources().getString(R.string.cart_total_text))
            );
            autoDiscountLabelTextview.setText(
                    StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.autoDiscountText(), getResources().getString(R.string.auto_discount_text))
            );
            shippingRateLabelTextView.setText(
                    StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.shippingCostText(), getResources().getString(R.string.shipping_cost_text))
            );
            finalPayableLabelTextView.setText(
                    StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.finalPayableText(), getResources().getString(R.string.final_payable_text))
            );
            // The auto discount wording shows only while manualCouponApplied is false and the
            // discount is non-zero. Because onCouponApplied sets manualCouponApplied for automatic
            // coupons too, a discount of 5 after an auto coupon shows the coupon discount wording.
            if (manualCouponApplied || currentOrder.couponDiscount == 0) {
            String autoDiscount =StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.couponDiscountText(), getResources().getString(R.string.coupon_discount_text));
                discountLabelTextView.setText(autoDiscount);
            } else {
                String autoDiscount =StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.autoDiscountText(), getResources().getString(R.string.auto_discount_text));
                discountLabelTextView.setText(autoDiscount);
            }

            // Inclusive and exclusive tax use different translation keys but share the same
            // fallback resource.
            if (currentOrder.inclusiveTax){
                String changeTaxText = StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.estimatedTaxInclusiveText(), getResources().getString(R.string.estimated_tax_text));
                estimatedTaxTextView.setText(changeTaxText);
            } else {
                String changeTaxText = StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.estimatedTaxText(), getResources().getString(R.string.estimated_tax_text));
                estimatedTaxTextView.setText(changeTaxText);
            }
            hideTaxIfNeeded(currentOrder, estimatedTaxTextView);

        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
            priceBreakupCardView.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is set before anything else, so a request is sent at most once per reset. The
     * continueCheckoutFlow calls below that lead back here then return at once, which stops the
     * two methods from calling each other forever. With shipping rates disabled, the flow
     * continues with no request.
     */
    void fetchShippingRates() {
        try {
            if (!shippingRatesRequested) {
                shippingRatesRequested = true;

                if (AppConfig.DISABLE_SHIPPING_RATES) {
                    continueCheckoutFlow();
                } else {
                    ShippingRateRepository.INSTANCE.getShippingRates(currentOrder.checkoutID, new ApiCallback<List<ShippingRate>>() {
                        @Override
                        public void onError(String errorMessage) {
                            // A failed rate request still moves the flow on, so a coupon can be
                            // applied without rates.
                            continueCheckoutFlow();
                        }

                        @Override
                        public void onSuccess(List<ShippingRate> response) {
                            currentOrder.shippingRates = response;
                            // Example: the first response is empty, so the flag is cleared and
                            // continueCheckoutFlow can request again. If the second response is
                            // also empty, firstShippingRatesLoad is false by then, the flag stays
                            // set and no more requests go out.
                            if (currentOrder.shippingRates.size() == 0) {
                                if(firstShippingRatesLoad) {
                                    shippingRatesRequested = false;
                                }
                                firstShippingRatesLoad = false;
                                continueCheckoutFlow();
                            } else {
                                // Non-empty rates are drawn on the main looper because the
                                // callback may arrive on another thread.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(() -> {
                                    showShippingRates();
                                });
                            }
                        }

                        // The first rate is selected right away unless a coupon was attempted and
                        // has not yet succeeded. In that case pendingShippingRateSelection defers
                        // it, and onCouponApplied later selects rate 0 after the coupon has
                        // changed the order.
                        private void showShippingRates() {
                            shippingRatesCardView.setVisibility(View.VISIBLE);

                            // add the adapter to the listview
                            shippingRatesAdapter = new ShippingRatesAdapter(OrderSummaryActivity.this, currentOrder.shippingRates);
                            shippingRatesListView.setAdapter(shippingRatesAdapter);
                            StoreUiHelper.fitListViewToContent(shippingRatesListView);

                            if (couponAttempted) {
                                if (manualCouponApplied) {
                                    selectShippingRate(0);
                                } else {
                                    pendingShippingRateSelection = true;
                                }
                            } else {
                                selectShippingRate(0);
                            }

                            // Taps outside the current rate list are ignored. A valid tap marks
                            // the row, shows a progress dialog and updates the checkout, and
                            // selectShippingRate dismisses that dialog when the update ends.
                            shippingRatesListView.setOnItemClickListener((parent, view1, position, id) -> {
                                if (position != -1) {
                                    if (currentOrder.shippingRates.size() > position) {
                                        shippingRatesAdapter.setSelectedPosition(position);
                                        showProgressDialogWithMessage(getResources().getString(R.string.popup_title_updateshipping_charges));
                                        selectShippingRate(position);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog stays up during order creation; the create callbacks dismiss it. An
     * incomplete address dismisses it here and sends the user to fix the address instead.
     */
    private void initiateCheckout() {
        showProgressDialogWithMessage(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.initiateCheckoutDetailsText(), getResources().getString(R.string.initiate_checkoutdetails_text)));
        if (isAddressComplete(currentOrder)) {
            createOrderFromStoredCheckout();
        } else {
            dismissProgressLater();
            showInvalidAddressDialog(currentOrder.getShippingAddress());
        }
    }

    // Auto Coupon
    private void tryAutoCoupon() {
        // Submits the configured automatic coupon without a progress dialog or error toasts.
        // Without an "auto_coupon" entry it goes straight to shipping rates. A missing
        // "success_message" leaves the message empty. A missing "coupon_code" throws before
        // submission; the error is reported and no rates are requested from here.
        try {
            if (FeatureFlags.addonConfigJson.has("auto_coupon")) {
                JSONObject autoCouponConfig = FeatureFlags.addonConfigJson.getJSONObject("auto_coupon");
                autoCouponSuccessMessage = autoCouponConfig.optString("success_message", "");
                String couponCode = autoCouponConfig.getString("coupon_code");
                submitCoupon(couponCode, true);
            } else {
                fetchShippingRates();
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Puts the configured auto coupon code in the field and locks it. The button then shows the
     * remove title, so a later tap goes down the removal path of applyCouponFromField. A missing
     * code is only printed, and the field is left unchanged.
     */
    private void applyAutoCoupon() {
        try {
            if (FeatureFlags.addonConfigJson.has("auto_coupon")) {
                JSONObject autoCouponConfig = FeatureFlags.addonConfigJson.getJSONObject("auto_coupon");
                String couponCode = autoCouponConfig.getString("coupon_code");
                couponEditText.setText(couponCode);
                disableCouponEditing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The success text is chosen in order: the config's success_message, then the translated auto
     * coupon message, then the bundled resource. The first two are parsed as HTML. When no auto
     * coupon is applied, the card is hidden and its text cleared.
     */
    private void updateAutoCouponView() {
        try {
            FontTextView autoCouponTextView = findViewById(R.id.auto_coupon_success_textview);
            if (autoCouponApplied) {
                autoCouponCardView.setVisibility(View.VISIBLE);
                String autocouponMessage = StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.autoCouponMessage());
                if (autoCouponSuccessMessage.length() > 0) {
                    autoCouponTextView.setText(Html.fromHtml(autoCouponSuccessMessage), TextView.BufferType.SPANNABLE);
                } else if (autocouponMessage.length() > 0) {
                    autoCouponTextView.setText(Html.fromHtml(autocouponMessage), TextView.BufferType.SPANNABLE);
                } else {
                    autoCouponTextView.setText(getResources().getString(R.string.autocoupon_success_message));
                }
            } else {
                autoCouponCardView.setVisibility(View.GONE);
                autoCouponTextView.setText("");
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    // Coupon Code
    private void applyCouponFromField() {
        String removeButtonTitle = StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.removeButtonTitle(), getResources().getString(R.string.remove_button_title));
        String couponCode;

        couponCode = String.valueOf(couponEditText.getText());
        if (couponEditText.isEnabled()) {
            if (!couponCode.isEmpty()) {
                applyCoupon(Objects.requireNonNull(couponEditText.getText()).toString());
            }
        } else if (Objects.equals(couponButton.getText(), removeButtonTitle)) {
            applyCoupon("");
        }
    }

    /**
     * The index is stored before the network check so a retry can reuse it. The chosen rate is
     * sent by its handle together with the full list.
     */
    private void selectShippingRate(int shippingRatePos) {
        selectedShippingRateIndex = shippingRatePos;
        if (StoreUiHelper.isNetworkAvailable(this)) {
            List<ShippingRate> shippingRates = currentOrder.shippingRates;
            String handle = shippingRates.get(shippingRatePos).handle;
            CheckoutActions.INSTANCE.updateShippingRate(currentOrder.checkoutID, shippingRates, handle, new ApiCallback<Order>() {
                @Override
                public void onError(String errorMessage) {
                    continueCheckoutFlow();
                    dismissProgressLater();
                }

                @Override
                public void onSuccess(Order updatedOrder) {
                    // Custom attributes are carried over from the old order. The price is then
                    // read from the response's own rate list at the same index.
                    updatedOrder.customAttributes = currentOrder.customAttributes;
                    currentOrder = updatedOrder;
                    currentOrder.shippingRate = currentOrder.shippingRates.get(shippingRatePos).price;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // On the main looper the dialog is dismissed, the flow goes on, and the view
                    // is redrawn from the new order. continueCheckoutFlow may apply a pending or
                    // auto coupon that has not been tried yet.
                    mainHandler.post(() -> {
                        dismissProgress();
                        continueCheckoutFlow();
                        refreshOrderView();
                    });
                }
            });
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "UpdateCheckout");
        }
    }

    // Coupon Code
    private void applyCoupon(String couponCode) {
        boolean isAutoCoupon = false;
        submitCoupon(couponCode, isAutoCoupon);
    }

    /**
     * Creates a new checkout from the current order. The error key "generic" becomes the
     * translated create-order message, a "Connection lost" error offers a retry, and any other
     * error shows a dialog whose OK closes the screen. On success, continueCheckoutFlow is what
     * reaches the shipping rates.
     */
    private void createNewOrder() {
        CheckoutActions.INSTANCE.createCheckoutOrder(currentOrder, new ApiCallback<Order>() {
            private void showCreateOrderError(String error) {
                try {
                    String message = error;
                    if (error.equals("generic")) {
                        message = StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.genericCreateOrderErrorMessage(), getResources().getString(R.string.generic_create_order_error_message));
                    }

                    if (error.contains("Connection lost")) {
                        showConnectionLostDialog();
                    } else {
                        showErrorDialog(message);
                    }
                } catch (Exception e) {
                    MyApplicationKt.reportException(e, true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> showCreateOrderError(errorMessage));
                dismissProgressLater();
            }

            @Override
            public void onSuccess(Order createdOrder) {
                currentOrder = createdOrder;
                refreshPriceBreakup();
                continueCheckoutFlow();
                dismissProgressLater();
            }
        });
    }

    /**
     * A non-empty code is applied, with its one-element list handed to CouponApplyCallback for the
     * list fallback. An automatic coupon marks couponAttempted and shows no dialog. A manual one
     * shows the applying dialog. An empty code always shows the removing dialog and picks the
     * removal endpoint from manualCouponActive.
     */
    private void submitCoupon(String couponCode, boolean isAutoCoupon) {
        try {
            List<String> couponCodes = new ArrayList<>();
            if (couponCode.length() > 0) {
                couponCodes.add(couponCode);
                if (isAutoCoupon) {
                    couponAttempted = true;
                } else {
                    showProgressDialogWithMessage(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.couponApplyingLoadingText(), getResources().getString(R.string.coupon_applying_loading_text)));
                }
                CheckoutActions.INSTANCE.applyCouponCode(couponCode, currentOrder, new CouponApplyCallback(this, isAutoCoupon, couponCode, couponCodes));
            } else {
                showProgressDialogWithMessage(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.couponRemovingLoadingText(), getResources().getString(R.string.coupon_removing_loading_text)));
                if(manualCouponActive) {
                    CheckoutActions.INSTANCE.removeManualCoupon(currentOrder, new ApiCallback<Order>() {
                        // The "invalid_coupon" key becomes the localized removal message. Any
                        // other error is shown as given. isAutoCoupon is true on this path only
                        // when an auto coupon config supplies an empty code, and then the raw
                        // message is shown.
                        private void showRemoveMessage(String message, boolean isAutoCoupon) {
                            if (message.equals("invalid_coupon") && !isAutoCoupon) {
                                StoreUiHelper.showToast(OrderSummaryActivity.this, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.invalidCouponRemoveMessage(), getResources().getString(R.string.invalid_coupon_remove_message)));
                            } else {
                                StoreUiHelper.showToast(OrderSummaryActivity.this, message);
                            }
                        }

                        // Redraws the totals, hides the auto coupon card if it was shown, unlocks
                        // the field and confirms the removal.
                        private void onCouponRemoved() {
                            refreshOrderView();
                            if (autoCouponApplied) {
                                autoCouponApplied = false;
                                updateAutoCouponView();
                            }
                            enableCouponEditing();
                            StoreUiHelper.showToast(OrderSummaryActivity.this, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.couponRemoveSuccessMessage(), getResources().getString(R.string.coupon_remove_success_message)));
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> showRemoveMessage(errorMessage, isAutoCoupon));
                            dismissProgressLater();
                        }

                        @Override
                        public void onSuccess(Order updatedOrder) {
                            // The old rates and attributes are copied onto the response order. The
                            // applied flags and the stored COUPON_APPLIED value are cleared before
                            // the UI update is posted.
                            try {
                                manualCouponActive = false;
                                dismissProgress();
                                updatedOrder.shippingRates = currentOrder.shippingRates;
                                updatedOrder.customAttributes = currentOrder.customAttributes;
                                currentOrder = updatedOrder;
                                manualCouponApplied = false;
                                PrefsStore.INSTANCE.put("COUPON_APPLIED", false);
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(() -> {
                                    onCouponRemoved();
                                });
                                // The dialog was already dismissed above; the isShowing check
                                // makes this second, posted dismissal do nothing.
                                dismissProgressLater();
                            } catch (Exception e) {
                                MyApplicationKt.reportException(e, true);
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Used whenever no coupon list succeeded, including removing an auto coupon or
                    // a single manual code. Unlike the manual branch, its success leaves
                    // manualCouponActive as it is.
                    CheckoutActions.INSTANCE.removeAutoCoupon(currentOrder, new ApiCallback<Order>() {
                        private void showRemoveMessage(String message, boolean isAutoCoupon) {
                            if (message.equals("invalid_coupon") && !isAutoCoupon) {
                                StoreUiHelper.showToast(OrderSummaryActivity.this, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.invalidCouponRemoveMessage(), getResources().getString(R.string.invalid_coupon_remove_message)));
                            } else {
                                StoreUiHelper.showToast(OrderSummaryActivity.this, message);
                            }
                        }

                        private void onCouponRemoved() {
                            refreshOrderView();
                            if (autoCouponApplied) {
                                autoCouponApplied = false;
                                updateAutoCouponView();
                            }
                            enableCouponEditing();
                            StoreUiHelper.showToast(OrderSummaryActivity.this, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.couponRemoveSuccessMessage(), getResources().getString(R.string.coupon_remove_success_message)));
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> showRemoveMessage(errorMessage, isAutoCoupon));
                            dismissProgressLater();
                        }

                        @Override
                        public void onSuccess(Order updatedOrder) {
                            try {
                                dismissProgress();
                                updatedOrder.shippingRates = currentOrder.shippingRates;
                                updatedOrder.customAttributes = currentOrder.customAttributes;
                                currentOrder = updatedOrder;
                                manualCouponApplied = false;
                                PrefsStore.INSTANCE.put("COUPON_APPLIED", false);
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    onCouponRemoved();
                                });
                                dismissProgressLater();
                            } catch (Exception e) {
                                MyApplicationKt.reportException(e, true);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch ( Exception e ) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * A zero cart total leaves the breakup untouched. Otherwise the update is posted to the main
     * looper, so it can be called from network callbacks.
     */
    private void refreshPriceBreakup() {
        try {
            if (currentOrder.cartTotal != 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    updatePriceBreakup();
                });
            }
        } catch (Exception e){
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
            priceBreakupCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses the dialog last stored in progressDialog. The isShowing check makes repeated calls
     * harmless.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Same behaviour as dismissProgressDialog, called directly instead of through a posted task.
     */
    private void dismissProgress() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * A stored CHECKOUT_ID reuses that checkout through createOrder. An empty one creates a new
     * checkout.
     */
    private void createOrderFromStoredCheckout() {
        try {
            String checkoutIDStr = PrefsStore.INSTANCE.get("CHECKOUT_ID", "").toString();
            if (checkoutIDStr != null && !checkoutIDStr.isEmpty()) {
                createOrder(checkoutIDStr);
            } else {
                createNewOrder();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Re-creates the order against a stored checkout ID. An "already completed" error clears the
     * stored ID and creates a new checkout, so an ID left from a finished purchase is not reused.
     * The "generic" key maps straight to the resource string, without the translation lookup.
     */
    private void createOrder(String checkOutId) {
        CheckoutActions.INSTANCE.createOrderWithId(currentOrder, checkOutId, new ApiCallback<Order>() {
            private void showCreateOrderError(String error) {
                try {
                    String message = error;
                    if (error.equals("generic")) {
                        message = getResources().getString(R.string.generic_create_order_error_message);
                    }

                    if (error.contains("Connection lost")) {
                        showConnectionLostDialog();
                    } else if (error.contains("Checkout is already completed")) {
                        PrefsStore.INSTANCE.put("CHECKOUT_ID", "");
                        createNewOrder();
                    } else {
                        showErrorDialog(message);
                    }
                } catch (Exception e) {
                    MyApplicationKt.reportException(e, true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMessage) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> showCreateOrderError(errorMessage));
                dismissProgressLater();
            }

            @Override
            public void onSuccess(Order createdOrder) {
                currentOrder = createdOrder;
                refreshPriceBreakup();
                continueCheckoutFlow();
                // Rates are requested directly here. If continueCheckoutFlow already requested
                // them, the flag makes this call do nothing. If it submitted a pending coupon
                // instead, rates load in parallel and showShippingRates defers the selection.
                fetchShippingRates();
                dismissProgressLater();
            }
        });
    }

    /**
     * The first call with a pending code applies the field's text and marks the attempt, and later
     * calls fetch rates. With no pending code, an untried attempt with auto-apply enabled runs
     * tryAutoCoupon. Everything else fetches rates. The field's text is applied rather than
     * pendingCouponCode itself, so an edited field wins.
     */
    private void continueCheckoutFlow() {
        try {
            if (pendingCouponCode.length() > 0) {
                if (!couponAttempted) {
                    couponAttempted = true;
                    applyCouponFromField();
                } else {
                    fetchShippingRates();
                }
            } else if (!couponAttempted && FeatureFlags.autoApplyCouponEnabled) {
                tryAutoCoupon();
            } else {
                fetchShippingRates();
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Reads the optional URL codes from the page config and caches the page object for
     * loadLocaleCode. A key that is absent keeps its earlier value.
     */
    private void loadOrderSummaryConfig() {
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("order_summary_page")) {
                JSONObject flags = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("order_summary_page");
                this.orderSummaryPageJson = flags;
                if (orderSummaryPageJson != null && orderSummaryPageJson.has("config")) {
                    if (orderSummaryPageJson.getJSONObject("config").has("delivery_url_code")) {
                        deliveryUrlCode = orderSummaryPageJson.getJSONObject("config").getString("delivery_url_code");
                    }
                    if (orderSummaryPageJson.getJSONObject("config").has("shipping_url_code")) {
                        shippingUrlCode = orderSummaryPageJson.getJSONObject("config").getString("shipping_url_code");
                    }
                    if (orderSummaryPageJson.getJSONObject("config").has("pickup_url_code")) {
                        pickupUrlCode = orderSummaryPageJson.getJSONObject("config").getString("pickup_url_code");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first configured language code that contains the app's language code, so an entry
     * "en-US" matches the language "en". localeCode is cleared after each entry that does not
     * match, so no match leaves it empty.
     */
    private void loadLocaleCode() {
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("order_summary_page") && orderSummaryPageJson != null && orderSummaryPageJson.has("config")
                    && orderSummaryPageJson.getJSONObject("config").has("language_codes")) {
                JSONArray languageCodesArrayEntity = orderSummaryPageJson.getJSONObject("config").getJSONArray("language_codes");
                if (languageCodesArrayEntity.length() >= 0) {
                    try {
                        String str;
                        for (int i = 0; i <= languageCodesArrayEntity.length(); i++) {
                            str = (String) languageCodesArrayEntity.get(i);
                            if (str.contains(StringUtils.getLanguageCode())) {
                                this.localeCode = (String) languageCodesArrayEntity.get(i);
                                break;
                            }
                            localeCode = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the web checkout URL on currentOrder in place, then opens it. The contains checks
     * before each append keep repeated taps from adding the same parameter twice. An order with an
     * empty URL makes the tap do nothing.
     */
    private void openCheckout() {
        try {
            if (currentOrder != null) {
                if (currentOrder.shopifyCheckoutURL.length() == 0) {
                    return;
                }
                // Both config reads run on every tap, in this order, because loadLocaleCode
                // depends on the page object cached by loadOrderSummaryConfig.
                loadOrderSummaryConfig();
                loadLocaleCode();
                if (FeatureFlags.webAppleGooglePayEnabled && !currentOrder.shopifyCheckoutURL.contains("step=contact_information")) {
                    if (currentOrder.shopifyCheckoutURL.contains("?")) {
                        currentOrder.shopifyCheckoutURL += "&step=contact_information";
                    } else {
                        currentOrder.shopifyCheckoutURL += "?step=contact_information";
                    }
                }

                // A configured locale code takes priority. Otherwise the app's language code is
                // added as the locale parameter.
                String localeCodeFromUrl = "&locale=" + StringUtils.getLanguageCode();
                if (!localeCode.isEmpty()) {
                    String localeCode1 = "&locale=" + localeCode;
                    if (!currentOrder.shopifyCheckoutURL.contains(localeCode1)) {
                        currentOrder.shopifyCheckoutURL += localeCode1;
                    }
                } else if (!currentOrder.shopifyCheckoutURL.contains(localeCodeFromUrl)) {
                    currentOrder.shopifyCheckoutURL += localeCodeFromUrl;
                }
                int deliveryOption = currentOrder.getOrderedItems().get(0).getCurrentDeliveryOption();

                // A non-empty pickup code takes this branch for every order, so shipping and
                // delivery codes are never considered then. The pickup code itself is appended
                // only for store pickup. The duplicate test looks for the code right after the
                // app's locale parameter.
                if (!pickupUrlCode.isEmpty()) {
                    String pickupCode = localeCodeFromUrl + pickupUrlCode;
                    if (currentOrder.storePickup && !currentOrder.shopifyCheckoutURL.contains(pickupCode)) {
                        currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL + pickupUrlCode;
                    }
                } else if (deliveryOption == 0 && !shippingUrlCode.isEmpty()) {
                    String shippingCode = localeCodeFromUrl + shippingUrlCode;
                    if (!currentOrder.shopifyCheckoutURL.contains(shippingCode)) {
                        currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL + shippingUrlCode;
                    }
                } else if (deliveryOption == 1 && !deliveryUrlCode.isEmpty()) {
                    String deliveryCode = localeCodeFromUrl + deliveryUrlCode;
                    if (!currentOrder.shopifyCheckoutURL.contains(deliveryCode)) {
                        currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL + deliveryUrlCode;
                    }
                }

                // The private delivery locale is appended when the same parameter text is absent,
                // after any locale added above.
                if (FeatureFlags.privateDeliveryEnabled) {
                    if (!currentOrder.getPrivateDeliveryCheckoutRequest().getLocale().isEmpty()
                            && !currentOrder.shopifyCheckoutURL.contains("&locale=" + currentOrder.getPrivateDeliveryCheckoutRequest().getLocale())) {
                        currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL + "&locale=" + currentOrder.getPrivateDeliveryCheckoutRequest().getLocale();
                    }
                }
                // The address is checked again because it may have changed since the checkout was
                // created.
                if (isAddressComplete(currentOrder)) {
                    if (FeatureFlags.chromeCheckoutEnabled) {
                        // replaceAll treats the domain as a regular expression. The second replace
                        // collapses a doubled scheme when STORE_URL already starts with one.
                        if (FeatureFlags.swapMyShopifyDomain) {
                            currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL.replaceAll(AppConfig.SHOPIFY_DOMAIN, AppConfig.STORE_URL);
                            currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL.replace("https://https://", "https://");
                        }
                        // The browser path uses request code 100, so onActivityResult refreshes
                        // the checkout on return. The in-app BrowserActivity path below uses
                        // startActivity and gets no such refresh.
                        openCheckoutUrl(currentOrder.shopifyCheckoutURL);
                    } else {
                        Intent intent = new Intent(this, BrowserActivity.class);
                        if ( FeatureFlags.swapMyShopifyDomain ) {
                            currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL.replaceAll(AppConfig.SHOPIFY_DOMAIN, AppConfig.STORE_URL);
                            currentOrder.shopifyCheckoutURL = currentOrder.shopifyCheckoutURL.replace("https://https://", "https://");
                            intent.putExtra("url", currentOrder.shopifyCheckoutURL);
                        } else {
                            intent.putExtra("url", currentOrder.shopifyCheckoutURL);
                        }
                        intent.putExtra("screenName", StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.paymentMethodTitle(), getResources().getString(R.string.payment_method_title)));
                        intent.putExtra("screen", "Checkout");
                        startActivity(intent);
                    }
                } else {
                    showInvalidAddressDialog(currentOrder.getShippingAddress());
                }
            } else {
                // With no order, a message dialog is shown and its positive button clears the
                // coupon field.
                try {
                    MessageDialog messageDialog = new MessageDialog();

                    messageDialog.show(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text),
                            getResources().getString(R.string.try_payment_later_msg));
                    messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {

                        @Override
                        public void onPositive() {
                            couponEditText.setText("");

                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                } catch (Exception e) {
                    MyApplicationKt.reportException(e, true);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Reloads currentOrder from the global order, builds a JSON request with the shipping address
     * and an items array, and posts it. A "success" status lists the returned gateways in a
     * dialog. Any other status, or a failed call, shows a failure message whose OK closes the
     * screen.
     */
    private void startGatewayPayment() {
        try {
            showProgressDialog();
            Address shippingAddress;
            currentOrder = FeatureFlags.getCurrentOrder();
            shippingAddress = currentOrder.getShippingAddress();
            JSONObject pgParams = new JSONObject();
            pgParams.put("appid", AppConfig.APP_ID);
            pgParams.put("merchant_name", "Sample Merchant");
            pgParams.put("customer_id", "sample1");
            pgParams.put("order_amount", "100");
            pgParams.put("currency", "INR");
            pgParams.put("platform", "storehippo");
            pgParams.put("tax", "12.2");
            pgParams.put("pre_tax", 5);
            pgParams.put("referrer", "dude");
            pgParams.put("country", shippingAddress.getCountry());
            pgParams.put("tags", "test");
            pgParams.put("phone_number", shippingAddress.getPhone());
            pgParams.put("name", shippingAddress.getName());
            pgParams.put("email", shippingAddress.getEmail());
            pgParams.put("lastname", shippingAddress.getLastName());
            pgParams.put("domain", "https://demo-store.example/");
            pgParams.put("item_count", 1);
            JSONObject addressJSON = new JSONObject();
            addressJSON.put("address_1", shippingAddress.getAddress1());
            addressJSON.put("address_2", shippingAddress.getAddress2());
            addressJSON.put("city", shippingAddress.getCity());
            addressJSON.put("country", shippingAddress.getCountry());
            addressJSON.put("state", shippingAddress.getState());
            addressJSON.put("zip", shippingAddress.getZipcode());
            pgParams.put("address", addressJSON);
            JSONArray itemJson = new JSONArray();
            JSONObject item = new JSONObject();


            try {
                item.put("product_id", "5acdffe3f24a22ddf21f0310");
                item.put("quantity", 1);
                item.put("price", "100");
                item.put("sku", "2");

            } catch (JSONException e) {
                MyApplicationKt.reportException(e, true);
                e.printStackTrace();
            }

            itemJson.put(item);
            pgParams.put("items", itemJson);
            String str = pgParams.toString();

            String url = "https://checkout-payments.example/pushorder";

            ApiClient.postJson(url, pgParams, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    dismissProgress();
                    String status = null;
                    try {
                        status = response.getString("status");
                    } catch (JSONException e) {
                        MyApplicationKt.reportException(e, true);
                        e.printStackTrace();
                    }

                    // A missing status is read as an empty string and falls to the failure dialog.
                    switch (status == null ? "" : status) {
                        case "success":
                            try {
                                gatewayList = new ArrayList<>();
                                String orderID = response.getString("orderid");
                                String gatewayBaseUrl = response.getString("base_gateway_url");
                                FeatureFlags.getCurrentOrder().setOrderID(orderID);
                                JSONArray gatewayArray = response.getJSONArray("gateways");
                                // Each gateway entry is parsed in its own try, so a malformed
                                // entry is skipped and the rest are still listed. gatewayPath ends
                                // up holding the last parsed entry's path.
                                for (int i = 0; i < gatewayArray.length(); i++) {
                                    String gatewayName;
                                    String gatewaylogo;
                                    try {
                                        gatewayName = gatewayArray.getJSONObject(i).getString("gateway_name");
                                        gatewayPath = gatewayArray.getJSONObject(i).getString("gateway_path");
                                        gatewaylogo = gatewayArray.getJSONObject(i).getString("gateway_logo");
                                        gatewayList.add(new GatewayItem(gatewayName, gatewayPath, gatewaylogo, gatewayBaseUrl, orderID));
                                    } catch (Exception e) {
                                        MyApplicationKt.reportException(e, true);
                                        e.printStackTrace();
                                    }
                                }

                                final Dialog gatewayDialog = new Dialog(OrderSummaryActivity.this);
                                gatewayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                gatewayDialog.setContentView(R.layout.gateway_dialog);
                                ListView listView = gatewayDialog.findViewById(R.id.gateway_list);
                                ImageView closeButton = gatewayDialog.findViewById(R.id.close_icon);
                                gatewayAdapter = new GatewayAdapter(OrderSummaryActivity.this, gatewayList);
                                listView.setAdapter(gatewayAdapter);
                                gatewayDialog.show();
                                closeButton.setOnClickListener(view -> gatewayDialog.dismiss());
                            } catch (Exception e) {
                                MyApplicationKt.reportException(e, true);
                                e.printStackTrace();
                            }

                            break;
                        default:
                            dismissProgress();
                            MessageDialog messageDialog = new MessageDialog();

                            messageDialog.show(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text),
                                    getResources().getString(R.string.payment_response_failed_msg));
                            messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {

                                @Override
                                public void onPositive() {
                                    finish();
                                }

                                @Override
                                public void onNegative() {
                                }
                            });

                            break;
                    }

                }

                @Override
                public void onError(String errorMessage) {
                    dismissProgress();
                    MessageDialog messageDialog = new MessageDialog();

                    messageDialog.show(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text),
                            getResources().getString(R.string.payment_response_failed_msg));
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
            });

        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Opens a Custom Tab pinned to the first installed package of the three checked, in the order
     * listed. With none installed it falls back to a plain ACTION_VIEW intent. Both use request
     * code 100.
     */
    private void openCheckoutUrl(String checkoutUrl) {
        if (StoreUiHelper.isAppInstalled(OrderSummaryActivity.this, "com.android.chrome") || StoreUiHelper.isAppInstalled(OrderSummaryActivity.this, "com.chrome.dev")
                || StoreUiHelper.isAppInstalled(OrderSummaryActivity.this, "com.chrome.beta")) {

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            if (StoreUiHelper.isAppInstalled(OrderSummaryActivity.this, "com.android.chrome")) {
                customTabsIntent.intent.setPackage("com.android.chrome");
            } else {
                if (StoreUiHelper.isAppInstalled(OrderSummaryActivity.this, "com.chrome.dev")) {
                    customTabsIntent.intent.setPackage("com.chrome.dev");
                } else {
                    if (StoreUiHelper.isAppInstalled(OrderSummaryActivity.this, "com.chrome.beta")) {
                        customTabsIntent.intent.setPackage("com.chrome.beta");
                    }
                }
            }

            customTabsIntent.intent.setData(Uri.parse(checkoutUrl));
            startActivityForResult(customTabsIntent.intent, 100);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)), 100);
        }

    }

    /**
     * Copies the page's hide_estimated_tax flag into the global AppConfig, where it persists
     * beyond this screen. With the flag on, the row is hidden only when tax is 0. With it off,
     * inclusive tax hides the row. Otherwise visibility is left as it is, and this method never
     * shows the row again.
     */
    private void hideTaxIfNeeded(Order currentOrder, View estimatedTaxView) {
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("order_summary_page")) {
                JSONObject orderSummaryJSON = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("order_summary_page");

                if (orderSummaryJSON.has("flags")) {
                    if (orderSummaryJSON.getJSONObject("flags").has("hide_estimated_tax")) {
                        AppConfig.hideEstimatedTax = orderSummaryJSON.getJSONObject("flags").getBoolean("hide_estimated_tax");
                    }
                }

            }
            if (currentOrder.inclusiveTax || AppConfig.hideEstimatedTax) {
                if (AppConfig.hideEstimatedTax) {
                    // Example: with the hide flag on, a tax of 0 hides the row and a tax of 2.5
                    // leaves it visible.
                    if (currentOrder.tax == 0) {
                        estimatedTaxView.setVisibility(View.GONE);
                    }
                } else {
                    estimatedTaxView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the coupon box into remove mode. The disabled field is what applyCouponFromField
     * checks to choose removal.
     */
    private void disableCouponEditing() {
        couponButton.setText(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.removeButtonTitle(), getResources().getString(R.string.remove_button_title)));
        couponButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        couponEditText.setAlpha(0.5f);
        GradientDrawable buttonDrawable;

        try {
            buttonDrawable = (GradientDrawable) couponButton.getBackground();
            buttonDrawable.setColor(Color.parseColor("#474747"));
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
        couponEditText.setEnabled(false);
    }

    /**
     * Called by both coupon callbacks for automatic and manual codes. The old rates and attributes
     * are kept on the new order, and rates are fetched unless already requested. A rate selection
     * deferred by showShippingRates is completed here with rate 0.
     */
    void onCouponApplied(Order updatedOrder, boolean isAutoCoupon) {
        try {
            dismissProgress();
            updatedOrder.shippingRates = currentOrder.shippingRates;
            updatedOrder.customAttributes = currentOrder.customAttributes;
            currentOrder = updatedOrder;
            manualCouponApplied=true;
            fetchShippingRates();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                updateAutoCouponState(isAutoCoupon);
            });
            dismissProgressLater();
            if (pendingShippingRateSelection) {
                pendingShippingRateSelection = false;
                selectShippingRate(0);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * After an automatic coupon, the auto card is shown and the field is filled with the code and
     * locked. After a manual one, any auto card is hidden, the field is locked and a success toast
     * appears.
     */
    private void updateAutoCouponState(boolean isAutoCoupon) {
        refreshOrderView();
        if (isAutoCoupon) {
            autoCouponApplied = true;
            updateAutoCouponView();
            applyAutoCoupon();
        } else {
            if (autoCouponApplied) {
                autoCouponApplied = false;
                updateAutoCouponView();
            }
            disableCouponEditing();
            StoreUiHelper.showToast(OrderSummaryActivity.this, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.couponSuccessMessage(), getResources().getString(R.string.coupon_success_message)));
        }
    }

    /**
     * Posting to the main looper lets this be called from network callbacks. Tasks posted earlier
     * to the same looper, such as a toast, run before the dismissal.
     */
    final void dismissProgressLater() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> dismissProgressDialog());
    }

    /**
     * Each call builds a new dialog that cannot be cancelled and stores it in progressDialog, so
     * the dismiss methods act on the latest one.
     */
    private void showProgressDialogWithMessage(String message) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = Objects.requireNonNull(inflater).inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(OrderSummaryActivity.this, R.style.MyDialogTheme);
            FontTextView loadingTextView;
            loadingTextView = dialogView.findViewById(R.id.loading_textview);
            loadingTextView.setText(message);

            progressDialogBuilder.setView(dialogView);
            progressDialogBuilder.setCancelable(false);

            progressDialog = progressDialogBuilder.create();
            progressDialog.show();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Same as showProgressDialogWithMessage but keeps the template's default text.
     */
    private void showProgressDialog() {
        try {
            LayoutInflater inflater;
            View dialogView;
            AlertDialog.Builder progressDialogBuilder;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = Objects.requireNonNull(inflater).inflate(R.layout.template_progress_popup, null, false);
            progressDialogBuilder = new AlertDialog.Builder(OrderSummaryActivity.this, R.style.MyDialogTheme);

            progressDialogBuilder.setView(dialogView);
            progressDialogBuilder.setCancelable(false);

            progressDialog = progressDialogBuilder.create();
            progressDialog.show();

        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * The positive button closes the screen, so any error shown here ends the order summary.
     */
    private void showErrorDialog(String error) {
        MessageDialog messageDialog = new MessageDialog();

        messageDialog.show(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text), error);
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

    /**
     * Picks the address to edit. Without store-address mode it is the invalid address. In
     * store-address mode, a pickup order uses the user's default address when there is one and
     * otherwise leaves editingAddress unchanged, while a non-pickup order uses the invalid
     * address. This screen then closes.
     */
    private void showInvalidAddressDialog(Address invalidAddress) {
        try {
            MessageDialog messageDialog = new MessageDialog();

            messageDialog.show(OrderSummaryActivity.this, getResources().getString(R.string.title_message_text),
                    StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.invalidShippingAddressMessage(), getString(R.string.ordersummary_page_alert_msg_invalid_shipping_address)));
            messageDialog.setCallback(new MessageDialog.AlertDialogCallback() {

                @Override
                public void onPositive() {
                    if (!AppConfig.SHOULD_USE_STORE_ADDRESS) {
                        NewAddressActivity.editingAddress = invalidAddress;
                    } else if (FeatureFlags.getCurrentOrder().storePickup) {
                        try {
                            if (UserSession.getCurrentUser() != null && UserSession.getCurrentUser().defaultAddress != null) {
                                NewAddressActivity.editingAddress = UserSession.getCurrentUser().defaultAddress;
                            }
                        } catch (Exception ep) {
                            ep.printStackTrace();
                        }
                    } else {
                        NewAddressActivity.editingAddress = invalidAddress;
                    }
                    Intent studAct = new Intent(OrderSummaryActivity.this, NewAddressActivity.class);
                    studAct.putExtra("source", "order_summary");
                    startActivity(studAct);
                    finish();
                }

                @Override
                public void onNegative() {
                }
            });
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * Each field whose rule equals "required", ignoring case, must be non-null and non-empty.
     * Example: with cityRule "Required" and an empty city, the result is false. A null address, or
     * rules left empty, gives true. The rules come from isAddressComplete, which must run first.
     */
    private boolean isAddressValid(Address address) {
        if (address != null) {
            try {
                if (phoneNumberRule.equalsIgnoreCase("required")) {
                    if (address.getPhone() == null || address.getPhone().isEmpty()) {
                        return false;
                    }
                }
                if (address2Rule.equalsIgnoreCase("required")) {
                    if (address.getAddress2() == null || address.getAddress2().isEmpty()) {
                        return false;
                    }
                }
                if (lastNameRule.equalsIgnoreCase("required")) {
                    if (address.getLastName() == null || address.getLastName().isEmpty()) {
                        return false;
                    }
                }
                if (cityRule.equalsIgnoreCase("required")) {
                    if (address.getCity() == null || address.getCity().isEmpty()) {
                        return false;
                    }
                }
                if (stateRule.equalsIgnoreCase("required")) {
                    if (address.getState() == null || address.getState().isEmpty()) {
                        return false;
                    }
                }
                if (zipcodeRule.equalsIgnoreCase("required")) {
                    if (address.getZipcode() == null || address.getZipcode().isEmpty()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Loads the address rules from the "address_page" config into fields; keys that are absent
     * keep their earlier values. Validation runs only when at least one rule is "required". A
     * missing page, or a missing "config" object that throws JSONException, counts as complete.
     */
    private boolean isAddressComplete(Order currentOrder) {
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("address_page")) {
                JSONObject config = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("address_page").getJSONObject("config");
                if (config.has("phone_number")) {
                    phoneNumberRule = config.getString("phone_number");
                }
                if (config.has("address2")) {
                    address2Rule = config.getString("address2");
                }
                if (config.has("last_name")) {
                    lastNameRule = config.getString("last_name");
                }
                if (config.has("city")) {
                    cityRule = config.getString("city");
                }
                if (config.has("state")) {
                    stateRule = config.getString("state");
                }
                if (config.has("zipcode")) {
                    zipcodeRule = config.getString("zipcode");
                }
                if (phoneNumberRule.equalsIgnoreCase("required") || address2Rule.equalsIgnoreCase("required") || lastNameRule.equalsIgnoreCase("required")
                        || cityRule.equalsIgnoreCase("required") || stateRule.equalsIgnoreCase("required") || zipcodeRule.equalsIgnoreCase("required")) {
                    if (isAddressValid(currentOrder.getShippingAddress())) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * A stored zipcode that matches the address zipcode, ignoring case, opens the checkout at
     * once. A different or null address zipcode goes to the server check.
     */
    private void validateZipcode() {
        try {
            if (FeatureFlags.zipcodeValidatorEnabled) {
                String currentStoreZipcode = StoreUiHelper.getZipcode(OrderSummaryActivity.this);
                String currentAddressZipcode = currentOrder.getShippingAddress().getZipcode();
                if (!currentStoreZipcode.equalsIgnoreCase(currentAddressZipcode)) {
                    checkZipcode(currentAddressZipcode);
                } else {
                    openCheckout();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "success" status opens the checkout, and any other status asks for a valid zipcode. A
     * response with no status only dismisses the dialog.
     */
    public void checkZipcode(String zipcode) {
        JSONObject params = new JSONObject();
        try {
            params.put("appid", AppConfig.APP_ID);
            params.put("check_type", "products");
            params.put("zipcode", zipcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgressDialog();
        ApiClient.checkZipcode(params.toString(), new ApiClient.JsonResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                try {
                    dismissProgress();
                    if (response.has("status")) {
                        try {
                            if (response.getString("status").equalsIgnoreCase("success")) {
                                zipcodeValid = true;
                            } else {
                                zipcodeValid = false;
                            }
                            if (!zipcodeValid) {
                                promptValidZipcode();
                            } else {
                                openCheckout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Retry shows a plain progress dialog and runs the create-or-reuse checkout step again. Cancel
     * closes the screen.
     */
    public void showConnectionLostDialog() {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.create();
            alert.setMessage(getString(R.string.str_server_conncetion_lost));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.retry),
                    (dialog, which) -> onRetryClicked(dialog, which));
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_small_text),
                    (dialog, which) -> onCancelClicked(dialog, which));
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        showProgressDialog();
        createOrderFromStoredCheckout();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * On confirm, a user with more than one saved address opens the address list. Otherwise the
     * current shipping address opens for editing. With no user signed in, nothing happens.
     */
    private void promptValidZipcode() {
        StoreUiHelper storeUiHelper = new StoreUiHelper();
        StoreUiHelper.showAlertDialog(this,
                StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.chooseValidZipcodeMessage(), getResources().getString(R.string.order_summary_page_alert_choose_valid_zipcode)));
        storeUiHelper.setConfirmCallback(new StoreUiHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (UserSession.getCurrentUser() != null) {
                    if (UserSession.getCurrentUser().addressList.size() > 1) {
                        Intent studAct = new Intent(OrderSummaryActivity.this, MyAddressActivityKt.class);
                        studAct.putExtra("source", "order_summary");
                        startActivity(studAct);
                    } else {
                        NewAddressActivity.editingAddress = currentOrder.getShippingAddress();
                        Intent studAct = new Intent(OrderSummaryActivity.this, NewAddressActivity.class);
                        studAct.putExtra("source", "order_summary");
                        startActivity(studAct);
                    }
                }
            }
        });
    }

    /**
     * Undoes disableCouponEditing, so the next button tap applies the field's text again.
     */
    private void enableCouponEditing() {
        couponButton.setText(StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.applyButtonTitle(), getResources().getString(R.string.apply_button_title)));
        couponButton.setTypeface(AppConfig.TYPEFACE_DEFAULT);
        couponEditText.setAlpha(1.0f);
        try {
            GradientDrawable drawable = (GradientDrawable) couponButton.getBackground();
            drawable.setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR));
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
        couponEditText.setEnabled(true);
    }

    /**
     * Computes couponDiscount as the amount the total falls short of its parts and stores it on
     * the order, where updatePriceLabels reads it later. Example: with inclusive tax, cart 100
     * plus shipping 10 minus total 95 gives 15. With exclusive tax and tax 8, a total of 108 gives
     * 10. A total of 120 gives −10, which is clamped to 0.
     */
    private void updatePriceBreakup() {
        FontTextView taxTextView, finalTextView, autoDiscountTextView;
        Button buttonView;

        Order order = currentOrder;
        autoDiscountTextView = findViewById(R.id.price_breakup_value_auto_discount_text);
        FontTextView couponDiscountTextView = findViewById(R.id.price_breakup_value_discount_textview);
        taxTextView = findViewById(R.id.price_breakup_value_tax_textview);
        FrameLayout shippingRateLayout = findViewById(R.id.price_breakup_shipping_rate_layout);
        FrameLayout couponLayout = findViewById(R.id.price_breakup_auto_discount_layout);
        TextView shippingRateTextView = findViewById(R.id.price_breakup_value_shipping_rate_text);

        FontTextView cartTotalTextView = findViewById(R.id.price_breakup_value_cart_total_text);
        finalTextView = findViewById(R.id.price_breakup_value_final_payable_text);
        buttonView = completeOrderButton;

        if (currentOrder.inclusiveTax) {
            currentOrder.couponDiscount = currentOrder.cartTotal + currentOrder.shippingRate - currentOrder.totalPrice;
        } else {
            currentOrder.couponDiscount = currentOrder.cartTotal + currentOrder.shippingRate + currentOrder.tax - currentOrder.totalPrice;
        }
        if (currentOrder.couponDiscount < 0) {
            currentOrder.couponDiscount = 0.0f;
        }

        cartTotalTextView.setText(PriceFormatter.formatPrice(currentOrder.cartTotal));

        String discountAmountText = String.format("- %s", PriceFormatter.formatPrice(currentOrder.couponDiscount));
        couponDiscountTextView.setText(discountAmountText);

        finalTextView.setText(PriceFormatter.formatPrice(currentOrder.totalPrice));

        String paymentButtonText = StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.makePaymentText(), getResources().getString(R.string.make_payment_text)) + " - "
                + PriceFormatter.formatPrice(currentOrder.getTotalPrice());
        buttonView.setText(paymentButtonText);

        order = currentOrder;
        taxTextView.setText(PriceFormatter.formatPrice(order.tax));
        order = currentOrder;
        hideTaxIfNeeded(order, taxTextView);

        // Auto Coupon
        final JSONObject autoCouponConfig = FeatureFlags.addonConfigJson;
        // Only applies when an auto coupon is configured. A zero discount hides the card.
        // Otherwise the card follows autoCouponApplied.
        if (autoCouponConfig.has("auto_coupon")) {
            if (currentOrder.couponDiscount == 0) {
                autoCouponCardView.setVisibility(View.GONE);
            } else if (autoCouponApplied) {
                autoCouponCardView.setVisibility(View.VISIBLE);
            } else {
                autoCouponCardView.setVisibility(View.GONE);
            }
        }

        // The discount amount uses the toolbar content colour when the toolbar is dark, and the
        // primary colour otherwise.
        if (StoreUiHelper.isToolbarColorDark()) {
            couponDiscountTextView.setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
        } else {
            couponDiscountTextView.setTextColor(Color.parseColor(AppConfig.PRIMARY_COLOR));
        }

        //update Price breakup labels
        updatePriceLabels();

        // The shipping row appears only for a positive rate; free or unset shipping hides it.
        if (currentOrder.shippingRate > 0) {
            shippingRateTextView.setText(PriceFormatter.formatPrice(currentOrder.shippingRate));
            shippingRateLayout.setVisibility(View.VISIBLE);
        } else {
            shippingRateLayout.setVisibility(View.GONE);
        }
        priceBreakupCardView.setVisibility(View.VISIBLE);
    }

    /**
     * A changed address from the launch intent is taken from the global order, once. The pickup
     * phone is filled in before display, and the country code is overwritten with a fixed value.
     * Views hidden for empty fields stay hidden until a later call gives them text.
     */
    private void displayShippingAddress() {
        try {
            if (addressChanged) {
                currentOrder.setShippingAddress(FeatureFlags.getCurrentOrder().getShippingAddress());
                addressChanged = false;
            }
            ensureStorePickupPhone();
            Address currentAddress = currentOrder.getShippingAddress();
            currentOrder.getShippingAddress().setCountryCode("IN");
            TextView nameText = findViewById(R.id.name_textview);
            TextView address1Text = findViewById(R.id.address1_textview);
            TextView address2Text = findViewById(R.id.address2_textview);
            TextView cityText = findViewById(R.id.city_textview);
            TextView stateText = findViewById(R.id.state_textview);
            TextView countryText = findViewById(R.id.country_textview);
            TextView phoneText = findViewById(R.id.phonenumber_textview);
            TextView pincodeText = findViewById(R.id.pincode_textview);

            // An empty name falls back to the company. If both are empty, the name line is hidden.
            if (currentAddress.getName().isEmpty()) {
                if (!currentAddress.getCompany().isEmpty()) {
                    nameText.setText(currentAddress.getCompany());
                } else {
                    nameText.setVisibility(View.GONE);
                }
            } else {
                nameText.setText(currentAddress.getName());
            }

            if (currentAddress.getAddress1().isEmpty()) {
                address1Text.setVisibility(View.GONE);
            } else {
                address1Text.setVisibility(View.VISIBLE);
                address1Text.setText(currentAddress.getAddress1());
            }

            if (currentAddress.getAddress2().isEmpty()) {
                address2Text.setVisibility(View.GONE);
            } else {
                address2Text.setVisibility(View.VISIBLE);
                address2Text.setText(currentAddress.getAddress2());
            }
            cityText.setText(currentAddress.getCity());
            stateText.setText(currentAddress.getState());
            countryText.setText(currentAddress.getCountry());
            phoneText.setText(currentAddress.getPhone());

            pincodeText.setText(currentAddress.getZipcode());

            if (currentAddress.getPhone().length() == 0) {
                phoneText.setVisibility(View.GONE);
            } else {
                phoneText.setVisibility(View.VISIBLE);
            }
            if (currentAddress.getAddress2().length() == 0) {
                address2Text.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

    /**
     * For a store pickup order whose phone is required but empty, copies the phone from the
     * signed-in user's default address. A config without "phone_number" throws a JSONException
     * that is caught and leaves the phone unchanged.
     */
    private void ensureStorePickupPhone() {
        try {
            if (AppConfig.DEFAULT_PAGES_JSON.has("address_page")) {
                JSONObject config = AppConfig.DEFAULT_PAGES_JSON.getJSONObject("address_page").getJSONObject("config");
                if (config.getString("phone_number").equalsIgnoreCase("required")
                        && currentOrder.storePickup && currentOrder.shippingAddress.getPhone() != null && currentOrder.shippingAddress.getPhone().isEmpty()) {
                    if (UserSession.getCurrentUser() != null
                            && UserSession.getCurrentUser().defaultAddress.getPhone() != null) {
                        currentOrder.shippingAddress.setPhone(UserSession.getCurrentUser().defaultAddress.getPhone());
                    }
                }
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Either hide flag hides the coupon box. The box is shown only when both are off.
     */
    private void updateCouponBoxVisibility() {
        try {
            CardView couponCodeCardView = findViewById(R.id.couponcode_cardview);
            if (AppConfig.ORDERSUMMARY_HIDE_COUPONCODE_BOX) {
                couponCodeCardView.setVisibility(View.GONE);
            } else {
                if (AppConfig.HIDE_COUPONCODE_BOX) {
                    couponCodeCardView.setVisibility(View.GONE);
                } else {
                    couponCodeCardView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            MyApplicationKt.reportException(e, true);
            e.printStackTrace();
        }
    }

}
