/*
 * Inflates a container layout and fills its list with one ProductDescriptionView per entry of a
 * response's bodyHtml. setDescriptionList is the public entry point and forwards to
 * renderDescriptions, which clears the list before adding entries, so repeated calls replace the
 * content. Any exception is caught and printed; a null bodyHtml makes the !! check throw after the
 * clear, leaving the list empty.
 */
package com.qualaro.robin.kotlin.customWidget.productdescriptionlist

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.data.model.response.productdescription.ProductDescriptionListResponse

class ProductDescriptionListWidget(context: Context, attrs : AttributeSet?) : ConstraintLayout(context, attrs){

    /**
     * Inflation runs at construction so the list view exists before any render call looks it up by
     * id.
     */
    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        // attachToRoot is true, so the template's views become children of this layout and
        // findViewById on this widget finds them.
        LayoutInflater.from(context).inflate(R.layout.template_product_description_list, this, true)
    }

    private fun renderDescriptions(response : ProductDescriptionListResponse, customCss : String) {
        try{
            // Clearing first keeps repeated renders from stacking old and new descriptions.
            findViewById<LinearLayout>(ViewIds.productDescriptionList).removeAllViews()
            if(response.bodyHtml?.size!! > 0)
                for (productDescriptionListItem in response.bodyHtml!!) {
                    // Every item receives the same CSS string.
                    ProductDescriptionView(context, productDescriptionListItem, customCss).let {
                        findViewById<LinearLayout>(ViewIds.productDescriptionList).addView(it)
                    }
                }

            findViewById<LinearLayout>(ViewIds.productDescriptionList).requestLayout()
        }catch (e : Exception){
            e.printStackTrace()
        }


    }

    fun setDescriptionList(productDescriptionListResponse : ProductDescriptionListResponse,
                           customCSSforDescription : String
    ){
        renderDescriptions(productDescriptionListResponse, customCSSforDescription)
    }
}
