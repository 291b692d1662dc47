/*
 * Hosts the country list screen: it inflates its layout, keeps the "source" extra that says which
 * screen opened it, and sets the toolbar title from fetchTranslation given a label and a string
 * resource. Back navigation then depends on that stored source.
 */
package com.qualaro.robin.kotlin.ui.countrylistpage.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.Labels
import com.qualaro.robin.kotlin.session.Session.FontConfig
import com.qualaro.robin.kotlin.ui.onboardingpage.activity.OnBoardingActivity
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class CountryListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_list)
        // The string template turns a missing extra into the text "null", so source is never null;
        // it just fails the onboarding comparison in onBackPressed.
        source = "${intent.getStringExtra("source")}"
        StoreUiHelper.setupToolbar(
            this,
            StringUtils.fetchTranslation(
                Labels.countryListPageTitle(),
                resources.getString(R.string.title_country_list_page)
            )
        )
    }

    override fun onBackPressed() {
        // Opened from onboarding: go back there instead of just closing
        if (source == FontConfig.OnBoarding.onBoardingSource()) {
            val intent = Intent(this, OnBoardingActivity::class.java)
            startActivity(intent)
        } else {
            finish()
        }
        super.onBackPressed()
    }

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var source: String
}
