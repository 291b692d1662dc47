/*
 * Shows the registration screen and sets its toolbar title from two intent extras. If
 * "guestcheckout" is true, the guest checkout title is used. Otherwise the register title is used,
 * with the stored geo display name put into it. The "source" extra decides where the back button
 * leads: "preLanding" opens PreLandingActivity, and any other value just closes this screen.
 */
package com.qualaro.robin.kotlin.ui.register.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.core.model.AppConfig
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.labels.AppSettings
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class RegisterActivityKt : AppCompatActivity() {
    /**
     * Filled from the intent in onCreate and read only in onBackPressed.
     */
    private var source:String=""
    private var isGuestCheckout = false

    private fun setupToolbarTitle() {
        // The intent must carry a "source" extra, because a missing one makes this double-bang
        // throw during onCreate.
        source=intent.getStringExtra("source")!!
        isGuestCheckout = intent.getBooleanExtra("guestcheckout", false)
        if (isGuestCheckout) {
            StoreUiHelper.setupToolbar(this,
                StringUtils.fetchTranslation(AlertKeys.guestCheckoutTitleKey(),
                    getResources().getString(R.string.title_guest_checkout)))
        } else {
            var title = StringUtils.fetchTranslation(AppSettings.registerTitle(),
                getResources().getString(R.string.title_activity_register))
            // Put the selected geo location's display name into the title
            if(AppConfig.getlocalMultipleGeoDisplayName(this).isNotEmpty())
            {
                val name= AppConfig.getlocalMultipleGeoDisplayName(this)
                // The replacement ignores case. For example, "Register in {{location_name}}" with
                // the name "North" becomes "Register in North".
                title = title.replace("{{LOCATION_NAME}}",name,true)
            }
            StoreUiHelper.setupToolbar(this, title)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling. Only the exact value "preLanding" starts the
        // pre-landing screen before this one closes.
        if (source == "preLanding") {
            startActivity(Intent(this@RegisterActivityKt, PreLandingActivity::class.java))
            DialogHelper.BackNavigator.navigateBack(this@RegisterActivityKt)
            finish()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_kt)
        // This is called after setContentView so the toolbar's layout is already in place.
        setupToolbarTitle()

    }

}
