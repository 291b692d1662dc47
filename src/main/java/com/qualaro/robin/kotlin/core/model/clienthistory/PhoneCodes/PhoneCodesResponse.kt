package com.qualaro.robin.kotlin.core.model.clienthistory.PhoneCodes

/**
 * The countries the store accepts phone numbers from, with their dial codes ("+1") and ISO codes
 * ("US").
 */
data class PhoneCodesResponse(
    val status: String? = null,
    val data: List<PhoneCode>? = null
) {
    data class PhoneCode(
        val dialCode: String? = null,
        val code: String? = null,
        val name: String? = null
    )
}
