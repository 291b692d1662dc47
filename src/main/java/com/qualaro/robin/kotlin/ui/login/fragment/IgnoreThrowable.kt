/*
 * Singleton error callback that accepts any Throwable and discards it.
 */
package com.qualaro.robin.kotlin.ui.login.fragment

object IgnoreThrowable : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) = Unit
}
