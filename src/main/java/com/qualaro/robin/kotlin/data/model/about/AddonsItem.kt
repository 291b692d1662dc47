package com.qualaro.robin.kotlin.data.model.about

/**
 * An add-on listed on the About page, read with Gson from the page's addons array.
 */
data class AddonsItem(
    val name: String? = null,
    val description: String? = null,
    val image: String? = null,
    val link: String? = null
)
