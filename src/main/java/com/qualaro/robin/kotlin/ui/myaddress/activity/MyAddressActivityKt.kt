/*
 * Address screen that sets its layout, then configures the toolbar through StoreUiHelper with a
 * title from StringUtils.fetchTranslation, which receives the AddressToolbar title and the
 * title_activity_my_address string resource.
 */
package com.qualaro.robin.kotlin.ui.myaddress.activity

import android.os.Bundle

import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.AddressToolbar
import com.qualaro.utils.StringUtils
import com.qualaro.utils.StoreUiHelper

class MyAddressActivityKt : LocalizationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_address_kt)
        StoreUiHelper.setupToolbar(this, StringUtils.fetchTranslation(AddressToolbar.title(), getResources().getString(R.string.title_activity_my_address)))

    }
}
