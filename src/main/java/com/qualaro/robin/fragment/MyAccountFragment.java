/*
 * Shows the signed-in customer's account tab: name, email and phone, the most recent order, the
 * default address, links to the orders, rewards and address screens, and logout. Views are bound
 * once in onCreateView, and every onResume reloads the details from UserSession.getCurrentUser().
 * The order list arrives asynchronously from ApiClient and fills the recent-order card. Without a
 * network connection a no-internet dialog is shown with this fragment as its RetryCallback, so
 * onRetry reruns the same load. When no user is signed in, or after logout, control goes back to
 * MainFragment.openMyAccount.
 */
package com.qualaro.robin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jetradarmobile.snowfall.SnowfallView;
import com.qualaro.robin.R;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.MyOrdersActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.activity.RewardsActivity;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.storage.Prefs;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import model.Order;
import app.core.model.UserSession;

import java.util.List;

public class MyAccountFragment extends Fragment implements StoreUiHelper.RetryCallback {

    /**
     * Cached in onCreate from the host; the click handlers and loadUserDetails use these instead
     * of calling getContext or getActivity each time.
     */
    Context context;
    Toolbar toolbar;
    ImageView storeLogo;
    SnowfallView snowfallView, snowfallValentineView;
    LinearLayout recentOrderContainer, defaultAddressLayout, addressLayout, addNewAddressLayout, logoutLayout, rewardsLayout;
    FontTextView userNameText, userPhoneText, emailText, address1Text, address2Text, cityText, stateText, pincodeText, countryText, orderStatusText, orderIdText, customerNameText, phoneNumberText;
    LinearLayout userDetailsLayout, ordersLayout;
    /**
     * Set only by newInstance; a fragment built through the empty constructor leaves it null, and
     * every use checks for that.
     */
    MainFragment mainFragment;
    Activity activity;

    public MyAccountFragment() {
        // Required empty public constructor
    }

    /**
     * The account tab of the bottom bar; its host reopens the tab after a logout.
     */
    public static MyAccountFragment newInstance(MainFragment mainFragment) {
        MyAccountFragment fragment = new MyAccountFragment();
        fragment.mainFragment = mainFragment;
        return fragment;
    }


    /**
     * Passes the current user's id as a string extra named customerId; this assumes a signed-in
     * user, since getCurrentUser is not checked here.
     */
    private void onOrdersClick(View v) {
        Intent myOrdersIntent = new Intent(context, MyOrdersActivity.class);
        myOrdersIntent.putExtra("customerId", UserSession.getCurrentUser().id.toString());
        startActivity(myOrdersIntent);
    }

    private void onRewardsClick(View view) {
        Intent rewardsScreenIntent = new Intent(context, RewardsActivity.class);
        startActivity(rewardsScreenIntent);
    }

    /**
     * Sends source set to myaccount, the same extra the new-address launch below sends.
     */
    private void onMyAddressClick(View v) {
        Intent intent = new Intent(context, MyAddressActivity.class);
        intent.putExtra("source", "myaccount");
        startActivity(intent);
    }

    private void onNewAddressClick(View v) {
        Intent intent = new Intent(context, NewAddressActivity.class);
        intent.putExtra("source", "myaccount");
        startActivity(intent);
    }


    /**
     * Clears the stored password, ends the session, clears cookies and turns auto-login off, in
     * that order, before asking the host to reopen the account tab; if mainFragment is null the
     * screen is left as it is.
     */
    private void onLogoutClick(View v) {
        Prefs.putString("CustomerPassword", "");
        UserSession.logoutUser();
        StoreUiHelper.clearCookies();
        AppConfig.isAutoLoginEnabled(context, false);
        if (mainFragment != null)
            mainFragment.openMyAccount();
    }

    /**
     * Fills the header and address card synchronously from the current user and starts the order
     * request. A single outer try covers every step, so an exception at any point skips all later
     * steps, including the order request and the address card, and is only reported. A null phone
     * number at the isEmpty check is one such case.
     */
    private void loadUserDetails() {
        if (StoreUiHelper.isNetworkAvailable(context)) {
            try {
                userNameText.setText(UserSession.getCurrentUser().name);
                emailText.setText(UserSession.getCurrentUser().email);
                userPhoneText.setText(UserSession.getCurrentUser().phoneNumber);
                // An empty phone number hides the line instead of leaving a blank row.
                if (UserSession.getCurrentUser().phoneNumber.isEmpty())
                    userPhoneText.setVisibility(View.GONE);
                else
                    userPhoneText.setVisibility(View.VISIBLE);


                // Runs asynchronously; the rest of the method fills the address card without
                // waiting for it.
                ApiClient.getCustomerOrders(
                        UserSession.getCurrentUser().id, new ApiCallback<List<Order>>() {
                            @Override
                            public void onSuccess(List<Order> model) {
                                try {
                                    // Caches the fetched list on the session user, then draws its
                                    // first entry; failures while drawing, such as an empty status
                                    // string, are reported instead of escaping the callback.
                                    UserSession.getCurrentUser().orders = model;
                                    showRecentOrder(model);
                                } catch (Exception e) {
                                    MyApplicationKt.reportException(e, false);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(String error) {

                            }
                        });

                // With a default address the card is shown and the add-new-address link is hidden;
                // without one it is the other way round.
                if (UserSession.getCurrentUser().defaultAddress != null) {
                    defaultAddressLayout.setVisibility(View.VISIBLE);
                    addNewAddressLayout.setVisibility(View.GONE);

                    address1Text.setText(UserSession.getCurrentUser().defaultAddress.getAddress1());
                    address2Text.setText(UserSession.getCurrentUser().defaultAddress.getAddress2());
                    // A blank second address line is hidden; a null address2 throws here and lands
                    // in the outer catch.
                    if (UserSession.getCurrentUser().defaultAddress.getAddress2().length() == 0) {
                        address2Text.setVisibility(View.GONE);
                    } else {
                        address2Text.setVisibility(View.VISIBLE);
                    }

                    customerNameText.setText(UserSession.getCurrentUser().defaultAddress.getName());
                    cityText.setText(UserSession.getCurrentUser().defaultAddress.getCity());
                    stateText.setText(UserSession.getCurrentUser().defaultAddress.getState());
                    countryText.setText(UserSession.getCurrentUser().defaultAddress.getCountry());
                    phoneNumberText.setText(UserSession.getCurrentUser().defaultAddress.getPhone());

                    // A failure setting the zip code is reported here and does not reach the outer
                    // catch.
                    try {
                        pincodeText.setText(UserSession.getCurrentUser().defaultAddress.getZipcode());
                    } catch (Exception e) {
                        MyApplicationKt.reportException(e, false);
                        e.printStackTrace();
                    }


                } else {
                    defaultAddressLayout.setVisibility(View.GONE);
                    addNewAddressLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
        } else {
            // The empty tag comes back unchanged to onRetry, which ignores it.
            StoreUiHelper.showNoInternetDialog(activity, this, "");
        }
    }

    /**
     * Treats the first element of the list as the most recent order, and hides the card when the
     * list is empty.
     */
    private void showRecentOrder(List<Order> model) {
        if (model.size() > 0) {
            Order order = model.get(0);
            String status;
            // Uses the translated status when the order has a translate key and the raw status
            // otherwise. Either way the first character is uppercased, so "paid" shows as "Paid".
            // An empty string here throws StringIndexOutOfBoundsException, which the caller's
            // catch reports.
            if (order.getOrderStatusTranslateKey().length() > 0) {
                status = StringUtils.fetchTranslation(order.getOrderStatusTranslateKey());
                status = status.substring(0, 1).toUpperCase() + status
                        .substring(1);
            } else {
                status = order.getOrderStatus().substring(0, 1).toUpperCase() + order.getOrderStatus()
                        .substring(1);
            }

            // The color comes from the raw status, compared case-insensitively, not from the
            // translated text. Refunded, paid and delivered share one color and voided gets its
            // own. Pending shares a color with every status not listed.
            if (order.getOrderStatus().equalsIgnoreCase("pending"))
                orderStatusText.setTextColor(Color.parseColor("#DAA520"));
            else if (order.getOrderStatus().equalsIgnoreCase("refunded"))
                orderStatusText.setTextColor(Color.parseColor("#008000"));
            else if (order.getOrderStatus().equalsIgnoreCase("voided"))
                orderStatusText.setTextColor(Color.parseColor("#FF0000"));
            else if (order.getOrderStatus().equalsIgnoreCase("paid"))
                orderStatusText.setTextColor(Color.parseColor("#008000"));
            else if (order.getOrderStatus().equalsIgnoreCase("delivered"))
                orderStatusText.setTextColor(Color.parseColor("#008000"));
            else
                orderStatusText.setTextColor(Color.parseColor("#DAA520"));

            orderStatusText.setText(status);
            orderIdText.setText(order.getOrderNumber());
            recentOrderContainer.setVisibility(View.VISIBLE);
        } else {
            recentOrderContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Looks up every view once, applies the feature-flag and theme choices, and wires the click
     * handlers; it must run before loadUserDetails, which writes into these fields.
     */
    public void bindViews(View rootView) {
        userDetailsLayout = rootView.findViewById(R.id.userdetails_layout);
        recentOrderContainer = rootView.findViewById(R.id.recent_order_container);

        defaultAddressLayout = rootView.findViewById(R.id.default_address_layout);
        addNewAddressLayout = rootView.findViewById(R.id.addnew_address_layout);
        logoutLayout = rootView.findViewById(R.id.logout_layout);
        rewardsLayout = rootView.findViewById(R.id.rewards_layout);


        userNameText = rootView.findViewById(R.id.user_name);
        phoneNumberText = rootView.findViewById(R.id.tvPhoneNumber);
        userPhoneText = rootView.findViewById(R.id.user_phone);
        emailText = rootView.findViewById(R.id.email);

        ordersLayout = rootView.findViewById(R.id.orders_layout);
        orderStatusText = rootView.findViewById(R.id.order_status);
        orderIdText = rootView.findViewById(R.id.order_id);

        addressLayout = rootView.findViewById(R.id.address_layout);
        address1Text = rootView.findViewById(R.id.tv_address1);
        customerNameText = rootView.findViewById(R.id.tv_customername);
        address2Text = rootView.findViewById(R.id.tv_address2);
        cityText = rootView.findViewById(R.id.tv_city);
        stateText = rootView.findViewById(R.id.tv_state);
        pincodeText = rootView.findViewById(R.id.tv_pincode);
        countryText = rootView.findViewById(R.id.tv_country);

        storeLogo = rootView.findViewById(R.id.store_logo);
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);

        // Loads the bundled my_account image through Glide so that it is cropped into a circle.
        Glide.with(this)
                .load(getResources().getDrawable(R.mipmap.my_account))
                .apply(RequestOptions.circleCropTransform())
                .into(storeLogo);

        // The rewards row appears when either rewards flag is on. Its title and link text use
        // translations under static_key names and fall back to the bundled strings.
        if (FeatureFlags.flitsEnabled || FeatureFlags.rewardifyFlagEnabled) {

            FontTextView rewardsTitleFonttextView = rootView.findViewById(R.id.my_rewards_title_textview);
            String s = StringUtils.fetchTranslation("static_key_my_rewards_title", getResources().getString(R.string.my_rewards_title_text));
            rewardsTitleFonttextView.setText(s);

            FontTextView topRewardsFonttextView = rootView.findViewById(R.id.my_rewards_view_all_textview);
            String s2 = StringUtils.fetchTranslation("static_key_my_rewards_view_all_text", getResources().getString(R.string.view_text));
            topRewardsFonttextView.setText(s2);

            rewardsLayout.setVisibility(View.VISIBLE);

        } else
            rewardsLayout.setVisibility(View.GONE);

        // Both snowfall views start hidden. Christmas wins over Valentine when both flags are set,
        // and neither shows when neither flag is set. Failures such as a missing view are reported
        // rather than thrown.
        try {
            snowfallView = rootView.findViewById(R.id.snowfall_view);
            snowfallValentineView = rootView.findViewById(R.id.snowfall_view_valentine);
            snowfallView.setVisibility(View.GONE);
            snowfallValentineView.setVisibility(View.GONE);

            if (FeatureFlags.christmasEnabled) {
                snowfallView.setVisibility(View.VISIBLE);
                snowfallValentineView.setVisibility(View.GONE);
            } else if (FeatureFlags.valentineEnabled) {
                snowfallView.setVisibility(View.GONE);
                snowfallValentineView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }

        // With a dark toolbar color the header takes TOOLBAR_CONTENT_COLOR; otherwise it takes
        // SYSTEM_BAR_COLOR.
        if (StoreUiHelper.isToolbarColorDark()) {
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR));
        } else {
            userDetailsLayout.setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
        }

        ordersLayout.setOnClickListener(v -> onOrdersClick(v));
        rewardsLayout.setOnClickListener(v -> onRewardsClick(v));

        addressLayout.setOnClickListener(v -> onMyAddressClick(v));


        addNewAddressLayout.setOnClickListener(v -> onNewAddressClick(v));

        logoutLayout.setOnClickListener(v -> onLogoutClick(v));

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides any soft keyboard still open from an earlier screen; a missing activity or view is
        // reported instead of crashing.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are taken here, once the fragment is attached, so they are ready before
        // onCreateView binds views and before clicks arrive.
        activity = getActivity();
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_my_account, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made in the order or address screens show when the
        // user comes back; with no signed-in user the host is asked to reopen the account tab
        // instead.
        Analytics.trackScreen("My Account", activity);
        if (UserSession.getCurrentUser() != null) {
            loadUserDetails();
        } else {
            if (mainFragment != null)
                mainFragment.openMyAccount();
        }
    }

    /**
     * Called from the no-internet dialog; it tries the whole load again.
     */
    @Override
    public void onRetry(String tag) {
        loadUserDetails();
    }

}
