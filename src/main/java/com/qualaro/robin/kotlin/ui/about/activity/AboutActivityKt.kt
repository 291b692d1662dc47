/*
 * Sets the saved language before super.onCreate, so LocalizationActivity builds the screen in it,
 * then inflates the layout and titles the toolbar.
 */
package com.qualaro.robin.kotlin.ui.about.activity

import android.os.Bundle
import app.core.model.AppConfig
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

/** Hosts AboutFragmentKt; the title is the "about-page" entry's pagetitle, when it has one. */
class AboutActivityKt : LocalizationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setLanguage(StringUtils.getLanguageCode())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_kt)
        // optJSONObject gives null for a missing or non-object entry, and the title then falls
        // back to an empty string.
        val page = AppConfig.DEFAULT_PAGES_JSON.optJSONObject("about-page")
        StoreUiHelper.setupToolbar(this, page?.optString("pagetitle") ?: "")
    }
}
