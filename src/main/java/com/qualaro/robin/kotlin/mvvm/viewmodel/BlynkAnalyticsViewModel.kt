/*
 * Gives views the BlynkAnalyticsRepository through a ViewModel that adds no behaviour.
 */
package com.qualaro.robin.kotlin.mvvm.viewmodel

import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.mvvm.repository.BlynkAnalyticsRepository

class BlynkAnalyticsViewModel(val repository: BlynkAnalyticsRepository) : ViewModel()
