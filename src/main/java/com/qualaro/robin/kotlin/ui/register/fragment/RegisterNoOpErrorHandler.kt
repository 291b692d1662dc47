/*
 * Error callback that discards its throwable; used when sending the registration OTP.
 */
package com.qualaro.robin.kotlin.ui.register.fragment

internal object RegisterNoOpErrorHandler : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {}
}
