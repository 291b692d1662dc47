/*
 * Drives the account registration screen: once the view exists it styles and labels the inputs,
 * reads the launching intent's source and guest-checkout flag, loads country dial codes when phone
 * entry is needed, and wires the register button. A tap validates the fields in a fixed order and
 * then either calls the register view model with a composed phone number or, for the other store
 * platform, sends a customer request. On success it saves credentials to Prefs and PrefsStore,
 * updates analytics, and then opens the address screen, goes home or closes the activity depending
 * on source. On failure it plays the button's error animation and shows a toast. The phone and
 * email prefill come from shared LoginFragmentKt and OtpFragment fields, which are read when OTP
 * login is on and cleared on destroy, and most methods catch their own exceptions and report or
 * print them.
 */
package com.qualaro.robin.kotlin.ui.register.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider

import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.activity.NewAddressActivity
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.CustomTextInputEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextInputLayout
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.customWidget.RobinLoadingButton
import com.qualaro.robin.kotlin.mvvm.model.request.RegisterCustomerRequest
import com.qualaro.robin.kotlin.data.model.request.RegisterRequest
import com.qualaro.robin.kotlin.mvvm.viewmodel.RegisterViewModel
import com.qualaro.robin.kotlin.core.viewmodel.LoginViewModel2
import com.qualaro.robin.kotlin.mvvm.factory.LoginViewModelFactory2
import com.qualaro.robin.kotlin.mvvm.factory.RegisterViewModelFactory
import com.qualaro.robin.kotlin.mvvm.model.response.country.CountryListResponse
import com.qualaro.robin.kotlin.labels.AlertKeyAccess
import com.qualaro.robin.kotlin.labels.AppSettings
import com.qualaro.robin.kotlin.labels.ErrorLabels
import com.qualaro.robin.kotlin.labels.StringProvider
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt
import com.qualaro.robin.kotlin.ui.login.fragment.LoginFragmentKt
import com.qualaro.robin.kotlin.ui.login.fragment.OtpFragment
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.analytics.clevertap.CleverTapHelper
import com.qualaro.robin.storage.Prefs
import com.qualaro.robin.helper.cart.CartBadgeUpdater
import com.qualaro.utils.AnalyticsUtils
import com.qualaro.utils.Analytics
import com.qualaro.utils.CartEventLogger
import com.qualaro.utils.GrowlyticsTracker
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.robin.R

import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import java.security.SecureRandom
import java.util.Locale

class RegisterFragmentKt : Fragment(), LifecycleObserver {

    /**
     * Read from the intent's "guestcheckout" extra. When true, the name and password fields are
     * hidden, validateInputs skips the name checks, and the address screen receives the flag after
     * a cart registration.
     */
    private var guestCheckout: Boolean = false
    /**
     * Built by setupRetryClick and handed to the button by setupRegisterButton, which dereferences
     * it with !!, so setupRetryClick must run first.
     */
    private var onButtonClick: (() -> Unit)? = null
    /**
     * Dial code chosen in the country picker or matched to the network country. When empty,
     * onRegisterClicked uses whatever text is in the country-code field instead.
     */
    private var countryPrefixCode: String = ""
    /**
     * Parallel to countryCode by index: the dial code at i belongs to the code at i. Both lists
     * are assigned only when the country response has status "success", so readers check
     * isInitialized first.
     */
    private lateinit var countryDailCode: ArrayList<String>
    private lateinit var countryCode: ArrayList<String>
    /**
     * Launch origin taken from the intent's "source" extra. The values "cart" and "preLanding"
     * change where a successful registration navigates; any other value just finishes the
     * activity.
     */
    private var source: String = ""
    /**
     * Network country ISO from TelephonyManager, upper-cased and compared against the countryCode
     * entries to preselect a dial code.
     */
    var networkCountryIso: String = ""

    /**
     * Created on first use and scoped to this fragment, so the fragment must be attached for
     * requireContext. It handles registration, country codes, rewardify init and state refresh.
     */
    private val registerViewModel by lazy {
        ViewModelProvider(this, RegisterViewModelFactory(requireContext()))
            .get(RegisterViewModel::class.java)
    }

    /**
     * Used only to send the registration OTP when OTP login is enabled.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this, LoginViewModelFactory2(requireContext()))
            .get(LoginViewModel2::class.java)
    }

    /**
     * Copies the phone code, phone number and email saved by the login and OTP screens into this
     * form. It is called after country data has been handled, and only when otpLoginEnabled is
     * set.
     */
    private fun prefillFields() {
        try {
            requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhoneCountryCode)
                .setText(LoginFragmentKt.phoneCode)

            // Strips every occurrence of phoneCode from the shared number and writes the result
            // back, so other readers of LoginFragmentKt.phoneNumber see the stripped value too.
            // For example, phoneCode "+44" and phoneNumber "+447700900123" leave "7700900123".
            LoginFragmentKt.phoneNumber =
                LoginFragmentKt.phoneNumber.replace(LoginFragmentKt.phoneCode, "")

            requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhone)
                .setText(LoginFragmentKt.phoneNumber)

            requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterEmail)
                .setText(OtpFragment.savedEmail)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plays the button's error animation, then restores the button to its normal state one second
     * later.
     */
    private fun beginErrorAnimation() {
        try {
            requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).showErrorAnimation()

            // This scope is not tied to the fragment's lifecycle, so after the delay the fragment
            // may be detached or its view gone. The check returns early instead of calling
            // requireView, which would throw.
            CoroutineScope(Dispatchers.Main).launch {
                delay(1000)
                if (!isAdded || view == null) return@launch

                // A transparent drawable replaces the close icon that setupRegisterButton sets on
                // API 21 and up, before the button is reset.
                if (Build.VERSION.SDK_INT >= 21) {
                    requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn)
                        .setErrorIcon(ContextCompat.getDrawable(requireContext(), R.color.transparent))
                }

                requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).resetAnimation()
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Picks each of length characters with SecureRandom.nextInt(62) from the 62 letters and
     * digits. The call with 10 in readIntentExtras therefore yields a 10-character string that
     * passes validateInputs' six-character minimum, and length 0 gives an empty string.
     */
    private fun generateRandomString(length: Int): String {
        val ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val characters = ALLOWED_CHARACTERS.toCharArray()
        val result = StringBuilder()
        val random = SecureRandom()
        for (i in 0 until length)
            result.append(characters[random.nextInt(characters.size)])
        return result.toString()
    }

    /**
     * Posts to the main looper so the animation and toast run on the UI thread, whatever thread
     * the register callback arrives on. If posting itself throws, the exception is reported and
     * the toast is attempted directly.
     */
    private fun showError(e: Throwable) {
        try {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                showErrorOnMain(e)
            }
        } catch (ex: Exception) {
            MyApplicationKt.reportException(ex, true)
            StoreUiHelper.showToast(context, e.message)
        }
    }

    /**
     * Reached only through showError's main-thread post. The toast text is the throwable's
     * message, which may be null.
     */
    private fun showErrorOnMain(e: Throwable) {
        // We have received an error

        beginErrorAnimation()

        // Show the toast
        StoreUiHelper.showToast(context, e.message)
    }

    /**
     * Completes a successful register call, where user is the new session and password is the
     * typed password. It updates the cart badge, optionally starts rewardify, saves credentials
     * and opens the address screen for cart launches. It then plays the success animation and,
     * after 1.5 s, shows a toast and leaves the screen.
     */
    private fun handleRegisterSuccess(
        user: UserSession,
        password: String,
    ) {
        try {
            CoroutineScope(Dispatchers.Main).launch {
                CartBadgeUpdater.updateBadge(context)
            }

            // Rewardify setup needs a current user and at least one of the two reward feature
            // flags.
            if (UserSession.getCurrentUser() != null && (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled)
            ) {
                registerViewModel.initRewardify()
            }

            Prefs.putString("CustomerEmailPrefs", user.email)
            Prefs.putString("CustomerPassword", user.password)
            PrefsStore.put("USER EMAIL", user.email)
            PrefsStore.put("USER PASSWORD", password)
            // Checkout id and URL are stored as empty strings at registration, so checkout state
            // saved earlier in PrefsStore is not carried into the new account.
            PrefsStore.put("CHECKOUT_ID", "")
            PrefsStore.put("CHECKOUT_URL", "")

            if (AppConfig.IS_CLEVERTAP_ENABLED && FeatureFlags.cleverTapEnabled) {
                CleverTapHelper.initialize(context, CleverTapHelper.client)
            }

            // If source is from cart, go on to the new address screen
            if (source == "cart") {
                // The address screen starts right away, before the delayed coroutine below
                // finishes this activity, so a cart registration ends on NewAddressActivity.
                val nwIntent = Intent(activity, NewAddressActivity::class.java).apply {
                    putExtra("userDetail", "New User")
                    putExtra("guestcheckout", guestCheckout)
                }
                startActivity(nwIntent)
            }

            // The analytics, Growlytics and refreshState calls after this block do not wait for
            // the 1.5 s delay inside it.
            CoroutineScope(Dispatchers.Main).launch {
                requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).showSuccessAnimation()
                delay(1500L)
                // The activity may have closed during the delay; returning here keeps
                // requireContext and requireActivity from throwing.
                if (!isAdded) return@launch

                StoreUiHelper.showToast(
                    requireContext(), StringUtils.fetchTranslation(
                        AppSettings.registrationSuccess(), resources.getString(
                            R.string.str_registration_success
                        )
                    )
                )

                // Coming from the pre-landing screen, go home
                if (source == "preLanding") {
                    // From the pre-landing screen, DialogHelper.clearBackStack is called before
                    // HomeActivity starts, and then this activity finishes.
                    val intent = Intent(requireActivity(), HomeActivity::class.java)
                    // Clear the backstack
                    DialogHelper.clearBackStack(requireActivity())
                    startActivity(intent)
                    requireActivity().finish()
                } else {
                    // Just close this one
                    requireActivity().finish()
                }
            }


            // Set Analytics
            CartEventLogger.setUserEmail(UserSession.getCurrentUser().email)
            AnalyticsUtils.setUserId(UserSession.getCurrentUser().id)
            sendGrowlyticsData()
            registerViewModel.refreshState()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Builds the "already have an account" prompt and enlarges and colours only the text after the
     * first question mark. The whole view is the tap target set in setupLoginLink.
     */
    private fun setLoginPrompt() {
        try {
            // Setup attributed login string
            var loginTitle = StringUtils.fetchTranslation(
                ErrorLabels.loginText(), ""
            )


            // Just use Login if nothing is specified
            if (loginTitle.isEmpty()) {
                // When loginText translates to an empty string, falls back to the login title
                // translation and then to the title_activity_login resource.
                loginTitle = StringUtils.fetchTranslation(
                    AppSettings.loginTitle(),
                    resources.getString(R.string.title_activity_login)
                )
            }

            // Build the string here
            val prompt =
                StringUtils.fetchTranslation(
                    AppSettings.alreadyHaveAccount(),
                    resources.getString(R.string.already_account)
                ) + " " +
                        loginTitle

            val attrString = SpannableString(prompt)

            // The starting point is always after the ?
            // Let's use indexOfs
            val singleQuestionIndex = prompt.indexOf("?") // Standard one
            val singleQuestionIndexAR = prompt.indexOf("؟") // Arabic one
            val singleQuestionIndexCJK = prompt.indexOf("？")// Japanese or Chinese one

            var startLocation = 0
            var endLocation = prompt.length

            // Let's see what are we getting
            for (i in 0..prompt.length) {
                // The loop stops at the smallest index holding any of the marks, and the styled
                // span starts just after it. For example, "Already have an account? Login" has "?"
                // at 23, so startLocation is 24 and the span covers " Login". With no mark,
                // startLocation stays 0 and the whole prompt is styled.
                if (singleQuestionIndex == i || singleQuestionIndexAR == i || singleQuestionIndexCJK == i) {
                    // We found it, set the start location here
                    startLocation = i + 1
                    break
                }
            }

            // Color.parseColor throws on a malformed colour string, and the catch then leaves
            // tvLoginTitle without the prompt.
            val accentTextColor = ForegroundColorSpan(Color.parseColor(AppConfig.ACCENT_COLOR))
            val attrTextColor: ForegroundColorSpan

            if (AppConfig.LOGIN_ATTRIBUTED_TEXT_COLOR.isNotEmpty()) {
                attrTextColor =
                    ForegroundColorSpan(Color.parseColor(AppConfig.LOGIN_ATTRIBUTED_TEXT_COLOR))
            } else {
                attrTextColor = accentTextColor
            }

            // Now that we are ready let's apply it
            attrString.setSpan(RelativeSizeSpan(1.1f), startLocation, endLocation, 0)
            attrString.setSpan(attrTextColor, startLocation, endLocation, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Set the textview
            requireView().findViewById<CustomTextView>(R.id.tvLoginTitle).text = attrString
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Gives the loading button its label and click handler. On API 21 and up it also sets
     * animation timing, success and error icons, text and colours.
     */
    private fun setupRegisterButton() {
        try {
            var registerText = StringUtils.fetchTranslation(
                AppSettings.registerButtonText(), ""
            )

            // If the text is empty, we need to fall back
            if (registerText.isEmpty()) {
                // An empty registerButtonText falls back to registerTitle and then to the
                // title_activity_register string.
                registerText = StringUtils.fetchTranslation(
                    AppSettings.registerTitle(),
                    resources.getString(R.string.title_activity_register)
                )
            }

            // onButtonClick must already be set by setupRetryClick. If it were null, the !! would
            // throw and be caught below, and none of the styling after it would be applied.
            requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).setRobinLoadingButtonClick(onButtonClick!!)

            // Setup custom bounce button
            if (Build.VERSION.SDK_INT >= 21) {

                requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).apply {
                    setAnimationDuration(800)
                    setSuccessIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done))
                    setErrorIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close))
                    setButtonText(registerText)
                    setProgressColor(Color.WHITE)

                    // A configured PRIMARY_BUTTON_TEXT_COLOR replaces the default white button
                    // text.
                    if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                        setButtonTextColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR)
                    } else {
                        setButtonTextColorRes(R.color.white)
                    }
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Colours the name, email and password inputs with the accent colour and gives them translated
     * hints. It then either shows the phone section and starts loading country codes or hides the
     * phone row. Any colour that fails to parse throws and skips everything after it, including
     * the country load.
     */
    private fun setupInputFields() {
        try {
            val layoutNames = requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterFirstName)

            layoutNames.setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterLastName).setBoxStrokeColor(Color.parseColor(
                AppConfig.ACCENT_COLOR
            ))
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterEmail).setBoxStrokeColor(Color.parseColor(
                AppConfig.ACCENT_COLOR
            ))
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPassword).setBoxStrokeColor(Color.parseColor(
                AppConfig.ACCENT_COLOR
            ))

            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterFirstName).hint = StringUtils.fetchTranslation(
                AlertKeyAccess.firstNameHint(), resources.getString(R.string.firstname_hint)
            )
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterLastName).hint = StringUtils.fetchTranslation(
                AlertKeyAccess.lastNameHint(), resources.getString(R.string.lastname_hint)
            )
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterEmail).hint = StringUtils.fetchTranslation(
                AlertKeyAccess.emailHint(), resources.getString(R.string.email_hint)
            )
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPassword).hint = StringUtils.fetchTranslation(
                AlertKeyAccess.passwordHint(), resources.getString(R.string.password_hint)
            )

            // Hint colours are set to the accent first and overwritten with
            // PRIMARY_BUTTON_TEXT_COLOR when that colour is configured.
            val mColorStateList = ColorStateList.valueOf(Color.parseColor(AppConfig.ACCENT_COLOR))
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterFirstName).setHintTextColor(mColorStateList)
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterLastName).setHintTextColor(mColorStateList)
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterEmail).setHintTextColor(mColorStateList)
            requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPassword).setHintTextColor(mColorStateList)

            if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                val mColorState = ColorStateList.valueOf(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR))
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterFirstName).setHintTextColor(mColorState)
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterLastName).setHintTextColor(mColorState)
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterEmail).setHintTextColor(mColorState)
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPassword).setHintTextColor(mColorState)
            }

            // The phone section appears when either phone-required registration or OTP login is
            // on. rlPhoneNumberKT is shown here, and handleCountryData later hides it and shows
            // llPhoneNumber.
            if (FeatureFlags.needPhoneNumberForRegistration || FeatureFlags.otpLoginEnabled) {
                requireView().findViewById<RelativeLayout>(R.id.rlPhoneNumberKT).visibility = View.VISIBLE
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPhoneCountryCode).setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPhone).setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPhoneCountryCode).hint = StringUtils.fetchTranslation(
                    StringProvider.phoneNumberHint,resources.getString(R.string.phonenumber_hint)
                )

                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPhoneCountryCode).setHintTextColor(mColorStateList)
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPhone).setHintTextColor(mColorStateList)
                if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                    val mColorState = ColorStateList.valueOf(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR))
                    requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPhoneCountryCode).setHintTextColor(mColorState)
                    requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPhone).setHintTextColor(mColorState)
                }
                requireView().findViewById<ProgressBar>(R.id.pbCountryListLoading).indeterminateTintList = ColorStateList.valueOf(
                    Color.parseColor(AppConfig.PRIMARY_COLOR)
                )
                loadCountryCodes()
            } else {
                requireView().findViewById<LinearLayoutCompat>(R.id.llPhoneNumber).visibility = View.GONE
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Requests the country list. A response goes to handleCountryData, while a failure is only
     * logged by CountryFetchErrorHandler and leaves the views as setupInputFields left them.
     */
    private fun loadCountryCodes() {
        try {
            registerViewModel.loadCountryCodes({ country ->
                handleCountryData(country)
            }, CountryFetchErrorHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the parallel country lists from a successful response and preselects the dial code
     * matching the device's network country. It then enables or disables the picker caret and runs
     * the OTP prefill. If no list has been filled yet, or the list is empty, the else branch runs:
     * the caret is disabled and no prefix is kept.
     */
    private fun handleCountryData(country: CountryListResponse) {
        try {
            if (country.status == "success") {
                requireView().findViewById<RelativeLayout>(R.id.rlPhoneNumberKT).visibility = View.GONE
                requireView().findViewById<LinearLayoutCompat>(R.id.llPhoneNumber).visibility = View.VISIBLE

                // data!! throws if the response has no data, and the catch then skips the rest,
                // including the caret click listener.
                countryDailCode = ArrayList<String>(country.data!!.size)
                countryCode = ArrayList<String>(country.data!!.size)
                // First get the network country code
                val manager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // TelephonyManager reports a lower-case ISO code such as "gb", which becomes "GB"
                // to compare with the country codes. With no network the value is empty and
                // matches nothing.
                networkCountryIso = manager.networkCountryIso.uppercase(Locale.getDefault())

                for (countryItem in country.data!!) {
                    countryDailCode.add(countryItem.dialCode!!)
                    countryCode.add(countryItem.code!!)
                }
            }

            // Now validate the dial code with the country codes
            if (this::countryCode.isInitialized && countryCode.isNotEmpty()) {
                countryCode.forEachIndexed { index, code ->
                    // Compare with the network country iso
                    if (networkCountryIso == code) {
                        countryPrefixCode = countryDailCode[index]
                        requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhoneCountryCode).setText(countryDailCode[index])
                    } else {
                        countryPrefixCode = ""
                    }
                }


                requireView().findViewById<ImageView>(R.id.ivCountryDownArrow).isEnabled = true
                if (FeatureFlags.otpLoginEnabled) {
                    // Prefill runs after any network match, so the saved login phone code
                    // overwrites the dial code preselected in the field.
                    prefillFields()
                }
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rlPhoneNumberKT).visibility = View.GONE
                requireView().findViewById<LinearLayoutCompat>(R.id.llPhoneNumber).visibility = View.VISIBLE
                // We have no country codes, kill the caret
                requireView().findViewById<ImageView>(R.id.ivCountryDownArrow).isEnabled = false

                countryPrefixCode = ""
                if (FeatureFlags.otpLoginEnabled) {
                    prefillFields()
                }
            }

            // Setup the select button
            requireView().findViewById<ImageView>(R.id.ivCountryDownArrow).setOnClickListener {
                // The picker always receives this response, even when its status was not success.
                showCountryPicker(country)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the country picker dialog. A valid pick stores the dial code in countryPrefixCode and
     * shows it in the field; an invalid one just closes the dialog.
     */
    private fun showCountryPicker(country: CountryListResponse) {
        try {
            val cf = RegisterCountryCodePickerFragment(country)
            cf.show(requireActivity().supportFragmentManager, cf.tag)
            cf.setCountryCodeListener { code, isValid ->
                if (!isValid) {
                    cf.dismiss()
                } else {
                    countryPrefixCode = code
                    requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhoneCountryCode).setText(code)
                    cf.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads source and the guest flag from the hosting activity's intent and adjusts the form.
     * Guest checkout hides the social buttons, password and names, and fills in a random
     * 10-character password so validateInputs' length check passes and the request still carries a
     * password. Otherwise those views are shown.
     */
    private fun readIntentExtras() {
        try {
            val intent = requireActivity().intent
            if (intent.hasExtra("source")) source = intent.getStringExtra("source")!!
            if (intent.hasExtra("guestcheckout")) guestCheckout = intent!!.getBooleanExtra("guestcheckout", false)
            if (guestCheckout) {
                // Hide password and social media buttons
                requireView().findViewById<LinearLayoutCompat>(R.id.llSocialMediaButtons).visibility = View.GONE
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPassword).visibility = View.GONE

                // Hide first and last name
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterFirstName).visibility = View.GONE
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterLastName).visibility = View.GONE

                // Fill in a random password
                requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPassword).setText(
                    generateRandomString(10))


                requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).setButtonText(StringUtils.fetchTranslation(
                    AppSettings.proceedText(), resources.getString(
                        R.string.proceed_text
                    )
                ))
            } else {
                requireView().findViewById<LinearLayoutCompat>(R.id.llSocialMediaButtons).visibility = View.VISIBLE
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterPassword).visibility = View.VISIBLE
                // Show first and last name
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterFirstName).visibility = View.VISIBLE
                requireView().findViewById<CustomTextInputLayout>(R.id.tilRegisterLastName).visibility = View.VISIBLE

                requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).setButtonText(StringUtils.fetchTranslation(
                    AppSettings.registerTitle(), resources.getString(
                        R.string.title_activity_register
                    )
                ))
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Loads the logo through DialogHelper only when APP_LOGO_URL is set; otherwise the layout's
     * own image stays.
     */
    private fun loadStoreLogo() {
        try {
            // Try to load the logo image if there is one
            if (AppConfig.APP_LOGO_URL.isNotEmpty()) {
                val ivStoreLogo = requireView().findViewById<AppCompatImageView>(R.id.imgStoreLogo)
                DialogHelper.loadImage(
                    ivStoreLogo,
                    AppConfig.APP_LOGO_URL,
                    requireContext()
                )
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Defines the button action. Valid input proceeds to onRegisterClicked; invalid input has
     * already shown its toast in validateInputs, so this only stops the button's loading state.
     */
    private fun setupRetryClick() {
        try {
            onButtonClick = {
                if (validateInputs()) {
                    // Do a register call here
                    onRegisterClicked()

                } else {
                    requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).stopLoading()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Order matters: setupRetryClick must precede setupRegisterButton, which dereferences
     * onButtonClick, and readIntentExtras sets guestCheckout and source before any click can
     * happen. Each helper catches its own errors, so one failing step does not stop the later
     * ones.
     */
    private fun initViews() {
        try {
            loadStoreLogo()
            setupInputFields()
            setLoginPrompt()
            readIntentExtras()
            setupLoginLink()
            setupRetryClick()
            setupRegisterButton()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun setupLoginLink() {
        try {
            requireView().findViewById<CustomTextView>(R.id.tvLoginTitle).setOnClickListener {
                openLoginScreen()
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Starts the login activity with an empty source and finishes this one, so back does not
     * return here.
     */
    private fun openLoginScreen() {
        val intent = Intent(activity, LoginActivityKt::class.java)
        intent.putExtra("source", "")
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Sends an OTP for the new account with purpose "register". Both outcomes go to no-op
     * handlers, so nothing here feeds back into the registration flow.
     */
    private fun sendRegisterOtp(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        phone: String,
    ) {
        try {
            val request = RegisterRequest(AppConfig.APP_ID, firstName, lastName, email, password, phone, "register")
            loginViewModel.sendOtp(request, CountryFetchSuccessHandler, RegisterNoOpErrorHandler)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Calls the view model's register. On success it optionally sends the OTP and then runs
     * handleRegisterSuccess; on failure it routes the throwable to showError.
     */
    private fun callRegisterApi(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        phone: String,
    ) {
        try {
            registerViewModel.register(firstName, lastName, email, password, phone, {
                // The OTP request is sent before handleRegisterSuccess runs, without waiting for
                // its result.
                if (FeatureFlags.otpLoginEnabled) sendRegisterOtp(firstName, lastName, email, password, phone)
                handleRegisterSuccess(it, password)
            }, { showError(it) })
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Runs after validation. Without network it shows the no-internet dialog, whose retry calls
     * this method again. With network it branches on STORE_PLATFORM, and any other value does
     * nothing.
     */
    private fun onRegisterClicked() {
        try {
            if (MyApplicationKt.isNetworkAvailable()) {

                when (AppConfig.STORE_PLATFORM) {
                    "Shopify" -> {
                        var phoneNumberFormatted = ""
                        if (FeatureFlags.needPhoneNumberForRegistration || FeatureFlags.otpLoginEnabled) {
                            // A picked or matched prefix wins; otherwise the typed country-code
                            // field is prepended, which is where a prefilled OTP phone code ends
                            // up. For example, prefix "+44" and phone "7700900123" give
                            // "+447700900123". With neither flag on, the phone is sent as an empty
                            // string.
                            phoneNumberFormatted = if (countryPrefixCode.isEmpty()) {
                                requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhoneCountryCode).text.toString() +
                                        requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhone).text.toString()
                            } else {
                                countryPrefixCode + requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhone).text.toString()
                            }
                        }

                        val firstName = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterFirstName).text.toString()
                        val lastName = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterLastName).text.toString()
                        val email = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterEmail).text.toString()
                        val password = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPassword).text.toString()

                        callRegisterApi(
                            firstName,
                            lastName,
                            email,
                            password,
                            phoneNumberFormatted
                        )

                    }
                    "StoreHippo" -> {
                        registerStoreHippo()
                    }
                }
            } else {
                DialogHelper.showNoInternetDialog(requireActivity()) {
                    onRegisterClicked()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }


    /**
     * Registers through the view model's registerCustomer with a request built from the form,
     * where the phone goes without any country code. On success it builds a UserSession from the
     * form fields and the response JSON, saves credentials and navigates. Failures go to
     * showError.
     */
    private fun registerStoreHippo() {
        try {
            // Start the loading animation
            requireView().findViewById<RobinLoadingButton>(R.id.registerationBtn).startLoading()

            // Create a request
            val email = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterEmail).text.toString()
            val password = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPassword).text.toString()
            val storeId = AppConfig.APP_ID
            val firstName = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterFirstName).text.toString()
            val lastName = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterLastName).text.toString()
            val phone = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhone).text.toString()


            // Body is ready hand it off to viewmodel
            registerViewModel.registerCustomer(
                RegisterCustomerRequest(
                    email,
                    password,
                    storeId,
                    firstName,
                    lastName,
                    phone
                ),
                {
                    // The response text is parsed as JSON and passed, with the session built from
                    // the form, to initCurrentUserForRegister. The analytics calls below then read
                    // UserSession.getCurrentUser().
                    val jo = JSONObject(it.string())
                    val userSession = UserSession()
                    userSession.email =
                        requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterEmail).text.toString()
                    userSession.firstName =
                        requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterFirstName).text.toString()
                    userSession.lastName =
                        requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterLastName).text.toString()
                    userSession.password =
                        requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPassword).text.toString()


                    UserSession.initCurrentUserForRegister(jo, userSession)

                    // Save user params
                    Prefs.putString("CustomerEmailPrefs", userSession.email)
                    Prefs.putString("CustomerPassword", requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPassword)
                        .text
                        .toString())
                    PrefsStore.put("USER EMAIL", userSession.email)
                    PrefsStore.put("USER PASSWORD", requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPassword)
                        .text
                        .toString())


                    // Cart launches open the address screen with the source extra and leave this
                    // activity open. Every other source finishes it at once, without the success
                    // animation or delay used in handleRegisterSuccess.
                    if (source == "cart") {
                        val intent = Intent(context, NewAddressActivity::class.java).apply {
                            putExtra("source", source)
                        }
                        startActivity(intent)
                    } else {
                        requireActivity().finish()
                    }

                    // Set Analytics
                    CartEventLogger.setUserEmail(UserSession.getCurrentUser().email)
                    AnalyticsUtils.setUserId(UserSession.getCurrentUser().id)

                },
                {
                    showError(it)
                })
        } catch (e: Exception) {
            // Only exceptions thrown while building and submitting the request land here, and they
            // show the generic reg_error_message toast.
            MyApplicationKt.reportException(e, true)
            StoreUiHelper.showToast(
                context,
                resources.getString(R.string.reg_error_message)
            )
        }
    }

    /**
     * Creates a new GrowlyticsTracker on each call to identify the current session user; nothing
     * is sent when the flag is off.
     */
    private fun sendGrowlyticsData() {
        // Facilitate Growlytics Tracker
        if (FeatureFlags.GrowlyticsEnabled) {
            val growlyticsTracker = GrowlyticsTracker()
            growlyticsTracker.identifyCustomer(UserSession.getCurrentUser())
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_register_kt, container, false)
    }

    /**
     * Clears the shared OTP prefill values when this fragment is destroyed, so a later screen does
     * not reuse the phone number or email prefilled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (FeatureFlags.otpLoginEnabled) {
                LoginFragmentKt.phoneCode = ""
                LoginFragmentKt.phoneNumber = ""
                OtpFragment.savedEmail = ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reports a "Register" screen view on every resume, including returns from other screens.
     */
    override fun onResume() {
        super.onResume()
        Analytics.trackScreen("Register", activity)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Setup happens here because every helper looks views up through requireView, which
            // throws before the view exists.
            initViews()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    companion object {

        private const val TAG = "RegisterFragmentKt"

        /**
         * CountryFetchErrorHandler uses this as the prefix of its log label.
         */
        fun getLogTag(): String {
            return TAG
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with its own toast, so
     * only one message appears. Name checks are skipped for guest checkout, and phone and country
     * code are checked only when needPhoneNumberForRegistration is set, not for OTP login alone.
     * For example, email "a@b" with password "12345" reports the password, because the email
     * format check comes last.
     */
    private fun validateInputs(): Boolean {

        val firstName = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterFirstName).text.toString()
        val lastName = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterLastName).text.toString()
        val email = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterEmail).text.toString()
        val password = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPassword).text.toString()
        val phone = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhone).text.toString()
        val countryCode = requireView().findViewById<CustomTextInputEditText>(R.id.etRegisterPhoneCountryCode).text.toString()


        // The combined "enter all fields" toast appears only when all five fields are empty; one
        // filled field moves on to the single-field checks.
        if (firstName.isEmpty() && lastName.isEmpty() && email.isEmpty() && phone.isEmpty() && password.isEmpty()) {
            StoreUiHelper.showToast(
                context,
                StringUtils.fetchTranslation(
                    AppSettings.enterAllFields(),
                    resources.getString(R.string.enter_all_fields_text)
                )
            )
            return false
        } else if (firstName.isEmpty() && !guestCheckout) {
            StoreUiHelper.showToast(
                context,
                StringUtils.fetchTranslation(
                    AlertKeyAccess.enterFirstName(),
                    resources.getString(R.string.enter_your_first_name_message)
                )
            )
            return false
        } else if (lastName.isEmpty() && !guestCheckout) {
            StoreUiHelper.showToast(
                context,
                StringUtils.fetchTranslation(
                    AlertKeyAccess.enterLastName(),
                    resources.getString(R.string.enter_your_last_name_message)
                )
            )
            return false
        } else if (FeatureFlags.needPhoneNumberForRegistration && phone.isEmpty()) {
                StoreUiHelper.showToast(
                    context,
                    StringUtils.fetchTranslation(
                        AlertKeyAccess.enterPhone(),
                        resources.getString(R.string.enter_phone_message)
                    )
                )
                return false
        } else if (FeatureFlags.needPhoneNumberForRegistration && countryCode.isEmpty()) {
                StoreUiHelper.showToast(
                    context,
                    StringUtils.fetchTranslation(
                        AlertKeyAccess.enterCountry(),
                        resources.getString(R.string.enter_country_message)
                    )
                )
                return false
        } else if (email.isEmpty()) {
            StoreUiHelper.showToast(
                context,
                StringUtils.fetchTranslation(
                    AlertKeyAccess.enterEmail(),
                    resources.getString(R.string.enter_your_email_message)
                )
            )
            return false
        } else if (password.isEmpty() || password.length < 6) {
            StoreUiHelper.showToast(
                context,
                StringUtils.fetchTranslation(
                    AlertKeyAccess.enterPassword(),
                    resources.getString(R.string.enter_your_password_message)
                )
            )
            return false
        } else if (!StoreUiHelper.isValidEmail(email)) {
            // If the entered email is invalid, display a message
            StoreUiHelper.showToast(
                context,
                StringUtils.fetchTranslation(
                    AppSettings.invalidEmail(),
                    resources.getString(R.string.invalid_email_message)
                )
            )
            return false
        }
        return true
    }
}
