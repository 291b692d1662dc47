package com.qualaro.robin.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.os.Looper;

import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.data.prefs.PrefsStore;
import com.qualaro.robin.kotlin.labels.LocalizedStrings;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.StringUtils;

import model.Order;

/**
 * Callback for applying the coupon code list after a single coupon failed. On failure, shows the
 * invalid coupon message or else the original error message.
 */
class CouponResultCallback implements ApiCallback<Order> {
    final CouponApplyCallback applyCallback;
    private final String failureMessage;

    CouponResultCallback(CouponApplyCallback applyCallback, String failureMessage) {
        this.applyCallback = applyCallback;
        this.failureMessage = failureMessage;
    }

    /**
     * Rates are fetched and the progress dialog is dismissed in every case. The message is shown
     * on the main looper for manual codes only.
     */
    @Override
    public void onError(String errorMessage) {
        applyCallback.activity.fetchShippingRates();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final String couponError = errorMessage;
        final boolean isAutoCoupon = applyCallback.autoApply;
        mainHandler.post(() -> showCouponResultMessage(isAutoCoupon, couponError, failureMessage));
        applyCallback.activity.dismissProgressLater();
    }

    /**
     * Only this path sets manualCouponActive, so a later removal uses removeManualCoupon.
     */
    @Override
    public void onSuccess(Order updatedOrder) {
        applyCallback.activity.manualCouponActive=true;
        PrefsStore.INSTANCE.put("COUPON_APPLIED", true);
        applyCallback.activity.onCouponApplied(updatedOrder, applyCallback.autoApply);
    }

    /**
     * An "invalid_coupon" key maps to the localized message. Any other error shows
     * fallbackMessage, the first attempt's message, or the list call's own text if it is empty.
     */
    private void showCouponResultMessage(boolean isAutoCoupon, String errorMessage, String fallbackMessage) {
        if (isAutoCoupon) {
            return;
        }
        if (errorMessage.equals("invalid_coupon")) {
            StoreUiHelper.showToast(applyCallback.activity, StringUtils.fetchTranslation(LocalizedStrings.INSTANCE.invalidCouponMessage(), applyCallback.activity.getResources().getString(R.string.invalid_coupon_message)));
        } else {
            StoreUiHelper.showToast(applyCallback.activity, TextUtils.isEmpty(fallbackMessage) ? errorMessage : fallbackMessage);
        }
    }
}
