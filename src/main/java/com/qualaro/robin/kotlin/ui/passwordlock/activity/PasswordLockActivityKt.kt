/*
 * Hosts the password lock screen and styles its toolbar from the "path" extra of the launching
 * intent. When path equals FeatureFlags.lockedRouteEntireStore, the title is passed through
 * StringUtils.fetchTranslation and applied with applyToolbarStyle. Any other path, including a
 * missing extra that leaves path empty, uses setupToolbar with the plain string resource.
 */
package com.qualaro.robin.kotlin.ui.passwordlock.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.labels.StringProvider
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import app.core.model.FeatureFlags

class PasswordLockActivityKt : AppCompatActivity() {
    private var path: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            R.layout.activity_password_lock_kt,
        )

        intent!!.apply {
            if (hasExtra("path")) {
                path = intent.getStringExtra("path")!!
            }
        }

        if (path ==
            FeatureFlags.lockedRouteEntireStore
        ) {
            StoreUiHelper.applyToolbarStyle(
                this,
                StringUtils.fetchTranslation(
                    StringProvider.getScreenStrings(),
                    resources.getString(R.string.title_lock_screen),
                ),
            )
        } else {
            StoreUiHelper.setupToolbar(
                this,
                resources.getString(R.string.title_lock_screen),
            )
        }
    }
}
