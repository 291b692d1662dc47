/*
 * Hosts the login screen's fragment and sets its toolbar title. The "source" extra read in
 * onCreate decides what back does. When it is "preLanding", the pre-landing screen is opened and
 * this activity finishes; otherwise fragment back stack entries are popped one at a time before
 * the default back behaviour runs.
 */
package com.qualaro.robin.kotlin.ui.login.activity

import android.content.Intent
import android.os.Bundle

import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.config.LocaleTexts
import com.qualaro.robin.kotlin.session.DialogHelper.BackNavigator
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity
import com.qualaro.utils.StringUtils
import com.qualaro.utils.StoreUiHelper

import app.core.model.AppConfig

class LoginActivityKt : LocalizationActivity() {

    private var source: String = ""

    /**
     * Forwards every result, whatever its request code, to the fragment in frLogin so that
     * fragment receives results routed through this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = supportFragmentManager.findFragmentById(R.id.frLogin)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Opens PreLandingActivity before finishing, so going back from a login reached through
        // pre-landing returns to that screen.
        if (source == "preLanding") {
            startActivity(Intent(this, PreLandingActivity::class.java))
            BackNavigator.navigateBack(this)
            finish()
        } else {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                super.onBackPressed()
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_kt)
        var toolBarTitle = StringUtils.fetchTranslation(LocaleTexts.getLoginTitle(), resources.getString(R.string.title_activity_login))
        // The title may contain a "{{LOCATION_NAME}}" placeholder, which is replaced, ignoring
        // case, with the stored geo display name. When that name is empty, the placeholder stays
        // as it is.
        if (AppConfig.getlocalMultipleGeoDisplayName(this).isNotEmpty()) {
            toolBarTitle = toolBarTitle.replace("{{LOCATION_NAME}}", AppConfig.getlocalMultipleGeoDisplayName(this), true)
        }
        StoreUiHelper.setupToolbar(this, toolBarTitle)
        if (intent.hasExtra("source")) {
            // A "source" extra that is not a string gives the text "null" here, which does not
            // count as "preLanding".
            this.source = intent?.extras!!.getString("source").toString()
        }
    }
}
