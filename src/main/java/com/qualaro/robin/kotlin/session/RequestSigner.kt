package com.qualaro.robin.kotlin.session

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs requests to the maker's API: the signature of a request path (with its query) is the
 * lower-case hex of its HMAC-SHA256 under the secret.
 */
class RequestSigner {

    fun generateSignature(path: String, secret: String): String {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), ALGORITHM))
        return mac.doFinal(path.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val ALGORITHM = "HmacSHA256"
    }
}
