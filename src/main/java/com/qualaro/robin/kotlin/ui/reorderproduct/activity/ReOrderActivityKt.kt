/*
 * Shows the Select Items screen: it inflates its layout, then sets the toolbar title from a
 * translation lookup that is given "Select Items" as its literal default text.
 */
package com.qualaro.robin.kotlin.ui.reorderproduct.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.AppStrings2
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class ReOrderActivityKt : AppCompatActivity(){

    override fun onCreate(savedInstanceState:Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_re_order_kt)

        StoreUiHelper.setupToolbar(this,StringUtils.fetchTranslation(AppStrings2.selectItemsTitle, "Select Items"))

    }
}
