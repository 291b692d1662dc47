package com.qualaro.robin.kotlin.data.model.config.dynamicform

/**
 * The store's "contact for price" form: its title, fields, submit button and the URL the answers
 * are posted to.
 */
data class FormModels(
    val customFormConfig: CustomFormConfig? = null
) {
    data class CustomFormConfig(
        val formTitle: FormTitle? = null,
        val formFieldList: List<FormField>? = null,
        val formSubmitButton: FormSubmitButton? = null,
        val formSubmitUrl: String? = null
    ) {
        /** One input; textInputValue holds what the shopper typed. */
        data class FormField(
            val inputName: String? = null,
            val translateKey: String? = null,
            val requestKey: String? = null,
            val isMandatory: Boolean? = null,
            val inputType: String? = null,
            val fontSize: Double? = null,
            val fontStyle: String? = null,
            var textInputValue: String? = null
        )

        data class FormTitle(
            val title: String? = null,
            val translateKey: String? = null,
            val fontSize: Double? = null,
            val fontStyle: String? = null
        )

        /** Colours as "#RRGGBB". */
        data class FormSubmitButton(
            val buttonColor: String? = null,
            val buttonTextColor: String? = null
        )
    }
}
