package com.qualaro.robin.kotlin.analytics.clevertap

import android.content.Context
import android.util.Log
import app.core.model.UserSession
import app.data.model.Product
import com.clevertap.android.sdk.CleverTapAPI

/**
 * CleverTap events of the search, collection and wishlist screens, and the CleverTap profile of
 * the signed-in customer. Callers check that CleverTap is on (build and store settings).
 */
class CleverTapHelper {

    /** Pushes events to the app's default CleverTap instance. */
    class CleverTapClient {

        val removedFromWishlistEventName = "Removed From Wishlist"

        /** A product event with the product's id, name, price and quantity. */
        fun pushProductEvent(context: Context, eventName: String, product: Product) {
            push(context, eventName, mapOf(
                "Product ID" to product.getProductID(),
                "Product Name" to product.getName(),
                "Price" to (product.getSellingPrice() ?: 0f),
                "Quantity" to (product.getQuantity() ?: 0)
            ))
        }

        internal fun login(context: Context, profile: Map<String, Any>) {
            try {
                CleverTapAPI.getDefaultInstance(context)?.onUserLogin(profile)
            } catch (e: Exception) {
                Log.w("CleverTapHelper", "profile not set: $e")
            }
        }

        internal fun push(context: Context, eventName: String, properties: Map<String, Any?>) {
            try {
                CleverTapAPI.getDefaultInstance(context)?.pushEvent(eventName, properties)
            } catch (e: Exception) {
                Log.w("CleverTapHelper", "event not pushed: $e")
            }
        }
    }

    companion object {
        @JvmField
        val client = CleverTapClient()

        val keywordSearchedEvent = "Keyword Searched"
        val collectionViewedEvent = "Collection Viewed"

        /** An event whose one property, "Value", is the keyword or collection title. */
        fun pushEvent(context: Context, eventName: String, value: String?) {
            client.push(context, eventName, mapOf("Value" to (value ?: "")))
        }

        /** Makes the signed-in customer the CleverTap profile of the events client pushes. */
        fun initialize(context: Context?, client: CleverTapClient) {
            val user = UserSession.getCurrentUser() ?: return
            if (context == null) return
            val profile = HashMap<String, Any>()
            profile["Identity"] = user.id
            profile["Email"] = user.email
            profile["Name"] = user.name
            if (user.phoneNumber.isNotEmpty()) profile["Phone"] = user.phoneNumber
            client.login(context, profile)
        }
    }
}
