/*
 * Shows the contact page in the stored language and chooses its toolbar title from configuration.
 * The base title is read from DEFAULT_PAGES_JSON under contact-page and pagetitle. A primary and
 * then a fallback contact title are tried, and the first non-empty one is translated with the JSON
 * title as default. Back navigation checks ContactFragmentKt.source to decide between returning
 * home and normal back behaviour.
 */
package com.qualaro.robin.kotlin.ui.contactus.activity

import android.content.Intent
import android.os.Bundle
import app.core.model.AppConfig
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.qualaro.robin.R
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.kotlin.labels.FallbackContactConfig
import com.qualaro.robin.kotlin.labels.PrimaryContactConfig
import com.qualaro.robin.kotlin.ui.contactus.fragment.ContactFragmentKt
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

class ContactActivityKt : LocalizationActivity() {

    /**
     * Assigned only in applyPageTitle. If the JSON lookup throws, it stays uninitialized.
     */
    private lateinit var pageTitle: String

    private val pageKey: String = "contact-page"
    private val pageTitleKey: String = "pagetitle"

    private fun applyPageTitle() {
        try {
            // A missing key makes the JSON calls throw. The catch below then leaves the toolbar
            // title unchanged.
            pageTitle = AppConfig.DEFAULT_PAGES_JSON.getJSONObject(pageKey).getString(pageTitleKey)

            val primaryTitle = PrimaryContactConfig.contactTitle()
            // The primary title wins. The return stops the fallback from overriding it.
            if (primaryTitle.isNotEmpty()) {
                StoreUiHelper.setToolbarTitle(this, StringUtils.fetchTranslation(primaryTitle, pageTitle))
                return
            }
            val fallbackTitle = FallbackContactConfig.contactTitle()
            if (fallbackTitle.isNotEmpty()) {
                StoreUiHelper.setToolbarTitle(this, StringUtils.fetchTranslation(fallbackTitle, pageTitle))
                return
            }
            // When both configured titles are empty, the JSON title is used without translation.
            StoreUiHelper.setToolbarTitle(this, pageTitle)

        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The comparison ignores case, so "notification" also matches. CLEAR_TOP removes
        // activities above an existing HomeActivity in the task before this screen finishes.
        if (ContactFragmentKt.source.equals("Notification", ignoreCase = true)) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val lang = StringUtils.getLanguageCode()
        // The language is set before super.onCreate and setContentView so that the layout is
        // inflated under it.
        setLanguage(lang)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_kt)

        applyPageTitle()
    }

}
