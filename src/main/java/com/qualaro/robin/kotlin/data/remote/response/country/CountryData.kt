package com.qualaro.robin.kotlin.data.remote.response.country

/**
 * The country code picker's name for the store's phone codes.
 */
typealias CountryData = com.qualaro.robin.kotlin.core.model.clienthistory.PhoneCodes.PhoneCodesResponse
