package com.qualaro.robin.kotlin.labels

/**
 * Translation keys of the wishlist messages.
 * Each value is a key of the store's translations; StringUtils.fetchTranslation looks it up
 * and falls back to the bundled text when the store has none.
 */
object AppStrings {
    fun wishlistAddedKey() = "item_added_wishlist"
    fun wishlistRemovedKey() = "item_removed_wishlist"
    fun emptyWishlistTitleKey() = "empty_wishlist_title"
    fun emptyWishlistDescriptionKey() = "empty_wishlist_description"
}
