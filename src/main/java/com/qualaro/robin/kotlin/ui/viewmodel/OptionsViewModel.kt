package com.qualaro.robin.kotlin.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** A refresh signal shared by the option lists of one activity. */
class OptionsViewModel : ViewModel() {
    val refreshEvent = MutableLiveData<Boolean>()
}
