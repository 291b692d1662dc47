package com.qualaro.robin.kotlin.data.remote.clienthistory.response

/**
 * A server answer that carries a message for the shopper, with the key of its translation ("" when
 * none).
 */
interface ResponseMessage {
    val message: String
    val messageTranslationKey: String
}
