/*
 * Signs the merchant out by handing the application context to LoginRepository.signOutSocial; no
 * state is kept here.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.qualaro.robin.kotlin.mvvm.repository.LoginRepository

/**
 * Sign-out of the merchant's profile screen.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    fun clearSession() = LoginRepository.signOutSocial(getApplication())
}
