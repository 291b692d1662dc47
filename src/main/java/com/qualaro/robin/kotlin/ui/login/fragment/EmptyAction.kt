/*
 * Shared singleton no-op callback for any `() -> Unit` parameter.
 */
package com.qualaro.robin.kotlin.ui.login.fragment

public object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
