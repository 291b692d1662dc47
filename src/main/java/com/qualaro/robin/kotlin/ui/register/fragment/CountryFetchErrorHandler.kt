/*
 * Logs a failed country-list fetch under the register fragment's log tag, using the message or,
 * when null, toString().
 */
package com.qualaro.robin.kotlin.ui.register.fragment

import com.qualaro.robin.kotlin.session.ActionLogger

internal object CountryFetchErrorHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        ActionLogger.log(RegisterFragmentKt.getLogTag() + "Failure while fetching country list : ", it.message ?: it.toString())
    }
}
