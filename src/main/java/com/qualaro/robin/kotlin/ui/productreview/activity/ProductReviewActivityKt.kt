/*
 * Shows the write-review screen, using a translated label for its toolbar title.
 */
package com.qualaro.robin.kotlin.ui.productreview.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.ReviewKeys
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class ProductReviewActivityKt:AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_review_kt)
        // The translation key and the bundled string resource are both passed to fetchTranslation
        // to produce the toolbar title.
        StoreUiHelper.setupToolbar(this,
            StringUtils.fetchTranslation(ReviewKeys.writeReviewTitleKey(),
                getResources().getString(R.string.write_review_title_text))
        )
    }
}
