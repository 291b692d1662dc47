/*
 * Receives the result of applying one coupon code for OrderSummaryActivity. Success records the
 * applied state and code, then hands the order to onCouponApplied. Failure with a message
 * refreshes shipping rates and shows the message unless auto-applied. Failure with an empty
 * message retries with the code list through CouponResultCallback. Both failure paths clear the
 * recorded code.
 */
package com.qualaro.robin.activity;

import android.os.Handler;
import android.os.Looper;

import com.qualaro.robin.kotlin.address.CheckoutActions;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.utils.StoreUiHelper;

import app.core.model.FeatureFlags;
import model.Order;

import java.util.List;

/**
 * Handles the result of applying a coupon code. On a failure with an empty message,
 * retries by applying the list of coupon codes.
 */
class CouponApplyCallback implements ApiCallback<Order> {
    final OrderSummaryActivity activity;
    final String couponCode;
    final boolean autoApply;
    final List couponCodes;

    CouponApplyCallback(OrderSummaryActivity activity, boolean autoApply, String couponCode, List couponCodes) {
        this.activity = activity;
        this.autoApply = autoApply;
        this.couponCode = couponCode;
        this.couponCodes = couponCodes;
    }

    @Override
    public void onError(String errorMessage) {
        // A non-empty message ends the attempt here. The toast is posted to the main looper before
        // dismissProgressLater posts its own work, so it runs first.
        if (errorMessage.length() > 0) {
            activity.fetchShippingRates();
            final String coupon = errorMessage;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> showCouponMessage(autoApply, coupon));
            activity.dismissProgressLater();
        } else {
            // The empty message is passed on as the fallback text, so CouponResultCallback shows
            // the list call's own error instead.
            CheckoutActions.INSTANCE.applyCouponCodes(couponCodes, activity.currentOrder, new CouponResultCallback(this, errorMessage));
        }
        // Runs on both branches, so a failed attempt never leaves an earlier code recorded as
        // used.
        FeatureFlags.couponCodeUsedStr = "";
    }

    @Override
    public void onSuccess(Order updatedOrder) {
        PrefsStore.INSTANCE.put("COUPON_APPLIED", true);
        activity.onCouponApplied(updatedOrder, autoApply);
        FeatureFlags.couponCodeUsedStr = couponCode;
    }

    private void showCouponMessage(boolean isAutoCoupon, String errorMessage) {
        if (isAutoCoupon) {
            return;
        }
        StoreUiHelper.showToast(activity, errorMessage);
    }
}
