/*
 * Exposes the LiveVideoRepository to views; the ViewModel adds nothing else.
 */
package com.qualaro.robin.kotlin.mvvm.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.mvvm.repository.LiveVideoRepository

class LiveVideoViewModel(val repository: LiveVideoRepository) : ViewModel()
