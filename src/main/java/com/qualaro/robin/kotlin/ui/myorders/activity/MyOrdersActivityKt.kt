/*
 * Activity that shows the my-orders layout and gives its toolbar a title.
 */
package com.qualaro.robin.kotlin.ui.myorders.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.AccountLabels
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class MyOrdersActivityKt : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_orders_kt)
        // The title comes from StringUtils.fetchTranslation, given the AccountLabels key and the
        // bundled title_activity_my_orders string.
        StoreUiHelper.setupToolbar(this, StringUtils.fetchTranslation(AccountLabels.myOrdersTitle, resources.getString(R.string.title_activity_my_orders)))
    }
}
