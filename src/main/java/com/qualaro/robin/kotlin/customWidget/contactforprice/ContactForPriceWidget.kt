/*
 * Shows a contact-for-price button and, when it is tapped, opens DynamicFormDialog with the
 * product's title and id passed as fragment arguments. Constructing the view only inflates the
 * layout. setup must then be called to apply the label and colours from FeatureFlags and to attach
 * the click handler; until then the button does nothing. Failures in styling or in opening the
 * dialog are printed and swallowed.
 */
package com.qualaro.robin.kotlin.customWidget.contactforprice

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontButton
import app.core.model.FeatureFlags

class ContactForPriceWidget(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    init {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is true, so the template's views become children of this layout and
        // findViewById on this view reaches the button.
        inflater.inflate(R.layout.template_contact_for_price, this, true)
    }

    fun setup(
        mContext: Context,
        name: String,
        productID: String
    ) {
        updateButtonStyle()
        findViewById<FontButton>(ViewIds.btnContactForPrice)
            .setOnClickListener { showDynamicFormDialog(mContext, name, productID, it) }
    }

    private fun showDynamicFormDialog(
        context: Context,
        productTitle: String,
        productID: String,
        view: View
    ) {
        try {
            // The context must be an AppCompatActivity; any other context throws here, and the
            // catch means the tap opens nothing.
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            val dialog = DynamicFormDialog()
            val bundle = Bundle()
            // These keys must match the ones DynamicFormDialog reads in onViewCreated.
            bundle.putString("product_title", productTitle)
            bundle.putString("product_id", productID)
            dialog.arguments = bundle
            dialog.show(fragmentManager, "DynamicFormDialog")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateButtonStyle() {
        try {
            val formSubmitButton = FeatureFlags.dynamicFormConfig.customFormConfig?.formSubmitButton
            val buttonColor = formSubmitButton?.buttonColor
            val buttonTextColor = formSubmitButton?.buttonTextColor
            val action =
                StringUtils.fetchTranslation(AlertKeys.contactForPriceKey(), context.getString(R.string.contact_for_price))
            // The text is set before the colours, so a missing or malformed colour string, which
            // makes parseColor throw, still leaves the translated label in place.
            findViewById<FontButton>(ViewIds.btnContactForPrice).text = action
            findViewById<FontButton>(ViewIds.btnContactForPrice).setBackgroundColor(Color.parseColor(buttonColor))
            findViewById<FontButton>(ViewIds.btnContactForPrice).setTextColor(Color.parseColor(buttonTextColor))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
