/*
 * Error handler object; invoking it with any Throwable has no effect.
 */
package com.qualaro.robin.kotlin.ui.login.fragment

object SwallowThrowable : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) = Unit
}
