/*
 * Builds analytics payloads for app launch, add to cart, product and collection views, checkout
 * start, customer identity and push tokens, and posts each one as JSON to the growlytics endpoint
 * for its event type. Each public track, identify or update method calls a build method. The build
 * method gathers values from the model, the stored device id and a seconds timestamp, then hands
 * the payload to postEvent. postEvent serializes it with Gson, adds an Authorization header
 * derived from the URL and sends it through ApiClient. Only the app launch response is read back:
 * its device and session ids are saved to PrefsStore, and later payloads read that device id, so
 * events sent before a successful launch carry an empty one.
 */
package com.qualaro.utils

import android.content.Context
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import model.Order
import app.data.model.Product
import app.core.model.UserSession
import com.google.gson.Gson
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as crashReporter
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.data.api.request.growlytics.identify.IdentifyEvent
import com.qualaro.robin.kotlin.data.api.request.growlytics.identify.IdentifyProperty
import com.qualaro.robin.kotlin.data.api.request.growlytics.launch.AppLaunchData
import com.qualaro.robin.kotlin.data.api.request.growlytics.launch.AppLaunchPayload
import com.qualaro.robin.kotlin.data.api.request.growlytics.launch.UtmParams
import com.qualaro.robin.kotlin.data.api.request.growlytics.pushtoken.PushTokenEvent
import com.qualaro.robin.kotlin.data.api.request.growlytics.track.EventProperty
import com.qualaro.robin.kotlin.data.api.request.growlytics.track.TrackingEvent
import com.qualaro.robin.kotlin.data.api.response.growlytics.launch.ApiResponse
import com.qualaro.robin.kotlin.session.DeviceInfo
import com.qualaro.robin.network.ApiCallback
import com.qualaro.robin.network.ApiClient
import org.json.JSONException
import org.json.JSONObject
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Holds no fields of its own; every call reads shared values from AppConfig, FeatureFlags and
 * PrefsStore, so separate instances behave the same.
 */
class GrowlyticsTracker {

    companion object {

        /**
         * Event type names. postEvent compares against APP_LAUNCH_EVENT to decide whether to add
         * the device id, and EventCallback compares against it to decide whether to read the
         * response.
         */
        private const val APP_LAUNCH_EVENT = "app_launch"
        private const val TRACK_EVENT = "track_event"
        private const val IDENTIFY_CUSTOMER_EVENT = "identify_customer"
        private const val PUSH_TOKEN_EVENT = "mobile_push_token"

        /**
         * Gives Java callers the launch event name as a static method, since the constant itself
         * is private.
         */
        @JvmStatic
        fun getAppLaunchEvent(): String {
            return APP_LAUNCH_EVENT
        }

        /**
         * Endpoint URLs are built once, when the companion is first initialized, from AppConfig's
         * base URL and app id; each event_type query value matches the event name passed with that
         * URL to postEvent.
         */
        private var APP_LAUNCH_URL = AppConfig.BASE_API_URL + "/growlytics?event_type=app_launch&appid=" +
                AppConfig.APP_ID
        private var TRACK_EVENT_URL = AppConfig.BASE_API_URL + "/growlytics?event_type=track_event&appid=" +
                AppConfig.APP_ID
        private var IDENTIFY_CUSTOMER_URL = AppConfig.BASE_API_URL + "/growlytics?event_type=identify_customer&appid=" +
                AppConfig.APP_ID
        private var PUSH_TOKEN_URL = AppConfig.BASE_API_URL + "/growlytics?event_type=mobile_push_token&appid=" +
                AppConfig.APP_ID

        private const val ADD_TO_CART = "Add To Cart"
        private const val COLLECTION_VIEWED = "Collection Viewed"
        private const val PRODUCT_VIEWED = "Product Viewed"
        private const val CHECKOUT_STARTED = "Checkout Started"
        private const val UTM_SOURCE = "utm_source"
        private const val UTM_MEDIUM = "utm_medium"
        private const val UTM_CAMPAIGN = "utm_campaign"

        /* Event properties */

        private const val DEVICE_ID = "Device Id"
        /**
         * Property keys for TrackingEvent entries; each entry also carries the type label from
         * getTypeName and the raw value.
         */
        private const val DISCOUNT = "Discount"
        private const val BRAND = "Brand"
        private const val PRICE = "Price"
        private const val PRODUCT_ID = "Product Id"
        private const val PRODUCT_IMAGE = "Product Image"
        private const val PRODUCT_NAME = "Product Name"
        private const val PRODUCT_SKU = "Product Sku"
        private const val TAGS = "Tags"
        private const val CURRENCY = "Currency"
        private const val COLLECTION_NAME = "Collection Name"
        private const val COLLECTION_ID = "Collection ID"
        private const val AVAILABLE = "Available"
        private const val IMAGE_URL = "Image URL"
        private const val PRODUCT_URL = "Product URL"
        private const val TOTAL_PRODUCTS = "Total Products"
        private const val AMOUNT = "Amount"
        private const val CART_TOKEN = "Cart Token"
        private const val CHECKOUT_ID = "Checkout Id"
        private const val CHECKOUT_TOKEN = "Checkout Token"
        private const val CHECKOUT_URL = "Checkout Url"

        /**
         * Property keys for the identify payload, lower-case unlike the tracking keys.
         */
        private const val USER_NAME = "name"
        private const val USER_EMAIL = "email"
        private const val USER_MOBILE = "mobile"

    }

    /**
     * Integer division truncates to whole seconds, so 12,999 ms becomes 12; callers narrow the
     * result to Int for the payload timestamp.
     */
    private fun currentTimeSeconds(): Long {
        return System.currentTimeMillis() / 1000
    }

    // Type label sent with each property: the lower-cased class name, with any "int" type reported as "integer"
    private fun getTypeName(o: Any): String? {
        // For example 0 is an Int, giving "int" and so "integer"; a Long gives "long", a String
        // "string" and a Boolean "boolean". An empty label comes only from a class without a
        // simple name, such as an anonymous object.
        return when {
            o::class.simpleName.isNullOrEmpty() -> {
                ""
            }
            o::class.simpleName?.lowercase(Locale.getDefault())?.contains("int") == true -> {
                "integer"
            }
            else -> {
                o::class.simpleName?.lowercase(Locale.getDefault())
            }
        }
    }

    /**
     * Does nothing while preview mode is on. Serialization and hashing errors are logged to the
     * crash reporter and the event is dropped; other exceptions are not caught here. The outcome
     * of the POST goes to an EventCallback keyed by the event name.
     */
    fun postEvent(o: Any?, url: String, event: String) {
        if (!AppConfig.HAS_PREVIEW_MODE_ENABLED) {
            val headers = JSONObject()
            try {
                // Gson turns the payload into a JSON string, which is re-parsed as a JSONObject so
                // fields can be added; a null payload serializes to "null", which the JSONObject
                // constructor rejects with JSONException.
                val body = JSONObject(Gson().toJson(o))

                // Only the launch payload gets the stored device id as a top-level "did", and only
                // once one has been saved; other payloads carry the id in their own fields.
                if (event == APP_LAUNCH_EVENT && getDeviceId().isNotEmpty())
                    body.put("did", getDeviceId())
                // The Authorization value is computed from the request URL alone through
                // StoreUiHelper.sha256Bytes and toHex, so it is the same for every call to one
                // endpoint.
                headers.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(url)))
                ApiClient.postJson(url, headers, body, EventCallback(event))
            } catch (e: NoSuchAlgorithmException) {
                crashReporter.logException(e, false)
                e.printStackTrace()
            } catch (e: JSONException) {
                crashReporter.logException(e, false)
                e.printStackTrace()
            }
        }
    }

    /**
     * Add-to-cart properties come from the product, with Discount fixed at 0 (typed "integer") and
     * Currency taken from FeatureFlags' ISO code.
     */
    fun buildAddToCartEvent(qualaroProduct: Product): TrackingEvent {
        val deviceId: String = getDeviceId()
        val eventName: String = ADD_TO_CART
        val eventProperties = ArrayList<EventProperty>()
        val timeInSeconds = currentTimeSeconds().toInt()
        eventProperties.add(EventProperty(DEVICE_ID, getTypeName(deviceId), deviceId))
        eventProperties.add(
            EventProperty(
                BRAND,
                getTypeName(qualaroProduct.vendor),
                qualaroProduct.vendor
            )
        )
        eventProperties.add(EventProperty(DISCOUNT, getTypeName(0), 0))
        eventProperties.add(
            EventProperty(
                PRICE,
                getTypeName(qualaroProduct.sellingPrice),
                qualaroProduct.sellingPrice
            )
        )
        eventProperties.add(
            EventProperty(
                PRODUCT_ID,
                getTypeName(qualaroProduct.productID),
                qualaroProduct.productID
            )
        )
        eventProperties.add(
            EventProperty(
                PRODUCT_IMAGE,
                getTypeName(qualaroProduct.imageUrl),
                qualaroProduct.imageUrl
            )
        )
        eventProperties.add(EventProperty(PRODUCT_NAME, getTypeName(qualaroProduct.name), qualaroProduct.name))
        eventProperties.add(EventProperty(PRODUCT_SKU, getTypeName(qualaroProduct.sku), qualaroProduct.sku))
        eventProperties.add(EventProperty(TAGS, getTypeName(qualaroProduct.tags), qualaroProduct.tags))
        eventProperties.add(EventProperty(CURRENCY, getTypeName(FeatureFlags.isoCurrencyCode), FeatureFlags.isoCurrencyCode))

        return TrackingEvent(deviceId, eventProperties, eventName, timeInSeconds)
    }

    /**
     * Collects device details through a new DeviceInfo for each value, plus UTM values parsed from
     * the referrer string. For example "utm_source=news&utm_medium=email" gives source "news",
     * medium "email" and campaign null.
     */
    fun buildAppLaunchEvent(mContext: Context, utMforGrowlytics: String): AppLaunchPayload {
        val type = DeviceInfo().getType()
        val version = DeviceInfo().getVersion()
        val platform = DeviceInfo().getPlatform(mContext)
        val deviceOs = DeviceInfo().getDeviceOs()
        val deviceType = DeviceInfo().getDeviceType()
        val defaultAddToCart = DeviceInfo().getDefaultAddToCart()
        // Anonymous means no device id has been stored yet, as on a launch before any launch
        // response was saved.
        val isAnonymous = getDeviceId().isEmpty()
        val defaultLanguage = FeatureFlags.defaultLanguage
        val deviceCountry = DeviceInfo().getDeviceCountry()
        val deviceLatitude = DeviceInfo().getDeviceLatitude()
        val deviceLongitude = DeviceInfo().getDeviceLongitude()
        val deviceDPI = DeviceInfo().getDeviceDpi()
        val timeInSeconds = currentTimeSeconds().toInt()
        val source = getUtmParam(UTM_SOURCE, utMforGrowlytics)
        val medium = getUtmParam(UTM_MEDIUM, utMforGrowlytics)
        val campaign = getUtmParam(UTM_CAMPAIGN, utMforGrowlytics)
        val utmParams = UtmParams(
            utm_campaign = campaign,
            utm_medium = medium,
            utm_source = source
        )
        // Several values pass through toString, so a null DeviceInfo value would be sent as the
        // text "null"; utm repeats the source next to the full params.
        val launchData = AppLaunchData(
            type = type,
            version = version.toString(),
            platform = platform,
            deviceOs = deviceOs.toString(),
            deviceType = deviceType.toString(),
            defaultAddToCart = defaultAddToCart.toString(),
            isAnonymous = isAnonymous,
            defaultLanguage = defaultLanguage,
            deviceCountry = deviceCountry.toString(),
            deviceLatitude = deviceLatitude.toString(),
            deviceLongitude = deviceLongitude.toString(),
            deviceDPI = deviceDPI,
            utm = source,
            params = utmParams,
        )

        return AppLaunchPayload(
            launchData,
            timestamp = timeInSeconds
        )
    }

    /**
     * Total Products is the number of entries in orderedItems, and Cart Token is always sent as an
     * empty string.
     */
    fun buildCheckoutEvent(order: Order): TrackingEvent {
        val deviceId: String = getDeviceId()
        val eventName: String = CHECKOUT_STARTED
        val eventProperties = ArrayList<EventProperty>()
        val timestamp = currentTimeSeconds().toInt()
        eventProperties.add(
            EventProperty(
                TOTAL_PRODUCTS,
                getTypeName(order.orderedItems.size),
                order.orderedItems.size
            )
        )
        eventProperties.add(EventProperty(AMOUNT, getTypeName(order.totalPrice), order.totalPrice))
        eventProperties.add(EventProperty(CART_TOKEN, getTypeName(""), ""))
        eventProperties.add(
            EventProperty(
                CHECKOUT_ID,
                getTypeName(order.checkoutID),
                order.checkoutID
            )
        )
        eventProperties.add(
            EventProperty(
                CHECKOUT_TOKEN,
                getTypeName(order.checkoutID),
                order.checkoutID
            )
        )
        eventProperties.add(
            EventProperty(
                CHECKOUT_URL,
                getTypeName(order.shopifyCheckoutURL),
                order.shopifyCheckoutURL
            )
        )
        eventProperties.add(EventProperty(DEVICE_ID, getTypeName(deviceId), deviceId))
        return TrackingEvent(deviceId, eventProperties, eventName, timestamp)
    }

    @Throws(JSONException::class)
    fun buildCollectionEvent(collectionObj: JSONObject): TrackingEvent {
        val deviceId: String = getDeviceId()
        val eventName: String = COLLECTION_VIEWED
        val eventProperties = ArrayList<EventProperty>()
        val timeInSeconds = currentTimeSeconds().toInt()
        if (collectionObj.has("title")) {
            val name: String = collectionObj.getString("title")
            eventProperties.add(EventProperty(COLLECTION_NAME, getTypeName(name), name))
        } else if (collectionObj.has("handle")) {
            val name: String = collectionObj.getString("handle")
            eventProperties.add(EventProperty(COLLECTION_NAME, getTypeName(name), name))
        }
        if (collectionObj.has("collection_id")) {
            // The id is read as text and parsed to Long, so "12345" becomes 12345 typed "long".
            // Text that isn't a whole number throws NumberFormatException, which neither this
            // method nor trackCollectionViewed catches.
            val id: Long = collectionObj.getString("collection_id").toString().toLong()
            eventProperties.add(EventProperty(COLLECTION_ID, getTypeName(id), id))
        }
        return TrackingEvent(deviceId, eventProperties, eventName, timeInSeconds)
    }

    /**
     * Properties are added only for a non-empty name, email and mobile, so a user with none of
     * them yields an empty list.
     */
    fun buildIdentifyEvent(user: UserSession): IdentifyEvent {
        val deviceId: String? = getDeviceId()
        val userProperties = ArrayList<IdentifyProperty>()
        val timeInSeconds = currentTimeSeconds().toInt()
        // The user id is converted to text and passed through StoreUiHelper.extractCustomerId; the
        // result is sent as the customer id next to the device id.
        val shopifyUserId = StoreUiHelper.extractCustomerId(user.id.toString())
        val name = user.name
        val email = user.email
        val mobile = user.phoneNumber
        if (name.isNotEmpty())
            userProperties.add(IdentifyProperty(USER_NAME, getTypeName(name), name))
        if (email.isNotEmpty())
            userProperties.add(IdentifyProperty(USER_EMAIL, getTypeName(email), email))
        if (mobile.isNotEmpty())
            userProperties.add(IdentifyProperty(USER_MOBILE, getTypeName(mobile), mobile))
        return IdentifyEvent(
            shopifyUserId,
            deviceId,
            userProperties,
            timeInSeconds
        )
    }

    /**
     * Unlike add-to-cart, this reports availability and product URL and leaves out device id, SKU,
     * discount and currency; the image goes under IMAGE_URL rather than PRODUCT_IMAGE.
     */
    fun buildProductViewEvent(productObj: Product): TrackingEvent {
        val deviceId: String = getDeviceId()
        val eventName: String = PRODUCT_VIEWED
        val eventProperties = ArrayList<EventProperty>()
        val timestamp = currentTimeSeconds().toInt()
        eventProperties.add(
            EventProperty(
                AVAILABLE,
                getTypeName(productObj.isStockAvailable),
                productObj.isStockAvailable
            )
        )
        eventProperties.add(
            EventProperty(
                BRAND,
                getTypeName(productObj.vendor),
                productObj.vendor
            )
        )
        eventProperties.add(
            EventProperty(
                IMAGE_URL,
                getTypeName(productObj.imageUrl),
                productObj.imageUrl
            )
        )
        eventProperties.add(
            EventProperty(
                PRICE,
                getTypeName(productObj.sellingPrice),
                productObj.sellingPrice
            )
        )
        eventProperties.add(
            EventProperty(
                PRODUCT_ID,
                getTypeName(productObj.productID),
                productObj.productID
            )
        )
        eventProperties.add(
            EventProperty(
                PRODUCT_NAME,
                getTypeName(productObj.name),
                productObj.name
            )
        )

        // A missing product URL is sent as an empty string, so its type label is "string".
        eventProperties.add(
            EventProperty(
                PRODUCT_URL,
                getTypeName(productObj.productURL ?: ""),
                productObj.productURL ?: ""
            )
        )

        // Tags go under the key "Tag" here, while the add-to-cart event uses "Tags".
        eventProperties.add(
            EventProperty(
                "Tag",
                getTypeName(productObj.tags),
                productObj.tags
            )
        )
        return TrackingEvent(deviceId, eventProperties, eventName, timestamp)
    }

    /**
     * The push token payload has no property list, and the provider label is fixed as "fcm".
     */
    fun buildPushTokenEvent(pushToken: String): PushTokenEvent {
        val deviceId = getDeviceId()
        val timestamp = currentTimeSeconds().toInt()
        return PushTokenEvent(
            did = deviceId,
            timestamp = timestamp,
            pushToken = pushToken,
            tokenProvider = "fcm"
        )
    }

    /**
     * Reads the id saved by EventCallback; the empty default means none has been saved, which
     * callers test with isEmpty.
     */
    fun getDeviceId(): String {
        return PrefsStore.store.getPreference("GROWLYTICS_DID", "").toString()
    }

    /**
     * Splits the referrer on "&" and each part on "=", returning the value of the first part whose
     * name equals key. Parts without "=" are skipped, values aren't URL-decoded, and only the text
     * up to a second "=" is returned. An empty referrer or an absent key gives null.
     */
    fun getUtmParam(key: String, utmReferrer: String): String? {
        val params = utmReferrer.split("&").toTypedArray()
        for (param in params) {
            val pair = param.split("=").toTypedArray()
            if (pair.size > 1) {
                if (pair[0] == key) {
                    return pair[1]
                }
            }
        }
        return null
    }

    fun trackAddToCart(qualaroProduct: Product) {
        val payload = buildAddToCartEvent(qualaroProduct)
        postEvent(payload, TRACK_EVENT_URL, TRACK_EVENT)
    }

    /**
     * The launch response is the only one that stores device and session ids, so payloads built
     * later depend on this call succeeding.
     */
    fun trackInstall(mContext: Context, utMforGrowlytics: String) {
        val payload = buildAppLaunchEvent(mContext, utMforGrowlytics)
        postEvent(payload, APP_LAUNCH_URL, APP_LAUNCH_EVENT)
    }

    fun trackCheckoutStarted(order: Order) {
        // Checkout is reported only when the order has a checkout URL; an empty one sends nothing.
        if (order.shopifyCheckoutURL.isNotEmpty()) {
            val payload = buildCheckoutEvent(order)
            postEvent(payload, TRACK_EVENT_URL, TRACK_EVENT)
        }
    }

    /**
     * A JSONException from reading the collection object reaches the caller, because it is thrown
     * before postEvent is called.
     */
    @Throws(JSONException::class)
    fun trackCollectionViewed(collectionObj: JSONObject) {
        val payload = buildCollectionEvent(collectionObj)
        postEvent(payload, TRACK_EVENT_URL, TRACK_EVENT)
    }

    fun identifyCustomer(user: UserSession) {
        val payload = buildIdentifyEvent(user)
        postEvent(payload, IDENTIFY_CUSTOMER_URL, IDENTIFY_CUSTOMER_EVENT)
    }

    fun trackProductViewed(productObj: Product) {
        val payload = buildProductViewEvent(productObj)
        postEvent(payload, TRACK_EVENT_URL, TRACK_EVENT)
    }

    /**
     * The token is sent with the currently stored device id, which is empty if this runs before a
     * launch response saved one.
     */
    fun updatePushToken(fcmToken: String) {
        val payload = buildPushTokenEvent(fcmToken)
        postEvent(payload, PUSH_TOKEN_URL, PUSH_TOKEN_EVENT)
    }

    // Stores the device and session ids returned for an app launch event
    private class EventCallback(private val event: String) : ApiCallback<JSONObject> {
        /**
         * Responses to other event types are ignored. The ids are saved only when the response
         * reports success == true, and each only if present. A null body parses to null, and the
         * exception that follows is caught and logged like any other.
         */
        override fun onSuccess(json: JSONObject?) {
            try {
                if (event == APP_LAUNCH_EVENT) {
                    val gson = Gson()
                    val response = gson.fromJson(json.toString(), ApiResponse::class.java)
                    if (response.success == true) {
                        response.data?.did?.let {
                            PrefsStore.store.savePreference("GROWLYTICS_DID", it)
                        }
                        response.data?.sid?.let {
                            PrefsStore.store.savePreference("GROWLYTICS_SID", it)
                        }
                    }
                }
            } catch (e: Exception) {
                crashReporter.logException(e, false)
                e.printStackTrace()
            }
        }

        /**
         * Failed posts are ignored: nothing is logged, retried or stored.
         */
        override fun onError(errorMessage: String) {}
    }
}
