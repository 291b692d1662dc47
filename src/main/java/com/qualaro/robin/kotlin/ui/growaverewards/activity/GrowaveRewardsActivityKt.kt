/*
 * Shows the rewards screen as a LocalizationActivity, inflating its layout and setting the toolbar
 * title from fetchTranslation, given an account label and a string resource.
 */
package com.qualaro.robin.kotlin.ui.growaverewards.activity

import android.os.Bundle
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.AccountLabels
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class GrowaveRewardsActivityKt : LocalizationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before setContentView and the toolbar setup.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_growave_rewards_kt)
        StoreUiHelper.setupToolbar(
            this,
            StringUtils.fetchTranslation(
                AccountLabels.myRewardsTitle(),
                resources.getString(R.string.my_rewards_title_text)
            )
        )
    }
}
