package com.qualaro.robin.kotlin.customizer.option

import app.data.model.Product
import model.OptionValue

/**
 * Builds the one option value that stands for every customizer option picked on the product page:
 * their summed quantity and the customizer's variant, with the hidden product that puts that
 * variant in the cart.
 */
class CustomizerOptionFactory {
    companion object {
        /**
         * Nothing picked (a quantity of 0 or no variant) gives a value without a hidden product,
         * so nothing is added to the cart.
         */
        fun createOptionValue(quantity: Int, variantId: String): OptionValue {
            val optionValue = OptionValue()
            optionValue.quantity = quantity.toString()
            optionValue.variant_id = variantId
            if (quantity > 0 && variantId.isNotEmpty()) {
                val hiddenProduct = Product()
                hiddenProduct.optionString = variantId
                hiddenProduct.quantity = quantity
                hiddenProduct.hiddenProduct = true
                optionValue.hiddenProduct = hiddenProduct
            }
            return optionValue
        }
    }
}
