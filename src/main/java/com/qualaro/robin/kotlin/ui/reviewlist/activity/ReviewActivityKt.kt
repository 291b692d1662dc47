/*
 * Sets this screen's layout to activity_review_kt and sets up its toolbar title.
 */
package com.qualaro.robin.kotlin.ui.reviewlist.activity

import android.os.Bundle
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.TranslationKeys
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

/**
 *
 * Activity - ReviewActivityKt
 * Layout file - activity_review_kt(.xml)
 * Parent Activity - LocalizationActivity
 *
 */
class ReviewActivityKt : LocalizationActivity() {

    //Setup Layout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_kt)
        // The title comes from StringUtils.fetchTranslation, which is given the reviewPageTitle
        // key and the bundled title_review string as its second argument.
        StoreUiHelper.setupToolbar(this,
            StringUtils.fetchTranslation(TranslationKeys.reviewPageTitle(), resources.getString(R.string.title_review))
        )
    }


}
