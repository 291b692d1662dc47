/*
 * Shows the signed-in user's account screen: profile details, the most recent order, the default
 * address, and entry points to orders, rewards, addresses and logout. onCreate binds the views and
 * wires click handlers once. onResume then refills the data every time the screen comes back,
 * through loadUserDetails. That method reads the cached user session and requests the customer's
 * orders asynchronously, and the success handler stores the list on the session user and passes it
 * to showLatestOrder. The rewards panel and seasonal decorations follow static feature flags, and
 * every retry from a no-internet dialog reruns loadUserDetails, whichever dialog raised it.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.ui.myorders.activity.MyOrdersActivityKt;
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.storage.Prefs;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import model.Order;
import app.core.model.UserSession;

import java.util.List;

/**
 * Implements RetryCallback so StoreUiHelper's no-internet dialog can call back into onRetry.
 */
public class MyAccountActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback {

    LinearLayout userDetailsLayout,ordersLayout,recentOrderContainer,defaultAddressLayout,
            addressLayout,addNewAddressLayout,logoutLayout,rewardsLayout;
    FontTextView userName, userPhone, email,address1Text, address2Text ,cityText,
            stateText, pincodeText,countryText,orderStatusText,orderIdText,customerNameText,phoneNumberText;
    /**
     * Starts empty so the comparison in onBackPressed works when the launching intent carries no
     * source extra.
     */
    String source = "";
    ImageView storeLogo;
    SnowfallView christmasSnowfall;
    SnowfallView valentineSnowfall;
    @Override
    public void onBackPressed() {
        // Opened from a notification, back explicitly starts HomeActivity instead of returning to
        // the previous screen; CLEAR_TOP removes anything stacked above an existing HomeActivity
        // in the task.
        if (source.equalsIgnoreCase("Notification")) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // The locale is set before super.onCreate so the localization base class applies it before
        // the layout is inflated.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        userDetailsLayout = findViewById(R.id.userdetails_layout);
        recentOrderContainer = findViewById(R.id.recent_order_container);
        defaultAddressLayout = findViewById(R.id.default_address_layout);
        addNewAddressLayout = findViewById(R.id.addnew_address_layout);
        logoutLayout = findViewById(R.id.logout_layout);
        rewardsLayout = findViewById(R.id.rewards_layout);
        userName = findViewById(R.id.user_name);
        phoneNumberText=findViewById(R.id.tvPhoneNumber);
        userPhone = findViewById(R.id.user_phone);
        email = findViewById(R.id.email);
        ordersLayout = findViewById(R.id.orders_layout);
        orderStatusText=findViewById(R.id.order_status);
        orderIdText=findViewById(R.id.order_id);
        addressLayout = findViewById(R.id.address_layout);
        address1Text = findViewById(R.id.tv_address1);
        customerNameText=findViewById(R.id.tv_customername);
        address2Text = findViewById(R.id.tv_address2);
        cityText = findViewById(R.id.tv_city);
        stateText = findViewById(R.id.tv_state);
        pincodeText = findViewById(R.id.tv_pincode);
        countryText = findViewById(R.id.tv_country);
        storeLogo = findViewById(R.id.store_logo);

        Intent intent = getIntent();
        // Only overwritten when the extra exists, otherwise the empty default is kept.
        if (intent.hasExtra("source")) {
            source = intent.getStringExtra("source");
        }
        StoreUiHelper.setupToolbar(this, getResources().getString(R.string.title_activity_my_account));

        // Loads a local mipmap rather than a remote image, cropped to a circle.
        Glide.with(this)
                .load(getResources().getDrawable(R.mipmap.my_account))
                .apply(RequestOptions.circleCropTransform())
                .into(storeLogo);

        // The panel is shown if either rewards flag is on; both labels use translation keys, with
        // string resources as fallbacks.
        if (FeatureFlags.flitsEnabled
                || FeatureFlags.rewardifyFlagEnabled) {
            FontTextView rewardsHeading = findViewById(R.id.my_rewards_title_textview);
            rewardsHeading.setText(StringUtils.fetchTranslation("static_key_my_rewards_title", getResources().getString(R.string.my_rewards_title_text)));

            FontTextView rewardsButtonText = findViewById(R.id.my_rewards_view_all_textview);
            rewardsButtonText.setText(StringUtils.fetchTranslation("static_key_my_rewards_view_all_text", getResources().getString(R.string.view_text)));

            rewardsLayout.setVisibility(View.VISIBLE);
        } else {
            rewardsLayout.setVisibility(View.GONE);
        }

        // Any failure finding or toggling the snowfall views is printed and skipped, so the rest
        // of setup still runs.
        try {
            christmasSnowfall =findViewById(R.id.snowfall_view);
            valentineSnowfall =findViewById(R.id.snowfall_view_valentine);
            christmasSnowfall.setVisibility(View.GONE);
            valentineSnowfall.setVisibility(View.GONE);
            // Both views are hidden first; when both flags are set the first branch wins, so only
            // one effect ever shows.
            if(FeatureFlags.christmasEnabled){
                christmasSnowfall.setVisibility(View.VISIBLE);
                valentineSnowfall.setVisibility(View.GONE);
            }else if(FeatureFlags.valentineEnabled){
                christmasSnowfall.setVisibility(View.GONE);
                valentineSnowfall.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //apply colors
        if(StoreUiHelper.isToolbarColorDark()){
            // A dark toolbar gets the toolbar content color for this header, otherwise the system
            // bar color is used.
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
        }else {
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
        }

        ordersLayout.setOnClickListener(this::openMyOrders);

        rewardsLayout.setOnClickListener(this::openRewards);

        addressLayout.setOnClickListener(this::openMyAddresses);

        // Adding an address passes source "myaccount", the same tag openMyAddresses sends.
        addNewAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyAccountActivity.this, NewAddressActivity.class);
                intent.putExtra("source", "myaccount");
                startActivity(intent);
            }
        });

        logoutLayout.setOnClickListener(this::logout);

        // With network, fetchAndStore runs when nothing is stored yet, otherwise refresh runs.
        // Offline shows a dialog whose retry reaches onRetry, which reloads user details rather
        // than repeating this step.
        if(FeatureFlags.isPriceTestingEnabled) {
            if (StoreUiHelper.isNetworkAvailable(this)) {
                if (app.store.service.pricing.PriceTestHelper.getStoredValue(this).isEmpty()) {
                    app.store.service.pricing.PriceTestHelper.fetchAndStore(this);
                } else {
                    app.store.service.pricing.PriceTestHelper.refresh(this);
                }
            } else {
                StoreUiHelper.showNoInternetDialog(this, this, "StoreCreditAndCrossSell");
            }
        }
    }

    /**
     * Treats index 0 as the order to show and capitalises only the first letter of its status, for
     * example "pending" becomes "Pending". A non-empty translate key means the displayed text
     * comes from translations instead of the raw status.
     */
    private void showLatestOrder(List<Order> orders) {
        if (orders.size() > 0) {
            Order order = orders.get(0);
            String statusString;
            if (order.getOrderStatusTranslateKey().length() > 0) {
                //in this case status is translate key
                String statusFromStatic = StringUtils.fetchTranslation(order.getOrderStatusTranslateKey());
                statusString = statusFromStatic.substring(0, 1).toUpperCase() + statusFromStatic.substring(1);
            } else {
                statusString = order.getOrderStatus().substring(0, 1).toUpperCase() + order.getOrderStatus().substring(1);
            }
            // The color is chosen from the raw status, case-insensitively, not from the translated
            // text. Pending and unknown statuses share one color, and refunded, paid and delivered
            // share another.
            if (order.getOrderStatus().equalsIgnoreCase("pending")) {
                orderStatusText.setTextColor(Color.parseColor("#DAA520"));
            } else if (order.getOrderStatus().equalsIgnoreCase("refunded")) {
                orderStatusText.setTextColor(Color.parseColor("#008000"));
            } else if (order.getOrderStatus().equalsIgnoreCase("voided")) {
                orderStatusText.setTextColor(Color.parseColor("#FF0000"));
            } else if (order.getOrderStatus().equalsIgnoreCase("paid") || order.getOrderStatus().equalsIgnoreCase("delivered")) {
                orderStatusText.setTextColor(Color.parseColor("#008000"));
            } else {
                orderStatusText.setTextColor(Color.parseColor("#DAA520"));
            }
            orderStatusText.setText(statusString);
            orderIdText.setText(order.getOrderNumber());
            // An empty list hides the whole recent-order block.
            recentOrderContainer.setVisibility(View.VISIBLE);
        } else {
            recentOrderContainer.setVisibility(View.GONE);
        }
    }

    private void openMyOrders(View view) {
        Intent intent = new Intent(this, MyOrdersActivityKt.class);
        // The customer id is passed as a string extra.
        intent.putExtra("customerId", UserSession.getCurrentUser().id.toString());
        startActivity(intent);
    }

    private void openRewards(View view) {
        Intent intent = new Intent(this, RewardsActivity.class);
        startActivity(intent);
    }

    private void openMyAddresses(View view) {
        Intent intent = new Intent(this, MyAddressActivity.class);
        intent.putExtra("source", "myaccount");
        startActivity(intent);
    }

    /**
     * Clears the stored credentials and login-related preferences, writes a fixed APP VERSION
     * value, then ends the session, clears cookies and turns auto-login off before leaving.
     */
    private void logout(View view) {
        //clear saved preferences
        Prefs.putString("CustomerPassword", "");
        Prefs.putString("CustomerEmailPrefs", "");
        PrefsStore.INSTANCE.put("USER EMAIL", "");
        PrefsStore.INSTANCE.put("USER ID", "");
        PrefsStore.INSTANCE.put("dontshowagain", false);
        PrefsStore.INSTANCE.put("APP VERSION", String.valueOf(498));
        UserSession.logoutUser();
        StoreUiHelper.clearCookies();
        AppConfig.isAutoLoginEnabled(this, false);
        // Only with the onboarding flag does logout open the pre-landing screen; in either case
        // this activity finishes.
        if(FeatureFlags.onboardPageEnabled){
            Intent intent = new Intent(this, PreLandingActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to the
            // signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Runs only with network; offline shows a dialog with an empty retry tag. Everything sits in
     * one try, so an exception from a session field is printed and skips the remaining steps.
     */
    private void loadUserDetails() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            try {
                userName.setText(UserSession.getCurrentUser().name);
                email.setText(UserSession.getCurrentUser().email);
                userPhone.setText(UserSession.getCurrentUser().phoneNumber);
                // The phone row is hidden when the number is empty.
                if(UserSession.getCurrentUser().phoneNumber.isEmpty()){
                    userPhone.setVisibility(View.GONE);
                }else {
                    userPhone.setVisibility(View.VISIBLE);
                }

                // Asynchronous: the address section below is filled without waiting for orders to
                // arrive.
                ApiClient.getCustomerOrders(UserSession.getCurrentUser().id, new ApiCallback<List<Order>>() {
                    @Override
                    public void onError(String errorMessage) {
                        Log.d("Latest order", errorMessage);
                    }

                    @Override
                    public void onSuccess(List<Order> customers) {
                        try {
                            // Caches the fetched orders on the session user before rendering the
                            // first one.
                            UserSession.getCurrentUser().orders = customers;
                            showLatestOrder(customers);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                });
                //default address
                if (UserSession.getCurrentUser().defaultAddress != null) {
                    // With a default address the address card is shown and the add-new entry is
                    // hidden; without one it is the reverse.
                    defaultAddressLayout.setVisibility(View.VISIBLE);
                    addNewAddressLayout.setVisibility(View.GONE);
                    address1Text.setText(UserSession.getCurrentUser().defaultAddress.getAddress1());
                    address2Text.setText(UserSession.getCurrentUser().defaultAddress.getAddress2());
                    // An empty second address line is hidden rather than shown blank.
                    if(UserSession.getCurrentUser().defaultAddress.getAddress2().length() ==0){
                        address2Text.setVisibility(View.GONE);
                    }else {
                        address2Text.setVisibility(View.VISIBLE);
                    }
                    customerNameText.setText(UserSession.getCurrentUser().defaultAddress.getName());
                    cityText.setText(UserSession.getCurrentUser().defaultAddress.getCity());
                    stateText.setText(UserSession.getCurrentUser().defaultAddress.getState());
                    countryText.setText(UserSession.getCurrentUser().defaultAddress.getCountry());
                    phoneNumberText.setText(UserSession.getCurrentUser().defaultAddress.getPhone());
                    // A zipcode failure is printed here and does not reach the outer catch.
                    try {
                        pincodeText.setText(UserSession.getCurrentUser().defaultAddress.getZipcode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    defaultAddressLayout.setVisibility(View.GONE);
                    addNewAddressLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            StoreUiHelper.showNoInternetDialog(this, this, "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("My Account",this);
        // Details load only when a user is in session; otherwise the views keep their layout
        // defaults.
        if (UserSession.getCurrentUser() != null) {
            loadUserDetails();
        }
    }

    /**
     * Retry from any no-internet dialog on this screen reloads the user details.
     */
    @Override
    public void onRetry(String retryFrom) {
        //reload data again
        loadUserDetails();
    }
}
