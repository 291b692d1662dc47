package com.qualaro.robin.kotlin.core.model.requests.Cart

import com.qualaro.robin.kotlin.data.model.request.stackdiscount.StackDiscountPayload

/**
 * Cart lines plus the coupon codes to validate together (POST /api/v4/multipleDiscounts).
 */
data class StackDiscountRequest(
    val payload: StackDiscountPayload? = null,
    val couponCodes: List<String> = ArrayList()
)
