package com.qualaro.robin.kotlin.data.remote.models.onboarding

import app.core.model.Country
import java.io.Serializable

/**
 * A language offered on the onboarding page, with the countries that can be picked in it. Passed
 * to the country list as an intent extra.
 */
data class SupportedLanguage(
    var languageCode: String = "",
    var languageName: String = "",
    var countryList: List<Country> = ArrayList()
) : Serializable
