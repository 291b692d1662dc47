/*
 * Singleton zero-argument callback whose invocation does nothing and returns Unit.
 */
package com.qualaro.robin.kotlin.ui.login.fragment

object EmptyUnitAction : () -> Unit {
    override fun invoke()
    = Unit
}
