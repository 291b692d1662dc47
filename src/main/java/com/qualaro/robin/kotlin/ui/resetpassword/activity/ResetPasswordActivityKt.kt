/*
 * Shows the reset-password layout inside a LocalizationActivity and titles its toolbar by
 * translation key, passing the title_reset_password string resource as the default text, read from
 * this activity's resources after the layout is set.
 */
package com.qualaro.robin.kotlin.ui.resetpassword.activity

import android.os.Bundle

import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.ResetPasswordTranslations
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class ResetPasswordActivityKt : LocalizationActivity() {

    override fun onCreate(savedInstanceState:Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password_kt)

        StoreUiHelper.setupToolbar(this,StringUtils.fetchTranslation(ResetPasswordTranslations.resetPasswordButtonTitle, resources.getString(R.string.title_reset_password)))

    }
}
