/*
 * Drives the login screen. It styles and fills the email, password and phone views from AppConfig,
 * FeatureFlags and translated labels. It then signs a user in by email and password, by a one-time
 * code sent to a phone number, or through Facebook or Google; a social profile is first registered
 * and then logged in with the password that the register call returns. Setup runs once from
 * onViewCreated through initViews in a fixed order: setupLoginButton and setupPhoneLoginButton
 * need the loginButtonAction built by setupLoginCallbacks, and onActivityResult needs the
 * callbackManager built in setupClickListeners. Every successful login ends in loginSuccess, which
 * stores the credentials and routes by source, while failures are posted to the main looper and
 * the shared loginAttempts counter caps credential logins.
 */
package com.qualaro.robin.kotlin.ui.login.fragment

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import model.ActionItem
import app.core.model.AppConfig
import app.core.model.Country
import app.core.model.FeatureFlags
import app.core.model.UserSession
import services.EventTracker
import app.core.util.ProgressDialogs
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.FirebaseApp
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.qualaro.robin.R
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.activity.MyAddressActivity
import com.qualaro.robin.activity.NewAddressActivity
import com.qualaro.robin.activity.OrderSummaryActivity
import com.qualaro.robin.fragment.MainFragment
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.mvvm.factory.LoginViewModelFactory
import com.qualaro.robin.kotlin.data.factory.PhoneLoginViewModelFactory
import com.qualaro.robin.kotlin.data.model.request.EmailLoginRequest
import com.qualaro.robin.kotlin.data.model.request.RegisterRequest
import com.qualaro.robin.kotlin.core.model.api.request.ResendPhoneOtpRequest
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.core.viewmodel.LoginViewModel
import com.qualaro.robin.kotlin.data.viewmodel.PhoneLoginViewModel
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.session.KeyboardUtils
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity.AudienceLiveVideoActivity
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.translation.FormKeys
import com.qualaro.robin.kotlin.labels.LabelProvider
import com.qualaro.robin.kotlin.translation.LoginKeys
import com.qualaro.robin.kotlin.translation.PolicyKeys
import com.qualaro.robin.kotlin.labels.StringProvider
import com.qualaro.robin.kotlin.ui.resetpassword.activity.ResetPasswordActivityKt
import com.qualaro.robin.parser.ResponseParser
import com.qualaro.robin.storage.Prefs
import com.qualaro.robin.helper.cart.CartBadgeUpdater
import com.qualaro.utils.Analytics
import com.qualaro.utils.AnalyticsUtils
import com.qualaro.utils.NavigationUtils
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.ybs.countrypicker.CountryPicker
import kotlinx.android.synthetic.main.fragment_login_kt.*
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Locale
import java.util.Objects

/**
 * A Fragment registered as its own lifecycle observer. newInstance sets mainFragment and
 * isFromCheckout, and these two fields decide where the back view, the OTP screen and post-login
 * navigation lead.
 */
class LoginFragmentKt : Fragment(), LifecycleObserver {
    /**
     * Mirrors the value from onHiddenChanged, so onResume does not reopen My Account while this
     * fragment is hidden inside its container.
     */
    private var hidden: Boolean = false
    var mainFragment: MainFragment? = null
    /**
     * facebookLoggedIn and googleLoggedIn are set by the social flows around registration.
     * loginSuccess reads them to store a social-login marker in PrefsStore.
     */
    private var facebookLoggedIn: Boolean = false
    private var googleLoggedIn: Boolean = false
    /**
     * Starts at 1. A successful credential login resets it to 1, and each failed one adds 1.
     * loginWithCredentials stops calling the server once the value passes 10; for example, after
     * ten failures it reads 11 and the next attempt is refused.
     */
    private var loginAttempts = 1
    var isFromCheckout: Boolean = false
    /**
     * Picks the post-login destination in loginSuccess. newInstance sets it, and
     * setupGuestCheckout overwrites it with the host activity's "source" intent extra when that
     * extra is present.
     */
    private var source: String = ""
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Holds the picker's country code, which setupPhoneInputWith receives as its dialCode
     * parameter. isValidPhoneNumber uses it as the parse region, while phoneCodePrefix holds the
     * dial code kept at the start of the phone field.
     */
    private var countryIso: String = ""
    var phoneCodePrefix: String = ""
        private set

    /**
     * Becomes true once the email form is shown. While the OTP flag is on and this is false, the
     * shared button action submits the phone number instead of the email credentials.
     */
    var emailLoginShown: Boolean = false
        private set
    /**
     * Gates the phone watcher: only while this is true does typing call restrictPhoneInput to put
     * the prefix back in front.
     */
    var countryDetected: Boolean = false
    /**
     * Filled by loadCountries from the server reply, or from the static list when the reply is
     * empty or fails. countryPickerList is the subset of these countries that the picker library
     * knows by ISO code.
     */
    var countries: List<Country> = ArrayList()
    var countryPickerList: List<com.ybs.countrypicker.Country> = ArrayList()
    /**
     * Created only when a Facebook app id is configured, and onActivityResult forwards results to
     * it only under that same condition.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * One action shared by both loading buttons. It stays null until setupLoginCallbacks runs, and
     * both button setups dereference it with !!.
     */
    private var loginButtonAction: (() -> Unit)? = null
    /**
     * Keeps the watcher currently attached, so setupPhoneInputWith can remove it before adding a
     * new one and at most one watcher acts on the field.
     */
    private var phoneNumberWatcher: TextWatcher? = null

    /**
     * Lazily built and scoped to this fragment. The first access must happen while the fragment is
     * attached, because requireContext throws otherwise; the same holds for phoneLoginViewModel.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(
            this,
            LoginViewModelFactory(requireContext())
        ).get(LoginViewModel::class.java)
    }

    private val phoneLoginViewModel: PhoneLoginViewModel by lazy {
        ViewModelProvider(
            this,
            PhoneLoginViewModelFactory(requireContext())
        ).get(PhoneLoginViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_login_kt, container, false)

    override fun onHiddenChanged(hidden: Boolean) {
        this.hidden = hidden
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()

        Analytics.trackScreen("My Account", requireActivity())
        // When the fragment is visible and a user session already exists, mainFragment swaps this
        // screen for My Account. A null mainFragment skips this step.
        if (!hidden && UserSession.getCurrentUser() != null) {
            mainFragment?.reopenMyAccount()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A setup failure is reported and printed, so the view stays up with whatever part of the
        // setup had already run.
        try {
            initViews()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /** Initialization */

    fun initViews() {
        // The order matters: setupClickListeners creates callbackManager, and setupLoginCallbacks
        // must run before setupLoginButton, which dereferences loginButtonAction. Most helpers
        // catch their own exceptions, so one failing step does not stop the ones after it.
        try {
            loadStoreLogo()
            setupGuestCheckout()
            styleAuthViews()
            setupForgotPasswordText()
            restoreSavedEmail()
            setupSocialButtons()
            initGoogleSignIn()
            FirebaseApp.initializeApp(requireContext())
            setupClickListeners()
            setupLoginCallbacks()
            setupLoginButton()

            // With OTP login on, setupLoginOptions hides the email fields and shows phone entry
            // first; the user can then switch to email through the toggle.
            if (FeatureFlags.otpLoginEnabled) {
                setupLoginOptions()
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Prefills the email that loginSuccess saved under "CustomerEmailPrefs" and moves focus to the
     * password field. An empty stored value leaves both fields as they were.
     */
    private fun restoreSavedEmail() {
        try {
            if (Prefs.getString("CustomerEmailPrefs").isNotEmpty()) {
                edtEmail.setText(Prefs.getString("CustomerEmailPrefs"))
                edtPassword.requestFocus()
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)

            e.printStackTrace()
        }

        // Returning false marks the keyboard action as not consumed, so it falls back to the
        // default handling and no login is started from the keyboard.
        edtPassword.setOnEditorActionListener { _, _, _ -> false }
    }

    /**
     * Registers the click listeners of the register, social login and forgot-password views
     */
    private fun setupClickListeners() {

        // The Facebook SDK and its callback manager are set up only when an app id exists.
        // loginWithFacebook and onActivityResult check the same id before using them.
        if (AppConfig.FACEBOOK_SDK_APPID.isNotEmpty()) {
            FacebookSdk.fullyInitialize()
            callbackManager = CallbackManager.Factory.create()
        }

        try {
            imageBackButton.setOnClickListener(::onBackClick)
            llFbLoginBtn.setOnClickListener(::onFacebookClick)
            llGoogleLoginBtn.setOnClickListener(::onGoogleClick)
            tvForgotPassword.setOnClickListener(::onForgotPasswordClick)
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }


    private fun onBackClick(v: View) {
        // The back view carries the register text. Coming from checkout, it opens registration and
        // keeps this activity; otherwise it opens registration with the first flag set and
        // finishes the host activity.
        if (isFromCheckout) {
            NavigationUtils.openRegistration(context, false, false, source)
        } else {
            NavigationUtils.openRegistration(context, true, false, source)
            requireActivity().finish()
        }


    }

    private fun onFacebookClick(v: View) {
        // When offline, the no-internet dialog's action retries the same login. onGoogleClick
        // follows the same pattern.
        if (MyApplicationKt.isNetworkAvailable()) {
            loginWithFacebook()
        } else {
            DialogHelper.showNoInternetDialog(requireActivity()) { loginWithFacebook() }
        }
    }

    private fun onGoogleClick(v: View) {
        if (MyApplicationKt.isNetworkAvailable()) {
            loginWithGoogle()
        } else {
            DialogHelper.showNoInternetDialog(requireActivity()) { loginWithGoogle() }
        }
    }

    private fun onForgotPasswordClick(v: View) {
        // The reset screen is told it was opened from "LoginFragment".
        val resetIntent = Intent(context, ResetPasswordActivityKt::class.java)
        resetIntent.putExtra("source", "LoginFragment")
        startActivity(resetIntent)
    }

    /** Lifecycle & View State */

    private fun styleAuthViews() {
        // All colors come from AppConfig hex strings through Color.parseColor, which throws
        // IllegalArgumentException on a malformed or empty value. The catch below then leaves the
        // remaining views unstyled.
        try {
            setupRegisterText()

            tvLoginBtn.setTextColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            edtLayoutEmail.setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            edtPasswordLayout.setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))

            edtLayoutEmail.hint = StringUtils.fetchTranslation(
                AlertKeys.EMAIL_HINT,
                resources.getString(R.string.email_hint)
            )
            edtPasswordLayout.hint = StringUtils.fetchTranslation(
                AlertKeys.PASSWORD_HINT,
                resources.getString(R.string.password_hint)
            )
            edtLayoutEmail.setHintTextColor(ColorStateList.valueOf(Color.parseColor(AppConfig.ACCENT_COLOR)))
            edtPasswordLayout.setHintTextColor(ColorStateList.valueOf(Color.parseColor(AppConfig.ACCENT_COLOR)))

            labelFbLogin.text = StringUtils.fetchTranslation(
                LoginKeys.LOGIN_WITH_FACEBOOK,
                resources.getString(R.string.label_login_with_fb)
            )
            // tvLoginBtn carries the guest-checkout label; setupGuestCheckout attaches its click
            // handler.
            tvLoginBtn.text = StringUtils.fetchTranslation(
                AlertKeys.CHECKOUT_AS_GUEST,
                resources.getString(R.string.checkout_as_guest_txt)
            )
            // When set, the primary button text color overrides the accent color for this button
            // text and for both hint colors.
            if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                tvLoginBtn.setTextColor(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR))
                edtLayoutEmail.setHintTextColor(
                    ColorStateList.valueOf(
                        Color.parseColor(
                            AppConfig.PRIMARY_BUTTON_TEXT_COLOR
                        )
                    )
                )
                edtPasswordLayout.setHintTextColor(
                    ColorStateList.valueOf(
                        Color.parseColor(
                            AppConfig.PRIMARY_BUTTON_TEXT_COLOR
                        )
                    )
                )
            }
            // A single drawable with a 3-pixel stroke in BUY_BUTTON_COLOR and a corner radius of
            // 10 is assigned as the background of both the guest parent and the login parent.
            var shape = GradientDrawable()
            shape.setStroke(3, Color.parseColor(AppConfig.BUY_BUTTON_COLOR))
            shape.cornerRadius = 10f
            llGuestCheckOutParent.background = shape
            llLoginBtnParent.background = shape
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

    }

    private fun setupRegisterText() {
        // Asking for the hint with an empty default shows whether a translation exists. Only then
        // is the hint built with an appended register word at 1.1 times the size and in the link
        // color; otherwise the back view shows the register word alone in the accent color.
        try {
            val registerHint = StringUtils.fetchTranslation(LoginKeys.LOGIN_PAGE_LABEL_REGISTER_HINT, "")
            if (registerHint.isNotEmpty()) {
                val hintText = StringUtils.fetchTranslation(
                    LoginKeys.LOGIN_PAGE_LABEL_REGISTER_HINT,
                    resources.getString(R.string.login_page_label_register_hint)
                )
                // The leading space separates the appended register word from the hint text.
                val registerText = " " + StringUtils.fetchTranslation(
                    LoginKeys.REGISTER,
                    resources.getString(R.string.register_text)
                )
                imageBackButton.text = hintText
                val spannable = SpannableString(registerText)
                val accentSpan = ForegroundColorSpan(Color.parseColor(AppConfig.ACCENT_COLOR))
                // LOGIN_ATTRIBUTED_TEXT_COLOR wins over the accent color when it is non-empty;
                // setupForgotPasswordText applies the same rule.
                val colorSpan = if (AppConfig.LOGIN_ATTRIBUTED_TEXT_COLOR.isNotEmpty()) {
                    ForegroundColorSpan(Color.parseColor(AppConfig.LOGIN_ATTRIBUTED_TEXT_COLOR))
                } else {
                    accentSpan
                }
                spannable.setSpan(RelativeSizeSpan(1.1f), 0, registerText.length, 0)
                spannable.setSpan(colorSpan, 0, registerText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // append keeps the spans, so only the register word is enlarged and colored, not
                // the hint before it.
                imageBackButton.append(spannable)
            } else {
                imageBackButton.text = StringUtils.fetchTranslation(
                    LoginKeys.REGISTER,
                    resources.getString(R.string.register_text)
                )
                imageBackButton.setTextColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun setupForgotPasswordText() {
        try {
            // Joins the trouble label and the reset label with a space. The part after the first
            // question mark then gets the enlarged, colored span.
            val forgotText = StringUtils.fetchTranslation(
                LoginKeys.HAVING_TROUBLE,
                resources.getString(R.string.having_trouble_text)
            ) + " " + StringUtils.fetchTranslation(
                LoginKeys.RESET_PASSWORD,
                resources.getString(R.string.reset_password_text)
            )
            val spannable = SpannableString(forgotText)
            val length = forgotText.length
            var start = 0
            // the highlighted part starts after the first question mark (latin, arabic or full-width)
            for (i in 0 until length) {
                // indexOf returns -1 for a mark that is absent, so i matches the earliest mark
                // present. For example, "Having trouble? Reset password" has "?" at index 14,
                // which gives start 15 and highlights " Reset password". With no mark, start stays
                // 0 and the whole text is highlighted.
                if (forgotText.indexOf("?") == i || forgotText.indexOf("\u061f") == i || forgotText.indexOf("\uff1f") == i) {
                    start = i + 1
                    break
                }
            }
            val accentSpan = ForegroundColorSpan(Color.parseColor(AppConfig.ACCENT_COLOR))
            val colorSpan = if (AppConfig.LOGIN_ATTRIBUTED_TEXT_COLOR.isNotEmpty()) {
                ForegroundColorSpan(Color.parseColor(AppConfig.LOGIN_ATTRIBUTED_TEXT_COLOR))
            } else {
                accentSpan
            }
            spannable.setSpan(RelativeSizeSpan(1.1f), start, length, 0)
            spannable.setSpan(colorSpan, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvForgotPassword.text = spannable
            // The link shows only when STORE_PLATFORM equals the single platform string tested
            // here. Its click listener from setupClickListeners stays set either way.
            if (AppConfig.STORE_PLATFORM != "Shopify") {
                tvForgotPassword.visibility = View.GONE
            } else {
                tvForgotPassword.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /** Login Flows */

    private fun performLogin() {
        try {
            // The keyboard is hidden first. When offline, the dialog's action reruns performLogin
            // itself, so the platform check and the reads of the fields happen again.
            KeyboardUtils.hideKeyboard(requireActivity())
            if (MyApplicationKt.isNetworkAvailable()) {
                try {
                    // For that same platform string, login goes through loginWithCredentials and
                    // its attempt cap. Any other platform uses the request-based call, which does
                    // not touch loginAttempts.
                    if (AppConfig.STORE_PLATFORM == "Shopify") {
                        val userEmail = edtEmail.text.toString()
                        loginWithCredentials(userEmail, edtPassword.text.toString(), false)
                    } else {
                        loginWithEmailPassword()
                    }
                } catch (e: Exception) {
                    MyApplicationKt.reportException(e, true)
                    e.printStackTrace()
                }
            } else {
                DialogHelper.showNoInternetDialog(requireActivity()) { performLogin() }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun loginWithEmailPassword() {
        // Sends the email, the password and AppConfig.APP_ID as the device id. The reply's JSON
        // becomes the current UserSession, and the password is read again from the field when the
        // reply arrives. Errors go to postLoginError.
        try {
            buttonLoading.startLoading()
            val userEmail = edtEmail.text!!.toString()
            val userPassword = edtPassword.text!!.toString()
            val deviceId = AppConfig.APP_ID
            loginViewModel.loginWithRequest(EmailLoginRequest(userEmail, userPassword, deviceId), { userResp ->
                val response = JSONObject(userResp.string())
                UserSession.initCurrentUserForLogin(response)
                loginSuccess(UserSession.getCurrentUser(), edtPassword.text!!.toString())
            }, { err ->
                this.postLoginError(err)
            })
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
            println(Unit)
        }
    }

    fun loadCountries() {
        // Both the success and the failure branch end by building the picker list and selecting a
        // default, so the phone field gets a prefix even when the server fails or returns no
        // countries. The static list is built from the SIM network country. Exceptions are only
        // printed.
        try {
            loginViewModel.loadCountries({ responseBody ->
                val countryJson = JSONObject(responseBody.string())
                countries = ResponseParser.parseCountries(countryJson)
                if (countries.isEmpty()) {
                    countries = ResponseParser.setStaticCountries("", getDefaultCountryCode())
                }
                countryPickerList = toCountryItems(countries)
                selectDefaultCountry()
            },
                {
                    countries = ResponseParser.setStaticCountries("", getDefaultCountryCode())
                    countryPickerList = toCountryItems(countries)
                    selectDefaultCountry()
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun selectDefaultCountry() {
        // Each entry before a match applies the first entry; the matching entry is applied last
        // and the loop stops, so it wins. For example, network "DE" and list [FR, DE] apply FR,
        // then DE. With no match the first entry stays. An empty list applies nothing, yet
        // countryDetected still becomes true.
        try {
            for (i in 0 until countryPickerList.size) {
                if (getDefaultCountryCode() == countryPickerList[i].code) {
                    // The arguments name, code, dialCode and flag land in setupPhoneInputWith's
                    // nameCode, dialCode, phoneCode and drawableId. So the ISO code becomes
                    // countryIso and the dial code becomes phoneCodePrefix.
                    setupPhoneInputWith(
                        countryPickerList[i].name,
                        countryPickerList[i].code,
                        countryPickerList[i].dialCode,
                        countryPickerList[i].flag
                    )
                    break
                } else {
                    setupPhoneInputWith(
                        countryPickerList[0].name,
                        countryPickerList[0].code,
                        countryPickerList[0].dialCode,
                        countryPickerList[0].flag
                    )
                }
            }
            countryDetected = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun toCountryItems(list: List<Country>): List<com.ybs.countrypicker.Country> {
        // Keeps the input order and drops codes for which getCountryByISO returns null or throws.
        // Such failures are logged with the false flag and do not stop the loop.
        val countryItems = ArrayList<com.ybs.countrypicker.Country>()
        try {
            for (country in list) {
                try {
                    val countryItem = com.ybs.countrypicker.Country.getCountryByISO(country.code)
                    if (countryItem != null) {
                        countryItems.add(countryItem)
                    }
                } catch (e: Exception) {
                    MyApplicationKt.logException(e, false)
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, false)
            e.printStackTrace()
        }
        return countryItems
    }

    private fun setupPhoneInput() {
        try {
            // Styles the phone field like the email fields: accent stroke and hint color, with the
            // primary button text color overriding the hint color when it is set.
            edtPhoneNumberLayout.setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            edtPhoneNumberLayout.hint = StringUtils.fetchTranslation(
                FormKeys.PHONE_NUMBER_HINT,
                resources.getString(R.string.phonenumber_hint)
            )
            edtPhoneNumberLayout.setHintTextColor(ColorStateList.valueOf(Color.parseColor(AppConfig.ACCENT_COLOR)))
            if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                edtPhoneNumberLayout.setHintTextColor(
                    ColorStateList.valueOf(
                        Color.parseColor(
                            AppConfig.PRIMARY_BUTTON_TEXT_COLOR
                        )
                    )
                )
            }

            tvEmailOption.text = StringUtils.fetchTranslation(
                LabelProvider.EMAIL,
                resources.getString(R.string.email_text)
            )
            tvPhoneOption.text = StringUtils.fetchTranslation(
                LabelProvider.PHONE,
                resources.getString(R.string.phone)
            )
            // llPhoneSignIn and labelOr share one bordered drawable, while the toggle border gets
            // its own instance with the same stroke and radius.
            val shape = GradientDrawable()
            shape.setStroke(3, Color.parseColor(AppConfig.ACCENT_COLOR))
            shape.cornerRadius = 10f
            llPhoneSignIn.background = shape
            labelOr.background = shape

            //toggler
            val shape2 = GradientDrawable()
            shape2.setStroke(3, Color.parseColor(AppConfig.ACCENT_COLOR))
            shape2.cornerRadius = 10f
            loginOptionsBorder.background = shape2

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun restrictPhoneInput() {
        try {
            // Puts phoneCodePrefix back in front when the text no longer contains it anywhere,
            // then moves the cursor to the end. For example, prefix "+49" and text "1701" become
            // "+491701". setText fires the watcher again, but that pass finds the prefix and
            // stops.
            if (!edtPhoneNumber.text.toString().contains(phoneCodePrefix)) {
                edtPhoneNumber.setText("$phoneCodePrefix" + edtPhoneNumber.text.toString())
                edtPhoneNumber.setSelection(edtPhoneNumber.text.toString().length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun submitPhoneLogin() {
        try {
            // The whole field text, prefix included, is checked against countryIso. An invalid
            // number resets the button and shows a toast without any request being sent.
            buttonLoadingPhone.startLoading()
            if (isValidPhoneNumber(edtPhoneNumber.text.toString(), countryIso)) {
                // The companion fields keep the prefix and the number beyond this instance, for
                // any code that reads them after the OTP request.
                LoginFragmentKt.phoneCode = phoneCodePrefix
                LoginFragmentKt.phoneNumber = edtPhoneNumber.text.toString()
                val appId = AppConfig.APP_ID
                val resendPhoneOtpRequest = ResendPhoneOtpRequest(
                    appId,
                    "phone_number_login",
                    edtPhoneNumber.text.toString()
                )

                phoneLoginViewModel.sendPhoneOtp(resendPhoneOtpRequest, { data ->
                    if (data.status.equals("success")) {
                        buttonLoadingPhone.showSuccess()
                        buttonLoadingPhone.resetState()
                        if (data.action.equals("verify_phone_otp")) {
                            val verified = false
                            // A "verify_phone_otp" action opens the code screen with emailFlow
                            // false and the server's resend time. resendTime must be present, or
                            // the !! throws inside the callback.
                            val resendTimeout = data.resendTime!!.toLong()
                            openOtpFragment(verified, resendTimeout)
                        } else if (data.action.equals("verify_email")) {
                            // A "verify_email" action shows the server message and opens the
                            // screen with emailFlow true and no resend wait.
                            StoreUiHelper.showMessageFromResponse(requireActivity(), data)
                            val verified = true
                            val resendTimeout = 0L
                            openOtpFragment(verified, resendTimeout)
                        }
                    } else {
                        buttonLoadingPhone.resetState()
                        StoreUiHelper.showMessageFromResponse(requireActivity(), data)
                    }
                }, { buttonLoadingPhone.resetState() })
            } else {
                buttonLoadingPhone.resetState()
                StoreUiHelper.showToast(
                    context, StringUtils.fetchTranslation(
                        LabelProvider.ENTER_PHONE,
                        resources.getString(R.string.enter_phone_message)
                    )
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openOtpFragment(isEmailFlow: Boolean, resentTimeout: Long) {
        // Hands the OTP fragment this instance, the number, source, the resend wait and
        // isFromCheckout as alreadyRegistered. mainFragment is passed only when it is not null.
        try {
            val fragment = OtpFragment()
            fragment.emailFlow = isEmailFlow
            fragment.phoneNumber = edtPhoneNumber.text.toString()
            fragment.loginFragmentKt = this@LoginFragmentKt
            if (mainFragment != null) {
                fragment.mainFragment = mainFragment!!

            }
            fragment.source = source
            fragment.resendTimeout = resentTimeout
            fragment.alreadyRegistered = isFromCheckout
            val ft = requireActivity().supportFragmentManager.beginTransaction()
            // For the My Account bottom-bar source, mainFragment hosts the OTP screen, and the
            // transaction started here is committed with nothing in it. Otherwise the screen is
            // added over R.id.frLogin on the back stack as "otpFragment", so Back returns to this
            // form.
            if (source == AppConfig.BOTTOM_BAR_MY_ACCOUNT) {
                mainFragment?.openMyAccountWith(fragment, source)
            } else {
                ft.add(R.id.frLogin, fragment)
                ft.addToBackStack("otpFragment")
            }
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun loginWithCredentials(email: String, password: String, fromSocialLogin: Boolean) {
        // Values 1 through 10 of loginAttempts call the server. Each failure posts the error and
        // adds 1, so the call after ten failures shows the limit message on the main looper with
        // no request. A success resets the count before loginSuccess and logs "social_login" for
        // social logins.
        try {
            buttonLoading.startLoading()
            if (loginAttempts <= 10) {
                loginViewModel.login(email, password, { user ->
                    loginAttempts = 1
                    loginSuccess(user, password)
                    if (fromSocialLogin) {
                        try {
                            EventTracker.logEvent("social_login")
                        } catch (e: Exception) {
                            MyApplicationKt.reportException(e, true)
                            e.printStackTrace()
                        }
                    }
                }, { err ->
                    this.postLoginError(err)
                    loginAttempts++
                })
            } else {
                Handler(Looper.getMainLooper()).post {
                    showLoginLimitExceeded()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun loadStoreLogo() {

        try {
            // The logo is loaded only when a URL is configured; otherwise the layout's default
            // image stays.
            if (AppConfig.APP_LOGO_URL.isNotEmpty()) {
                DialogHelper.loadImage(
                    imgStoreLogo,
                    AppConfig.APP_LOGO_URL,
                    requireContext()
                )
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

    }

    private fun setupLoginOptions() {
        // Shows the optional alert, switches the layout to phone entry, styles it, loads
        // countries, wires the toggle and the country picker, and sets up the phone button.
        // onPhoneOptionClick runs all of this again, including the alert and the country request.
        try {
            showAlertMessage()
            showOtpLoginLayout()
            setupPhoneInput()
            loadCountries()

            llEmailOption.setOnClickListener(::onEmailOptionClick)

            llPhoneOption.setOnClickListener(::onPhoneOptionClick)

            edtCountryCode.setOnClickListener(::onCountryCodeClick)

            setupPhoneLoginButton()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onEmailOptionClick(v: View) {
        showEmailLoginForm()
    }

    private fun onPhoneOptionClick(v: View) {
        // Rebuilds the phone layout, then clears emailLoginShown, so the shared button action goes
        // back to submitting the phone number.
        setupLoginOptions()
        showPhoneLoginOption()
    }

    private fun onCountryCodeClick(v: View) {
        showCountryPicker()
    }

    private fun setupLoginCallbacks() {
        // The same action serves both buttons. It submits the phone while OTP is on and the email
        // form has not been shown; otherwise it validates the fields, and invalid input only
        // resets buttonLoading.
        try {
            loginButtonAction = {
                when {
                    //for first time open phone login option
                    FeatureFlags.otpLoginEnabled && !emailLoginShown -> submitPhoneLogin()
                    // proceed with input validation
                    isLoginInputValid() -> performLogin()
                    else -> buttonLoading.resetState()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun isLoginInputValid(): Boolean {
        // Checks run in order: an empty email, then an empty password, then the email format. Each
        // failed check shows its own toast and returns false. The email is trimmed but the
        // password is not, so an email of two spaces counts as empty, while a password of spaces
        // passes.
        try {
            val userEmail = edtEmail.text.toString().trim()
            val userPassword = edtPassword.text.toString()

            if (userEmail.isEmpty()) {
                StoreUiHelper.showToast(
                    context, StringUtils.fetchTranslation(
                        AlertKeys.ENTER_EMAIL,
                        resources.getString(R.string.enter_your_email_message)
                    )
                )
                return false
            }

            if (userPassword.isEmpty()) {
                StoreUiHelper.showToast(
                    context, StringUtils.fetchTranslation(
                        AlertKeys.ENTER_PASSWORD,
                        resources.getString(R.string.enter_your_password_message)
                    )
                )
                return false
            }

            if (!StoreUiHelper.isValidEmail(userEmail)) {
                StoreUiHelper.showToast(
                    context, StringUtils.fetchTranslation(
                        StringProvider.INVALID_EMAIL,
                        resources.getString(R.string.invalid_email_message)
                    )
                )
                return false
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

        return true
    }

    private fun showEmailLoginForm() {
        // Hides the toggle and phone entry and shows the email fields. Setting countryDetected to
        // false stops the phone watcher from putting the prefix back.
        try {
            loginOptionsToggler.visibility = View.GONE
            emailLogin.visibility = View.VISIBLE
            edtPasswordLayout.visibility = View.VISIBLE
            edtLayoutEmail.visibility = View.VISIBLE
            llEmailSignIn.visibility = View.VISIBLE

            labelOr.visibility = View.VISIBLE
            llPhoneSignIn.visibility = View.GONE
            emailLoginShown = true
            countryDetected = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showPhoneLoginOption() {
        // Shows phone entry again without hiding the email views; setupLoginOptions, called just
        // before, has already hidden them.
        try {
            llPhoneSignIn.visibility = View.VISIBLE
            emailLoginShown = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showOtpLoginLayout() {
        // Hides every email view and shows the toggle and phone entry. Called from
        // setupLoginOptions, which runs only under the OTP flag, the inner check always passes, so
        // the social container is shown.
        try {
            loginOptionsToggler.visibility = View.VISIBLE
            llPhoneLogin.visibility = View.VISIBLE
            emailLogin.visibility = View.GONE
            edtPasswordLayout.visibility = View.GONE
            edtLayoutEmail.visibility = View.GONE
            llEmailSignIn.visibility = View.GONE
            labelOr.visibility = View.GONE
            if (FeatureFlags.otpLoginEnabled) {
                llSocialLoginContainer.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showAlertMessage() {
        // The empty default tests whether an alert translation exists. The dialog is shown only
        // then, and its button action does nothing beyond closing it.
        try {
            val loginAlertMessage = StringUtils.fetchTranslation(LabelProvider.LOGIN_ALERT_MESSAGE, "")
            if (loginAlertMessage.isNotEmpty()) {
                val submit = StringUtils.fetchTranslation(
                    AlertKeys.HAVING_ALERT_SUBMIT,
                    resources.getString(R.string.str_having_alert_submit)
                )
                DialogHelper.showMessage(
                    requireActivity(),
                    loginAlertMessage, submit
                ) { }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Social Logins */


    private fun setupSocialButtons() {
        // With both providers on, the container is shown and the privacy line is set up. With only
        // one on, the other is hidden along with the divider. With neither on, both buttons are
        // hidden and the container's visibility is left as it was. The privacy line is set up only
        // in the first case.
        try {
            // both facebook and google login enabled
            if (FeatureFlags.fbLoginEnabled && FeatureFlags.googleLoginEnabled) {
                llSocialLoginContainer.visibility = View.VISIBLE
                llFbLogin.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_fb_button)
                setupPrivacyPolicy()

            } else {
                llFbLogin.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_fb_button)
                if (FeatureFlags.fbLoginEnabled && !FeatureFlags.googleLoginEnabled) {
                    llSocialLoginContainer.visibility = View.VISIBLE
                    llGoogleLogin.visibility = View.GONE
                    socialDivider.visibility = View.GONE
                    llFbLogin.visibility = View.VISIBLE
                } else {
                    llFbLogin.visibility = View.GONE
                }

                if (!FeatureFlags.fbLoginEnabled && FeatureFlags.googleLoginEnabled) {
                    llSocialLoginContainer.visibility = View.VISIBLE
                    llGoogleLogin.visibility = View.VISIBLE
                    socialDivider.visibility = View.GONE
                    llFbLogin.visibility = View.GONE
                } else {
                    llGoogleLogin.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }


    }

    private fun setupPrivacyPolicy() {
        // Needs a configured URL. The underlined label opens the policy as a "url" ActionItem
        // through the app's deep-link navigation.
        if (FeatureFlags.privacy_policy_url.isNotEmpty()) {
            labelPrivacy.text =
                StringUtils.fetchTranslation(
                    LoginKeys.AGREE_PRIVACY_POLICY,
                    resources.getString(R.string.str_agree_with_our_privacy_policy)
                )
            val privacyPolicy =
                StringUtils.fetchTranslation(PolicyKeys.PRIVACY_POLICY, resources.getString(R.string.str_privacy_policy))
            labelPrivacyPolicy.text = privacyPolicy
            labelPrivacyPolicy.paintFlags =
                labelPrivacyPolicy.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            llPrivacy.visibility = View.VISIBLE
            llPrivacy.setOnClickListener {
                val actionItem = ActionItem()
                actionItem.setName(privacyPolicy)
                actionItem.setValue(FeatureFlags.privacy_policy_url)
                actionItem.setType("url")
                NavigationUtils.openDeepLink(requireActivity(), requireContext(), actionItem, "")
            }
        }

    }

    private fun registerSocialAccount(email: String, fname: String, lname: String) {
        // Registers the social profile. When the JSON reply has "data", it logs in with that value
        // as the password through loginWithCredentials with fromSocialLogin set; a reply without
        // it shows the reply's "message". The modal progress dialog is dismissed in every callback
        // path.
        showProgressPopup()

        try {
            loginViewModel.register(RegisterRequest(fname, lname, email), {
                val res = JSONObject(it.string())
                if (res.has("data")) {
                    loginWithCredentials(email, res.getString("data"), true)
                    dismissProgressPopup()
                } else {
                    dismissProgressPopup()
                    DialogHelper.showMessage(
                        requireActivity(),
                        res.optString("message"),
                        resources.getString(R.string.alert_positive_ok)
                    ) {}
                }
            }, {
                postLoginError(it)
                dismissProgressPopup()
            })
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
            println(Unit)
        }
    }

    private fun loginWithFacebook() {
        try {
            // Needs a configured app id and one of the two Facebook app packages installed;
            // otherwise a toast says the login is not available. The email and public_profile
            // permissions are requested.
            if (AppConfig.FACEBOOK_SDK_APPID.isNotEmpty()) {
                if (StoreUiHelper.isAppInstalled(
                        requireContext(),
                        "com.facebook.katana"
                    ) || StoreUiHelper.isAppInstalled(
                        requireContext(), "com.facebook.lite"
                    )
                ) {
                    try {
                        LoginManager.getInstance()
                            .logInWithReadPermissions(this, listOf("email", "public_profile"))
                        // The callback is registered on each attempt. Success passes the access
                        // token to requestFacebookProfile, while cancel and error do nothing.
                        LoginManager.getInstance()
                            .registerCallback(this.callbackManager, object :
                                FacebookCallback<LoginResult> {
                                override fun onSuccess(loginResult: LoginResult) {
                                    val token: AccessToken = loginResult.accessToken
                                    requestFacebookProfile(token)
                                }

                                override fun onCancel() {
                                }

                                override fun onError(error: FacebookException) {
                                }
                            })
                    } catch (e: Exception) {
                        MyApplicationKt.reportException(e, true)
                        e.printStackTrace()
                    }
                } else {
                    StoreUiHelper.showToast(
                        context, StringUtils.fetchTranslation(
                            LoginKeys.FB_NOT_AVAILABLE,
                            resources.getString(R.string.str_fb_not_available)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun requestFacebookProfile(token: AccessToken) {
        // Asks the Graph API for the user's own id, names, email and a 200-pixel picture. The
        // async callback hands the result to onFacebookProfileLoaded.
        try {
            val request = GraphRequest.newMeRequest(token) { obj, response ->
                onFacebookProfileLoaded(
                    obj,
                    response
                )
            }
            val parameters = Bundle()
            parameters.putString("fields", "id,first_name,last_name,email,picture.width(200)")
            request.parameters = parameters
            request.executeAsync()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun onFacebookProfileLoaded(`object`: JSONObject?, response: GraphResponse?) {
        // getString throws JSONException when a field is absent, for example an email that was not
        // shared, and a null object fails at the !!. Both cases are caught and reported, and no
        // registration starts. The Facebook flag is set before registering.
        try {
            val fName = `object`?.getString("first_name")
            val lName = `object`?.getString("last_name")
            val email = `object`?.getString("email")
            setFacebookLoggedIn(true)
            registerSocialAccount(email!!, fName!!, lName!!)
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun initGoogleSignIn() {
        // The client is built only when Google login is enabled and a client id is configured.
        // That id is also passed to requestIdToken, and the Google button is shown only in this
        // case.
        try {
            if (FeatureFlags.googleLoginEnabled) {
                if (FeatureFlags.google_client_id?.isNotEmpty() == true) {
                    llGoogleLoginBtn.visibility = View.VISIBLE
                    // Configure sign-in to request the user's ID, email address, and basic
                    // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                    val gso =
                        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(FeatureFlags.google_client_id)
                            .requestEmail()
                            .build()

                    // Build a GoogleSignInClient with the options specified by gso.
                    googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso)
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun loginWithGoogle() {
        // Request code 101 is matched in onActivityResult to read the signed-in account.
        try {
            if (MyApplicationKt.isNetworkAvailable()) {
                val signInIntent: Intent = googleSignInClient!!.signInIntent
                // 101: google sign-in request
                startActivityForResult(signInIntent, 101)
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)

            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to the Facebook callback manager first, whenever an app id exists. Code 100
        // comes from openChromeTab and refreshes the checkout; code 101 comes from
        // loginWithGoogle.
        try {
            if (AppConfig.FACEBOOK_SDK_APPID.isNotEmpty()) {
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
            // 100: web checkout, 101: google sign-in
            if (requestCode == 100) {
                NavigationUtils.refreshCheckout(requireActivity(), requireActivity())
            } else if (requestCode == 101) {
                // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
                try {
                    // The Task returned from this call is always completed, no need to attach
                    // a listener.
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    // getResult throws ApiException when sign-in failed or was cancelled. The
                    // account must also carry an email, a given name and a family name; a missing
                    // one throws at the !!, and the outer catch reports it, so no registration
                    // starts.
                    val account = task.getResult(ApiException::class.java)
                    val email = account!!.email!!
                    val fname = account.givenName!!
                    val lname = account.familyName!!
                    registerSocialAccount(email, fname, lname)
                    // Set after registerSocialAccount returns; loginSuccess reads it when the
                    // login finishes.
                    googleLoggedIn = true

                } catch (e: ApiException) {
                    // The ApiException status code indicates the detailed failure reason.
                    MyApplicationKt.reportException(e, true)
                }
            }
            super.onActivityResult(requestCode, resultCode, data)
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    //----------------------utils--------------------

    private fun getDefaultCountryCode(): String {
        // Uppercased so it matches the picker's ISO codes in selectDefaultCountry; for example
        // "de" becomes "DE".
        val tm =
            requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // for example value of "de" for a SIM from germany
        return Objects.requireNonNull(tm).networkCountryIso.uppercase(Locale.getDefault())
    }

    private fun isValidPhoneNumber(number: String, countryIso: String): Boolean {
        // libphonenumber parses the text with countryIso as its region. Text that begins with "+"
        // uses its own country code instead, so the dial-code prefix kept in the field is read as
        // part of the number. Any parse error yields false.
        val phoneUtil = PhoneNumberUtil.getInstance()
        return try {
            val phoneNumber = phoneUtil.parse(number, countryIso)
            phoneUtil.isValidNumber(phoneNumber)
        } catch (e: NumberParseException) {
            System.err.println("NumberParseException was thrown: $e")
            false
        }
    }

    private fun goToShippingAddress() {
        // Shows the success state, then waits 1000 ms before it sets the order's shipping address
        // to the user's default, opens the order summary and finishes. Handler() binds to the
        // calling thread's looper, which is why loginSuccess calls these navigation helpers
        // through runOnUiThread.
        buttonLoading.showSuccess()
        Handler().postDelayed({
            FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress)
            val intentAdd = Intent(requireActivity(), OrderSummaryActivity::class.java)
            intentAdd.putExtra("source", source)
            startActivity(intentAdd)
            DialogHelper.BackNavigator.applyTransition(requireActivity())
            requireActivity().finish()
        }, 1000)
    }

    private fun goToOrderSummary() {
        // Same one-second success delay, then the order summary opens without any address being
        // set.
        buttonLoading.showSuccess()
        Handler().postDelayed({
            val intentAdd = Intent(requireActivity(), OrderSummaryActivity::class.java)
            intentAdd.putExtra("source", source)
            startActivity(intentAdd)
            DialogHelper.BackNavigator.applyTransition(requireActivity())
            requireActivity().finish()
        }, 1000)
    }

    private fun goToAddressList() {
        // Same delay, then the saved address list opens for a user who has addresses but no
        // default one.
        buttonLoading.showSuccess()
        Handler().postDelayed({
            val intent = Intent(requireActivity(), MyAddressActivity::class.java)
            intent.putExtra("source", source)
            startActivity(intent)
            DialogHelper.BackNavigator.applyTransition(requireActivity())
            requireActivity().finish()
        }, 1000)
    }

    private fun goToNewAddress() {
        // Same delay, then the new-address form opens, marked with "userDetail" set to "New User".
        buttonLoading.showSuccess()
        Handler().postDelayed({
            val intent = Intent(requireActivity(), NewAddressActivity::class.java)
            intent.putExtra("userDetail", "New User")
            intent.putExtra("source", source)
            startActivity(intent)
            DialogHelper.BackNavigator.applyTransition(requireActivity())
            requireActivity().finish()
        }, 1000)
    }

    private fun goToHome() {
        // Unlike the other navigation helpers, this one applies the transition before starting the
        // activity.
        buttonLoading.showSuccess()
        Handler().postDelayed({
            val intent = Intent(requireActivity(), HomeActivity::class.java)
            DialogHelper.BackNavigator.applyTransition(requireActivity())
            startActivity(intent)
            requireActivity().finish()
        }, 1000)
    }

    private fun notifyUserChanged() {
        // Refreshes the cart badge for the session that was just stored; loginSuccess runs it on
        // the UI thread.
        CartBadgeUpdater.updateBadge(requireActivity())
    }

    //guest checkout
    private fun setupGuestCheckout() {
        // source is taken from the host intent, which overrides newInstance. The guest panel is
        // visible in both branches; only coming from the cart with guest checkout on shows the
        // divider and the login parent, and keeps the keyboard hidden. The listener is set after
        // the try, so it is attached even when that block fails.
        try {
            if (requireActivity().intent.hasExtra("source")) {
                source = requireActivity().intent?.extras!!.getString("source").toString()
            }
            if (source.equals("cart", true) && FeatureFlags.guestCheckoutEnabled) {
                requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

                llGuestCheckOutParent.visibility = View.VISIBLE
                guestDivider.visibility = View.VISIBLE
                llLoginBtnParent.visibility = View.VISIBLE
            } else {
                llGuestCheckOutParent.visibility = View.VISIBLE
                guestDivider.visibility = View.GONE
                llLoginBtnParent.visibility = View.GONE
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
        tvLoginBtn.setOnClickListener(::onGuestCheckoutClick)
    }

    //click on guest checkout
    private fun onGuestCheckoutClick(v: View) {
        // A current order with a web checkout URL opens in a custom tab when chrome checkout is
        // enabled, or otherwise through openWebCheckout. Without such an order, registration opens
        // with the third flag set and the activity finishes.
        try {
            val currentOrder = FeatureFlags.getCurrentOrder()
            if (currentOrder != null && currentOrder.shopifyWebCheckoutURL?.isNotEmpty() == true) {
                if (FeatureFlags.chromeCheckoutEnabled) {
                    openChromeTab(currentOrder.shopifyWebCheckoutURL)
                } else {
                    NavigationUtils.openWebCheckout(currentOrder, context, false)
                }
            } else {
                NavigationUtils.openRegistration(context, false, true, source)
                requireActivity().finish()
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * When any of the listed browser packages is installed, a custom tab is pinned to the first
     * installed one in the listed order; otherwise a plain ACTION_VIEW intent is used. Both start
     * with request code 100, so onActivityResult refreshes the checkout on return.
     */
    fun openChromeTab(checkoutUrl: String?) {
        // To check if chrome is installed then it allow to open page within activity using custom tabs
        if (StoreUiHelper.isAppInstalled(
                requireActivity(),
                "com.android.chrome"
            ) || StoreUiHelper.isAppInstalled(
                requireActivity(), "com.chrome.dev"
            )
            || StoreUiHelper.isAppInstalled(
                requireActivity(), "com.chrome.beta"
            )
        ) {
            val customTabsIntentBuilder = CustomTabsIntent.Builder()
            val customTabsIntent = customTabsIntentBuilder.build()
            if (StoreUiHelper.isAppInstalled(
                    requireActivity(),
                    "com.android.chrome"
                )
            ) {
                customTabsIntent.intent.setPackage("com.android.chrome")
            } else if (StoreUiHelper.isAppInstalled(requireActivity(), "com.chrome.dev")) {
                customTabsIntent.intent.setPackage("com.chrome.dev")
            } else if (StoreUiHelper.isAppInstalled(requireActivity(), "com.chrome.beta")) {
                customTabsIntent.intent.setPackage("com.chrome.beta")
            }
            customTabsIntent.intent.data = Uri.parse(checkoutUrl)
            startActivityForResult(customTabsIntent.intent, 100)
        } else {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl))
            startActivityForResult(viewIntent, 100)
        }
    }

    private fun loginSuccess(user: UserSession, password: String) {
        // Saves the email and password in both Prefs and PrefsStore, saves the user id, blanks the
        // stored checkout id and URL, and records the social markers. It then clears the view
        // model session, refreshes the badge, checks rewards when either rewards flag is on, and
        // logs analytics before routing by source.
        try {
            Prefs.putString("CustomerEmailPrefs", user.email)
            Prefs.putString("CustomerPassword", password)
            PrefsStore.put("USER EMAIL", user.email)
            PrefsStore.put("USER PASSWORD", password)
            PrefsStore.put("USER ID", user.id)
            PrefsStore.put("CHECKOUT_ID", "")
            PrefsStore.put("CHECKOUT_URL", "")

            if (googleLoggedIn) {
                PrefsStore.put("GOOGLE SOCIAL LOGIN", true)
            }
            if (facebookLoggedIn) {
                PrefsStore.put("FACEBOOK SOCIAL LOGIN", true)
            }
            loginViewModel.clearSession()
            requireActivity().runOnUiThread { notifyUserChanged() }
            if (UserSession.getCurrentUser() != null) {
                if (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled) {
                    loginViewModel.checkRewardify()
                }
            }
            Analytics.logLogin(requireActivity())
            AnalyticsUtils.setUserId(user.id)

            // From the cart, navigation picks the first match in this order: skip shipping leads
            // to the order summary, a default address leads to the summary with that address,
            // saved addresses lead to the address list, and otherwise the new-address form opens.
            if (source == "cart") {
                if (FeatureFlags.getCurrentOrder().skipShippingAddress) {
                    requireActivity().runOnUiThread { goToOrderSummary() }
                } else {
                    if (UserSession.getCurrentUser().defaultAddress != null) {
                        requireActivity().runOnUiThread { goToShippingAddress() }
                    } else {
                        if (user.addressList.size > 0) {
                            requireActivity().runOnUiThread { goToAddressList() }

                        } else {
                            requireActivity().runOnUiThread { goToNewAddress() }

                        }
                    }
                }
            } else if (source == "live_video") {

                val intent = Intent(requireActivity(), AudienceLiveVideoActivity::class.java)
                startActivity(intent)
                requireActivity().finish()
                DialogHelper.BackNavigator.applyTransition(requireActivity())
            } else if (source.equals(AppConfig.BOTTOM_BAR_MY_ACCOUNT, ignoreCase = true)) {
                // Requires that newInstance received a non-null mainFragment whenever source is
                // the My Account bottom bar.
                mainFragment!!.reopenMyAccount()
            } else {
                requireActivity().runOnUiThread { goToHome() }

            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun postLoginError(e: Throwable) {
        // The post runs the toast and the button changes on the main looper, whatever thread the
        // error callback arrives on.
        try {
            Handler(Looper.getMainLooper()).post { showLoginError(e) }
        } catch (ex: Exception) {
            MyApplicationKt.reportException(ex, true)
            ex.printStackTrace()
        }
    }

    private fun showLoginError(e: Throwable) {
        // A message containing "login", "attempt" and "limit" (case-sensitive) shows the limit
        // toast, as does loginAttempts at 10 or more. Anything else shows the invalid-credentials
        // toast. A null message throws at !!, and the catch shows the invalid-credentials toast.
        try {
            showLoginFailure()

            if (e.message!!.contains("login") && e.message!!.contains("attempt") && e.message!!.contains(
                    "limit"
                )
            ) {
                StoreUiHelper.showToast(
                    requireActivity(), StringUtils.fetchTranslation(
                        LoginKeys.LOGIN_LIMIT_EXCEEDED,
                        resources.getString(R.string.login_limit_exceeded_msg)
                    )
                )
            } else if (loginAttempts >= 10) {
                StoreUiHelper.showToast(
                    requireActivity(), StringUtils.fetchTranslation(
                        LoginKeys.LOGIN_LIMIT_EXCEEDED,
                        resources.getString(R.string.login_limit_exceeded_msg)
                    )
                )
            } else {
                StoreUiHelper.showToast(
                    requireActivity(), StringUtils.fetchTranslation(
                        LoginKeys.INVALID_CREDENTIALS,
                        resources.getString(R.string.invalid_credentials_message)
                    )
                )
            }
        } catch (e1: java.lang.Exception) {
            MyApplicationKt.reportException(e1, true)

            e1.printStackTrace()
            StoreUiHelper.showToast(
                requireActivity(), StringUtils.fetchTranslation(
                    LoginKeys.INVALID_CREDENTIALS,
                    resources.getString(R.string.invalid_credentials_message)
                )
            )
        }
    }

    private fun showLoginLimitExceeded() {
        // Reached when loginWithCredentials refuses to call the server because the attempt limit
        // has passed.
        try {
            showLoginFailure()
            StoreUiHelper.showToast(
                requireActivity(), StringUtils.fetchTranslation(
                    LoginKeys.LOGIN_LIMIT_EXCEEDED,
                    resources.getString(R.string.login_limit_exceeded_msg)
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showLoginFailure() {
        // Shows the failure icon, then after 1000 ms swaps it for a transparent one and resets the
        // button. So later failures show the transparent icon unless setupLoginButton runs again.
        // The isAdded check keeps requireContext from throwing after the fragment has left.
        try {
            buttonLoading.showFailure()
            Handler().postDelayed({
                if (!isAdded) return@postDelayed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buttonLoading.setFailureIcon(
                        ContextCompat.getDrawable(requireContext(), R.color.transparent)
                    )
                }
                buttonLoading.resetState()
            }, 1000)
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun dismissProgressPopup() {
        // Reads the dialog from the shared ProgressDialogs holder that showProgressPopup fills,
        // and dismisses it only while it is showing.
        try {
            val dialog = ProgressDialogs.dialog
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun showProgressPopup() {
        // Builds a non-cancelable dialog and stores it in ProgressDialogs.dialog so
        // dismissProgressPopup can find it. A second call replaces the stored reference.
        try {
            val view = (requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(
                    R.layout.template_progress_popup, null, false
                )
            val dialogBuilder = AlertDialog.Builder(requireContext(), R.style.MyDialogTheme)
            dialogBuilder.setView(view)
            dialogBuilder.setCancelable(false)
            val dialog = dialogBuilder.create()
            ProgressDialogs.dialog = dialog
            dialog.show()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun showCountryPicker() {
        try {
            val countryPicker =
                CountryPicker.newInstance("Select Country")
            countryPicker.setCountriesList(countryPickerList)
            // countryDetected is false while the input is rebuilt and true afterwards, so the new
            // watcher puts the prefix back once the picker closes.
            countryPicker.setListener { name, code, dialCode, flagDrawableResID ->
                countryDetected = false
                setupPhoneInputWith(name, code, dialCode, flagDrawableResID)
                countryDetected = true
                countryPicker.dismiss()
            }
            countryPicker.show(requireActivity().supportFragmentManager, "COUNTRY_PICKER")
        } catch (e: Exception) {
            MyApplicationKt.logException(e, false)

            e.printStackTrace()
        }
    }

    private fun setupLoginButton() {
        // Requires loginButtonAction from setupLoginCallbacks. The button text comes from the
        // LOGIN_BUTTON translation and falls back to the login title. Styling applies only on
        // Lollipop and above, and the two branches differ only in using the configured text color
        // or white.
        try {
            buttonLoading.setRobinLoadingButtonClick(loginButtonAction!!)
            var loginButtonText = StringUtils.fetchTranslation(
                LoginKeys.LOGIN_BUTTON,
                ""
            )
            if (loginButtonText.isEmpty()) {
                loginButtonText = StringUtils.fetchTranslation(
                    StringProvider.LOGIN_TITLE,
                    resources.getString(R.string.title_activity_login)
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                    buttonLoading.setAnimationDuration(800)
                    buttonLoading.setSuccessIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_done
                        )
                    )
                    buttonLoading.setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_close
                        )
                    )
                    buttonLoading.setButtonText(loginButtonText)

                    buttonLoading.setProgressColor(
                        Color.WHITE
                    )
                    buttonLoading.setButtonTextColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR)
                } else {
                    buttonLoading.setAnimationDuration(800)
                    buttonLoading.setSuccessIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_done
                        )
                    )
                    buttonLoading.setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_close
                        )
                    )
                    buttonLoading.setButtonText(loginButtonText)
                    buttonLoading.setProgressColor(
                        Color.WHITE
                    )
                    buttonLoading.setButtonTextColorRes(R.color.white)
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun setupPhoneLoginButton() {
        // Mirrors setupLoginButton with the continue label and the same shared action, which
        // submits the phone while the email form is hidden.
        try {
            val btnText = StringUtils.fetchTranslation(
                LabelProvider.CONTINUE_BUTTON,
                resources.getString(R.string.continue_button_title)
            )
            buttonLoadingPhone.setRobinLoadingButtonClick(loginButtonAction!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                    buttonLoadingPhone.setAnimationDuration(800)
                    buttonLoadingPhone.setSuccessIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_done
                        )
                    )
                    buttonLoadingPhone.setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_close
                        )
                    )
                    buttonLoadingPhone.setButtonText(btnText)
                    buttonLoadingPhone.setProgressColor(
                        Color.WHITE
                    )
                    buttonLoadingPhone.setButtonTextColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR)
                } else {
                    buttonLoadingPhone.setAnimationDuration(800)
                    buttonLoadingPhone.setSuccessIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_done
                        )
                    )
                    buttonLoadingPhone.setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_close
                        )
                    )
                    buttonLoadingPhone.setButtonText(btnText)
                    buttonLoadingPhone.setProgressColor(
                        Color.WHITE
                    )
                    buttonLoadingPhone.setButtonTextColorRes(R.color.white)
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    //----------
    companion object {

        /**
         * phoneCode and phoneNumber are shared by all instances and are written by
         * submitPhoneLogin just before the code is requested.
         */
        var phoneCode: String = ""

        var phoneNumber: String = ""

        fun newInstance(
            source: String?,
            mainFragment: MainFragment?,
            fromCheckout: Boolean
        ): LoginFragmentKt {
            val loginFragment = LoginFragmentKt()
            val argumentBundle = Bundle()
            source?.let { loginFragment.source = it }
            argumentBundle.putString("Page", source)
            loginFragment.arguments = argumentBundle
            loginFragment.mainFragment = mainFragment
            loginFragment.isFromCheckout = fromCheckout
            return loginFragment
        }
    }

    fun setFacebookLoggedIn(facebookLoggedIn: Boolean) {
        // Called from onFacebookProfileLoaded before registration, so loginSuccess stores the
        // Facebook marker.
        this.facebookLoggedIn = facebookLoggedIn
    }

    fun setupPhoneInputWith(
        nameCode: String?,
        dialCode: String?,
        phoneCode: String?,
        drawableId: Int
    ) {
        // The ISO code arrives as dialCode and the dial code as phoneCode. The field is reset to
        // the dial code, and the previous watcher is removed before setText, so that text change
        // triggers no watcher.
        try {
            phoneNumberWatcher?.let { edtPhoneNumber.removeTextChangedListener(it) }
            edtPhoneNumber.setText(phoneCode)
            edtPhoneNumber.setSelection(edtPhoneNumber.text!!.length)
            phoneCodePrefix = phoneCode!!
            countryIso = dialCode!!
            imgCountryFlag.setImageDrawable(resources.getDrawable(drawableId))
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Text shorter than the prefix is reset to the prefix; for example, with
                    // prefix "+49", deleting down to "+4" (2 < 3) restores "+49". Longer text goes
                    // to restrictPhoneInput only while countryDetected is true.
                    if (s!!.length < phoneCodePrefix.length) {
                        edtPhoneNumber.setText(phoneCodePrefix)
                        edtPhoneNumber.setSelection(phoneCodePrefix.length)
                    } else {
                        if (countryDetected) {
                            restrictPhoneInput()
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
            phoneNumberWatcher = watcher
            edtPhoneNumber.addTextChangedListener(watcher)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
