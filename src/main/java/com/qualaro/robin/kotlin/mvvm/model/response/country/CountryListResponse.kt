package com.qualaro.robin.kotlin.mvvm.model.response.country

/**
 * The register screen's name for the store's phone codes.
 */
typealias CountryListResponse = com.qualaro.robin.kotlin.core.model.clienthistory.PhoneCodes.PhoneCodesResponse
