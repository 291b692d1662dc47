package com.qualaro.robin.kotlin.data.model.response.productdescription

/**
 * A product's description split into sections, each HTML content under an optional title.
 */
data class ProductDescriptionListResponse(
    val bodyHtml: List<ProductDescription>? = null
) {
    data class ProductDescription(
        val title: Title? = null,
        val content: String? = null
    )

    /** fontType "bold" and headerType "center" or "right" change the title's look. */
    data class Title(
        val name: String? = null,
        val showTitle: Boolean? = null,
        val fontSize: Double? = null,
        val fontType: String? = null,
        val headerType: String? = null
    )
}
