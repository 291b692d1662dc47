/*
 * Sets the saved language before super.onCreate, then inflates the layout. The toolbar title is
 * the store's translation of the recent-questions label, falling back to the bundled string
 * resource.
 */
package com.qualaro.robin.kotlin.ui.productdetails.activity

import android.os.Bundle
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.Labels
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

/** Hosts AskQuestionFragment, which reads the product from the "productId" extra. */
class AskQuestionActivity : LocalizationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setLanguage(StringUtils.getLanguageCode())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_question)
        StoreUiHelper.setupToolbar(
            this,
            StringUtils.fetchTranslation(Labels.recentQuestionsKey(), getString(R.string.recent_questions))
        )
    }
}
