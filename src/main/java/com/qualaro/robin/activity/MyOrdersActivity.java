/*
 * Shows the signed-in user's orders. onCreate binds the views, sets the toolbar title and calls
 * loadOrders. When the network is up, loadOrders first shows any orders cached on the user
 * session, then starts the shimmer and asks ApiClient for fresh orders; the callback stops the
 * shimmer and either toasts the error or redraws the list. showOrders switches between the list
 * and the empty layout. Without a network, a no-internet dialog is shown, and its retry comes back
 * through onRetry into loadOrders.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.OrdersAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.labels.AccountLabels;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

import model.Order;
import app.core.model.UserSession;

import java.util.List;

public class MyOrdersActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback {

    LinearLayout emptyLayout;
    RecyclerView ordersList;
    ProgressWheel progressWheel;
    OrdersAdapter ordersAdapter;
    ShimmerFrameLayout shimmerLayout;
    /**
     * Built by showProgressDialog and closed by dismissDialog; stays null until the first load.
     */
    AlertDialog dialog;

    /**
     * Hides the progress wheel, then picks a layout by list size. A non-empty list gets a new
     * adapter and layout manager on every call, so a server result replaces the cached list rather
     * than merging with it.
     */
    private void showOrders(List<Order> list) {
        progressWheel.setVisibility(View.GONE);
        if (list.size() == 0) {
            ordersList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            ordersList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            ordersAdapter = new OrdersAdapter(this, list);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            ordersList.setLayoutManager(mLayoutManager);
            ordersList.setAdapter(ordersAdapter);
        }
    }
    /**
     * Starts the animation with the view shown and stops it before hiding the view; any exception
     * is printed and ignored so loading can carry on.
     */
    private void setShimmerVisible(boolean visible) {
        try {
            if (visible) {
                shimmerLayout.setVisibility(View.VISIBLE);
                shimmerLayout.startShimmer();
            } else {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Both API callbacks call this; the null and isShowing checks mean nothing happens to a dialog
     * that was never built or shown, while the shimmer is always stopped.
     */
    private void dismissDialog() {

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        setShimmerVisible(false);
    }
    // The dialog is only built here; loading is shown through the shimmer layout.
    private void showProgressDialog() {
        // The shimmer starts before the dialog is built, so loading is still shown if inflation
        // fails.
        setShimmerVisible(true);
        try {
            View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(view);
            builder.setCancelable(true);
            dialog = builder.create();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so the chosen locale is in place when the
        // activity is created.
        setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        getIntent();

        String userID = UserSession.getCurrentUser().id;
        shimmerLayout = findViewById(R.id.shimmerFrameLayout);
        ordersList = findViewById(R.id.orders_listview);
        progressWheel = findViewById(R.id.progress_wheel);
        emptyLayout = findViewById(R.id.empty_orders_layout);

        // Uses the translated label when there is one, falling back to the string resource.
        StoreUiHelper.setupToolbar(this, StringUtils.fetchTranslation(AccountLabels.INSTANCE.getMyOrdersTitle(),getResources().getString(R.string.title_activity_my_orders)));
        // Runs after every view is bound, because showOrders and the shimmer use these fields.
        loadOrders();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracked on each resume, not only on creation.
        Analytics.trackScreen("My Orders", this);
    }

    public void loadOrders() {
        if (StoreUiHelper.isNetworkAvailable(this)) {
            try {
                if (UserSession.getCurrentUser() != null) {
                    // Cached orders are drawn only when there are some, so an empty cache doesn't
                    // show the empty layout before the server answers.
                    if (UserSession.getCurrentUser().orders.size() > 0)
                        showOrders(UserSession.getCurrentUser().orders);
                }

            } catch (Exception e) {
                // Failures while reading the cache are reported as non-fatal and the server
                // request still runs.
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }

            showProgressDialog();
            // The request is keyed by the current user's id.
            ApiClient.getCustomerOrders(UserSession.getCurrentUser().id, new ApiCallback<List<Order>>() {
                @Override
                public void onError(String message) {
                    // On error, whatever list is on screen (such as cached orders) stays as it
                    // was; only loading views are hidden and the message is toasted.
                    dismissDialog();
                    progressWheel.setVisibility(View.GONE);
                    Toast.makeText(MyOrdersActivity.this, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(List<Order> orders) {
                    dismissDialog();
                    // The server list fully replaces what showOrders drew from the cache.
                    showOrders(orders);
                }
            });

        } else {

            // This activity is passed as the retry callback, so the dialog's retry reaches
            // onRetry.
            StoreUiHelper.showNoInternetDialog(this, this, "");
        }

    }

    @Override
    public void onRetry(String source) {
        // The source string is ignored; a retry always repeats the whole load.
        loadOrders();
    }
}
