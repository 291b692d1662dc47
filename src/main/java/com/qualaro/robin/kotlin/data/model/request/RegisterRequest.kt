package com.qualaro.robin.kotlin.data.model.request

/**
 * A customer sign-up. The register screen fills every field (action "register") for the OTP
 * sign-up and the store sign-up; the social login sends only the names and the e-mail.
 */
data class RegisterRequest(
    val appId: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val phone: String,
    val action: String
) {
    constructor(firstName: String, lastName: String, email: String) :
            this("", firstName, lastName, email, "", "", "")
}
