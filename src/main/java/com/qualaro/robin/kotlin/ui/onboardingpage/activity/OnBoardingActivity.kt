/*
 * Sets the saved language before super.onCreate, so LocalizationActivity builds the screen in it,
 * then inflates the layout that holds the fragment.
 */
package com.qualaro.robin.kotlin.ui.onboardingpage.activity

import android.os.Bundle
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.utils.StringUtils

/** Hosts OnBoardingFragment, where a first-time user picks country and language. */
class OnBoardingActivity : LocalizationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setLanguage(StringUtils.getLanguageCode())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)
    }
}
