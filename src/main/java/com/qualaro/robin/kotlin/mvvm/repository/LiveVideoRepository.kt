/*
 * Holds the LiveVideoApi for callers to use directly; the repository adds no calls of its own.
 */
package com.qualaro.robin.kotlin.mvvm.repository

import android.content.Context
import com.qualaro.robin.kotlin.data.network.LiveVideoApi

/**
 * The store's live video.
 */
class LiveVideoRepository private constructor(val api: LiveVideoApi) {

    companion object {
        fun create(context: Context, api: LiveVideoApi) = LiveVideoRepository(api)
    }
}
