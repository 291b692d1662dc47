package com.qualaro.robin.kotlin.core.util

/**
 * Holds one lazily created instance. The arguments of the first getInstance call build it; later
 * arguments are ignored.
 */
abstract class SingletonHolder<T> {
    @Volatile
    private var instance: T? = null

    abstract fun create(args: Array<Any?>): T

    fun getInstance(vararg args: Any?): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: create(arrayOf(*args)).also { instance = it }
        }
    }
}
