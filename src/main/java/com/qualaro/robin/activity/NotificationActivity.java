/*
 * Shows the notification list. onCreate binds the views, reads an optional "source" extra and
 * calls loadNotifications, which starts the shimmer and, when the network is up, fetches
 * notifications from ApiClient. On success the list is stored and showNotifications hides the
 * loading views and shows either the list or an empty state with translated text and an optional
 * image. Back opens HomeActivity when the screen was opened with source "Notification", and
 * otherwise acts normally. Without a network, a no-internet dialog is shown whose retry calls
 * loadNotifications again.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.NotificationsAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.storage.DatabaseHelper;
import com.qualaro.robin.kotlin.labels.NotificationStrings;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;
import com.qualaro.widget.other.FontTextView;

import app.core.model.AppConfig;
import model.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends LocalizationActivity implements StoreUiHelper.RetryCallback {

    /**
     * Starts as an empty list in onCreate and is replaced by the list each successful load
     * returns.
     */
    List<Notification> notifications;
    NotificationsAdapter notificationsAdapter;
    RecyclerView notificationList;
    LinearLayout emptyLayout, progressLayout;
    ImageView emptyImage;
    FontTextView emptyTitle, emptyMessage;
    ShimmerFrameLayout shimmerLayout;
    /**
     * Stays "" when the intent has no "source" extra, so onBackPressed takes the normal path.
     */
    String source = "";

    private void setShimmerVisible(boolean visible) {
        try {
            if (visible) {
                // Skips restarting the animation when it is already visible and running, as it is
                // when a retry calls loadNotifications again.
                if (shimmerLayout.getVisibility() != View.VISIBLE || !shimmerLayout.isShimmerStarted()) {
                    shimmerLayout.setVisibility(View.VISIBLE);
                    shimmerLayout.startShimmer();
                }
            } else {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs notifications to be set; the shimmer and progress layout are hidden whichever branch
     * is taken.
     */
    private void showNotifications() {
        progressLayout.setVisibility(View.GONE);
        setShimmerVisible(false);
        if (notifications.size() == 0) {
            notificationList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
           // Both texts use the translated label when there is one, falling back to the string
           // resource.
           emptyTitle.setText(StringUtils.fetchTranslation(
                   NotificationStrings.INSTANCE.getEmptyNotificationsDescription(),
                    getString(R.string.empty_notifications_description)));

            emptyMessage.setText(StringUtils.fetchTranslation(
                    NotificationStrings.INSTANCE.getEmptyNotificationsMessage(),
                    getString(R.string.empty_notifications_message)));
            // Image loading errors are printed and ignored; the empty-state text is already set.
            try {
                // An empty URL skips Glide, leaving the image the layout already shows.
                if(AppConfig.Images.EMPTY_NOTIF_URL.length() > 0)
                    Glide.with(this).load(AppConfig.Images.EMPTY_NOTIF_URL).transition(DrawableTransitionOptions.withCrossFade()).into(emptyImage);

                // The empty-state image, when set, replaces the default one
                if (!AppConfig.EMPTY_STATE_NOTIFICATION_PAGE.isEmpty())
                    Glide.with(this).load(AppConfig.EMPTY_STATE_NOTIFICATION_PAGE).transition(DrawableTransitionOptions.withCrossFade()).into(emptyImage);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // A new layout manager and adapter are built on each call, so a later load replaces
            // the earlier list.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            notificationList.setLayoutManager(mLayoutManager);
            notificationList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            notificationsAdapter = new NotificationsAdapter(this, this);
            notificationsAdapter.setNotifications(notifications);
            notificationList.setAdapter(notificationsAdapter);
            notificationsAdapter.notifyDataSetChanged();
        }

    }
    @Override
    public void onBackPressed() {
        // The match ignores case, so "notification" also counts. Clear-top brings back an existing
        // HomeActivity, and finish drops this screen.
        if (source.equalsIgnoreCase("Notification")) {
            Intent i = new Intent(this, HomeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else
            super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLanguage(StringUtils.getLanguageCode());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        DatabaseHelper db = new DatabaseHelper(this);

        emptyLayout = findViewById(R.id.empty_layout);
        emptyImage = findViewById(R.id.empty_notif_imageview);
        notificationList = findViewById(R.id.notif_list);
        progressLayout = findViewById(R.id.progress_layout);
        shimmerLayout = findViewById(R.id.shimmerFrameLayout);
        emptyTitle = findViewById(R.id.tvNotReceivedNotification);
        emptyMessage = findViewById(R.id.tvNotificationEmptyMessage);

        StoreUiHelper.setupToolbar(this, StringUtils.fetchTranslation(NotificationStrings.INSTANCE.getTitle(),getString(R.string.title_activity_notifications)));
        // Set before loading so the field is never null when the screen is first drawn.
        notifications = new ArrayList<>();

        Intent intent = getIntent();
        if (intent.hasExtra("source"))
            source = intent.getStringExtra("source");
        loadNotifications();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Notification Page", this);
    }

    public void loadNotifications() {
        // The shimmer is the loading indicator here; the progress layout is kept hidden.
        progressLayout.setVisibility(View.GONE);
        setShimmerVisible(true);
        if (StoreUiHelper.isNetworkAvailable(this)) {

            // The raw List result is stored as is in the notifications field.
            ApiClient.getNotifications(new ApiCallback<List>() {
                @Override
                public void onError(String message) {
                    // Errors only stop the shimmer; no message is shown and the views stay as they
                    // were.
                    setShimmerVisible(false);
                }

                @Override
                public void onSuccess(List list) {
                    // Stored first because showNotifications reads the field rather than taking a
                    // parameter.
                    notifications = list;
                    showNotifications();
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
        // The source argument is not used; a retry repeats the whole load.
        loadNotifications();
    }
}
