/*
 * Runs the password gate for a locked route. It styles the form, reads the expected password and
 * the target route from the host activity's intent, and compares the typed text with that password
 * on submit. On a match, it saves "password + separator + path" into the list kept by
 * ListPreferences. It then sends the user to the splash screen, a product page or a URI, depending
 * on the path extra. initViews is the single setup entry point, and every step it calls has its
 * own try block, so a failure is reported and the later steps still run.
 */
package com.qualaro.robin.kotlin.ui.passwordlock.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.ProductDetailsActivity
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.CustomButton
import com.qualaro.robin.kotlin.customWidget.CustomTextInputEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextInputLayout
import com.qualaro.robin.kotlin.labels.StringProvider
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt
import com.qualaro.utils.NavigationUtils
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import app.common.storage.prefs.ListPreferences
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import java.net.URI

class PasswordLockFragmentKt : Fragment(), LifecycleObserver {
    /**
     * This is set only when the "uri" extra parses as a java.net.URI, and it is read only on the
     * fallback route in unlockAndNavigate.
     */
    private lateinit var uri: URI
    /**
     * These fields start empty and stay empty when their intent extra is absent; only
     * unlockAndNavigate reads them.
     */
    private var password: String = ""
    private var source: String = ""
    private var title: String = ""
    private var productId: String = ""
    private var entryPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(com.qualaro.robin.R.layout.fragment_password_lock_kt, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Setup runs here rather than in onCreateView because each step looks up widgets
            // through this.view, which is set only after onCreateView returns.
            initViews()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    // region : Actions
    // button click
    private fun onSubmitClicked(view: View) {
        // The text is read from the fragment's view, not from the clicked view passed in, which is
        // the button.
        val enterPassword = this.view?.findViewById<CustomTextInputEditText>(ViewIds.passwordEditText)!!.text.toString()

        // An empty entry shows a prompt and never reaches the comparison; whitespace-only input
        // counts as non-empty and goes on to be checked.
        if (enterPassword.isEmpty()) {
            StoreUiHelper.showToast(
                context,
                StringUtils.fetchTranslation(
                    StringProvider.getPasswordStrings(),
                    resources.getString(com.qualaro.robin.R.string.enter_your_password_message),
                ),
            )
            return
        } else {
            unlockAndNavigate(enterPassword)
        }
    }

    // endregion

    // region : Private functions

    private fun loadStoreLogo() {
        try {
            // The lock-specific logo wins; the app logo is used only when that is empty, and
            // nothing is loaded when both are empty.
            if (FeatureFlags.lockedRouteLogo.isNotEmpty()) {
                DialogHelper.loadImage(view?.findViewById<AppCompatImageView>(ViewIds.imgStoreLogo)!!, FeatureFlags.lockedRouteLogo, requireContext())
            } else if (AppConfig.APP_LOGO_URL.isNotEmpty()) {
                DialogHelper.loadImage(view?.findViewById<AppCompatImageView>(ViewIds.imgStoreLogo)!!, AppConfig.APP_LOGO_URL, requireContext())
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun initViews() {
        try {
            loadStoreLogo()
            applyStyle()
            // Extras are read before the button is bound, so a click always sees the filled
            // fields.
            readIntentExtras()
            bindSubmitButton()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun readIntentExtras() {
        try {
            // Each extra is copied only if present; an exception here stops the remaining extras
            // from being read, and they keep their empty defaults.
            if (requireActivity().intent!!.hasExtra("key_values")) {
                password = requireActivity().intent.getStringExtra("key_values")!!
            }

            if (requireActivity().intent!!.hasExtra("source")) {
                source = requireActivity().intent.getStringExtra("source")!!
            }

            if (requireActivity().intent!!.hasExtra("uri")) {
                try {
                    // A parse failure is caught in its own block, so the path, title and product
                    // extras are still read.
                    uri = URI(requireActivity().intent.getStringExtra("uri"))
                } catch (e: Exception) {
                    MyApplicationKt.reportException(e, true)
                    e.printStackTrace()
                }
            }

            if (requireActivity().intent.hasExtra("path")) {
                entryPath = requireActivity().intent.getStringExtra("path")!!
            }

            if (requireActivity().intent!!.hasExtra("title")) {
                title = requireActivity().intent.getStringExtra("title")!!
            }

            if (requireActivity().intent!!.hasExtra("productID")) {
                productId = requireActivity().intent.getStringExtra("productID")!!
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun unlockAndNavigate(enterPassword: String) {
        try {
            // The saved list is loaded before the comparison and is null when nothing has been
            // saved yet.
            val list: ArrayList<String>? = ListPreferences.loadList(context)
            // The comparison is exact and case-sensitive. With no "key_values" extra, password
            // stays empty, and because empty input is rejected earlier, no entry can match.
            if (password != enterPassword) {
                StoreUiHelper.showToast(
                    activity,
                    StringUtils.fetchTranslation(
                        StringProvider.getErrorStrings(),
                        resources.getString(com.qualaro.robin.R.string.str_invalid_password),
                    ),
                )
            } else {
                // For example, password "abc" with path P is stored as "abc" followed by
                // lockedRouteSeparator and then P.
                val str: String = password + FeatureFlags.lockedRouteSeparator + entryPath

                // The entry is appended without a duplicate check, so unlocking the same route
                // twice stores it twice.
                if (list != null) {
                    list.add(str)
                    ListPreferences.saveList(context, list)
                } else {
                    val newList: ArrayList<String> = ArrayList()
                    newList.add(str)
                    ListPreferences.saveList(context, newList)
                }

                // Unlocking the entire store closes the lock activity and restarts the splash
                // screen with preview false and the app ID.
                if (entryPath == FeatureFlags.lockedRouteEntireStore) {
                    activity?.finish()
                    startActivity(
                        Intent(
                            requireContext(),
                            SplashActivityKt::class.java,
                        ).putExtra("preview", false)
                            .putExtra("APP_ID", AppConfig.APP_ID),
                    )
                } else if (entryPath == FeatureFlags.lockedRouteProductPage) {
                    // The lock activity is not finished on this route, so going back from the
                    // product page returns to the lock screen.
                    val intent = Intent(context, ProductDetailsActivity::class.java)
                    intent.putExtra("productID", productId)
                    intent.putExtra("source", source)
                    startActivity(intent)
                } else {
                    // Any other path closes the lock screen and opens the stored URI, passing
                    // source and title along.
                    activity?.finish()
                    NavigationUtils.openUri(
                        uri,
                        context,
                        activity,
                        source,
                        title,
                    )
                }
            }
        } catch (ex: Exception) {
            // Failures here are only printed, unlike the other steps, which also call
            // reportException.
            ex.printStackTrace()
        }
    }

    // endregion

    // region : Styling
    private fun applyStyle() {
        try {
            // The hint comes from the translated password strings, with the string resource as the
            // fallback text.
            view
                ?.findViewById<CustomTextInputLayout>(ViewIds.password_layout)!!
                .hint =
                StringUtils.fetchTranslation(
                    StringProvider.getPasswordStrings(),
                    resources.getString(com.qualaro.robin.R.string.password_hint),
                )

            // button color
            if (FeatureFlags.lockedRouteButtonColor.isNotEmpty()) {
                view?.findViewById<CustomButton>(ViewIds.submitButton)!!
                    .setBackgroundColor(Color.parseColor(FeatureFlags.lockedRouteButtonColor))
            } else {
                view?.findViewById<CustomButton>(ViewIds.submitButton)!!
                    .setBackgroundColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            }

            // screen background
            if (FeatureFlags.lockedRouteBgColor.isNotEmpty()) {
                // The screen background changes only when a lock background colour is configured;
                // otherwise the layout's own background stays.
                view?.findViewById<ConstraintLayout>(ViewIds.lock_screen_root)!!
                    .setBackgroundColor(Color.parseColor(FeatureFlags.lockedRouteBgColor))
            }

            view?.findViewById<CustomButton>(ViewIds.submitButton)!!.setTextColor(Color.WHITE)
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    // endregion

    // region : Bindings
    private fun bindSubmitButton() {
        try {
            // The clicked view is handed on, but onSubmitClicked reads the password from the
            // fragment's own view.
            view?.findViewById<CustomButton>(ViewIds.submitButton)!!.setOnClickListener {
                onSubmitClicked(it)
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    // endregion
}
