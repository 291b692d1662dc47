/*
 * Runs a two-step verification screen: an optional email step that asks the server to send a code
 * to an email address, then a six-digit code step that checks either a phone code or an email code
 * and logs the user in. Both action buttons share one submit lambda, which reads emailFlow and
 * otpAction at tap time to choose the request; a successful email step turns emailFlow off and
 * sets otpAction, so the next tap checks the email code. A verified code either hands an email and
 * password to the hosting login fragment or starts a multipass login, after which
 * handleLoginSuccess saves session values and picks the next screen by source. One CountDownTimer
 * keeps the resend link disabled while it counts down; each new countdown replaces the old one,
 * and onDestroy cancels it. loginFragmentKt and mainFragment are lateinit and are read only after
 * a login succeeds, so they must be assigned before then.
 */
package com.qualaro.robin.kotlin.ui.login.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.textfield.TextInputEditText
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.activity.MyAddressActivity
import com.qualaro.robin.activity.NewAddressActivity
import com.qualaro.robin.activity.OrderSummaryActivity
import com.qualaro.robin.fragment.MainFragment
import com.qualaro.robin.helper.cart.CartBadgeUpdater
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as appHelper
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.mvvm.factory.LoginViewModelFactory
import com.qualaro.robin.kotlin.mvvm.factory.LoginViewModelFactory2
import com.qualaro.robin.kotlin.core.model.api.request.ResendEmailOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.ResendPhoneOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyEmailOtpRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyEmailRequest
import com.qualaro.robin.kotlin.core.model.api.request.VerifyPhoneOtpRequest
import com.qualaro.robin.kotlin.core.viewmodel.LoginViewModel
import com.qualaro.robin.kotlin.core.viewmodel.LoginViewModel2
import com.qualaro.robin.kotlin.customWidget.CustomTextInputEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextInputLayout
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.customWidget.OtpFieldsBinder
import com.qualaro.robin.kotlin.customWidget.RobinLoadingButton
import com.qualaro.robin.kotlin.data.network.ShopifyAccountService
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity.AudienceLiveVideoActivity
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.labels.AppSettings
import com.qualaro.robin.kotlin.labels.ErrorLabels
import com.qualaro.robin.kotlin.labels.LabelProvider
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.storage.Prefs
import com.qualaro.utils.AnalyticsUtils
import com.qualaro.utils.Analytics
import com.qualaro.utils.NavigationUtils
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession

class OtpFragment : Fragment(), LifecycleObserver {
    /**
     * These live in the companion object, so every instance shares them and they outlive a single
     * fragment. submitAction writes the six joined code digits into savedEmail and, once the
     * entered email passes validation, that email into savedPhone.
     */
    companion object {
        var savedEmail = ""
        var savedPhone = ""
    }

    /**
     * Receives the email and password when a code check answers with action "home". Reading it
     * before it is assigned throws, and loginWithCredentials catches and prints that error.
     */
    lateinit var loginFragmentKt: LoginFragmentKt
    /**
     * When true, a "register" answer to the email step also resets the ok button, and
     * handleBackNavigation opens registration without finishing the activity.
     */
    var alreadyRegistered: Boolean = false
    /**
     * Read only when source matches AppConfig.BOTTOM_BAR_MY_ACCOUNT after a login. If it is
     * unassigned at that point, the throw happens inside handleLoginSuccess's try and is logged.
     */
    lateinit var mainFragment: MainFragment
    /**
     * No timer exists until startResendTimer first runs, so every cancel is guarded by
     * isInitialized.
     */
    lateinit var resendCountDownTimer: CountDownTimer

    /**
     * Sent in every verify request and in the phone resend request, and shown in contactText by
     * initViews.
     */
    var phoneNumber: String = ""
    /**
     * Measured in seconds, since startResendTimer multiplies it by 1000. initViews starts the
     * countdown only when it is above zero.
     */
    var resendTimeout: Long = 0
    /**
     * Only ever set to true, in initViews when the screen opens in email flow. From then on it
     * switches the title to the email wording after the email step and sends resend taps to the
     * email endpoint.
     */
    var emailConfirmed: Boolean = false
        private set
    var email: String = ""
    /**
     * Read by submitAction on every tap: true sends the email verification request, false checks
     * the six-digit code. A successful email step sets it to false.
     */
    var emailFlow: Boolean = false
    /**
     * Chooses the screen opened after a multipass login. It is also passed as the "source" extra
     * to the checkout and address screens and as an argument to registration.
     */
    var source: String = ""
    /**
     * Sent as the action of the code verification request. It starts as the phone action and
     * becomes "verify_email_otp" when the email step succeeds, which also moves submitAction to
     * the email-code request.
     */
    private var otpAction: String = "verify_phone_otp"
    /**
     * Null until setupClickListeners assigns it. The same lambda is then attached to both buttons.
     */
    private var submitAction: (() -> Unit)? = null

    /**
     * ViewModelProvider(this) scopes the view model to this fragment. Because it calls
     * requireContext, the first access must come after the fragment is attached.
     */
    private val loginViewModel: LoginViewModel2 by lazy {
        val context = requireContext()
        val factory = LoginViewModelFactory2(context)

        ViewModelProvider(this, factory)[LoginViewModel2::class.java]
    }

    /**
     * A second view model of a different type, used here only to report the login and to sync
     * loyalty data in handleLoginSuccess.
     */
    private val otpViewModel: LoginViewModel by lazy {
        val context = requireContext()
        val factory = LoginViewModelFactory(context)

        ViewModelProvider(this, factory)[LoginViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // 停止计时器
        try {
            // The countdown callbacks call requireView, so cancelling the timer stops them from
            // running after the fragment is destroyed. The isInitialized check covers screens
            // where no countdown ever started.
            if (::resendCountDownTimer.isInitialized) {
                resendCountDownTimer.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews needs the view returned by onCreateView, so it runs here. Any exception
        // escaping either step is reported through appHelper.logException rather than crashing the
        // screen.
        try {
            initViews()
            setupOtpInputs(view)
        } catch (e: Exception) {
            appHelper.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * init Views
     */
    fun initViews() {
        // Each helper has its own try/catch, so one failed step, such as an unparsable colour,
        // does not stop the ones after it.
        try {
            // 1) loadStoreLogo
            loadStoreLogo()

            // 2) applyAccentStyling
            applyAccentStyling()

            // 3) applyTextStyling
            applyTextStyling()

            // 4) setupClickListeners/setupButtons
            setupClickListeners()
            // Must come after setupClickListeners, because setupButtons attaches submitAction with
            // !! and would throw while it is still null.
            setupButtons()

            // contactText starts with the phone number; the email step later replaces it with the
            // email when emailConfirmed is set.
            requireView().findViewById<CustomTextView>(ViewIds.contactText).text =
                phoneNumber

            // Opening in email flow shows the email entry panel first and sets emailConfirmed,
            // which later drives the email title and the email resend.
            if (emailFlow) {
                emailConfirmed = true
                showOtpPanel()
            }

            // resend button default state
            requireView().findViewById<CustomTextView>(ViewIds.resendButton).isEnabled = false

            // A timeout of zero starts no countdown, so the resend link keeps the disabled state
            // set just above.
            if (resendTimeout > 0L) {
                startResendTimer(resendTimeout)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * load Store Logo
     */
    private fun loadStoreLogo() {
        try {
            // An empty logo URL skips loading and leaves the image view as the layout defines it.
            if (AppConfig.APP_LOGO_URL.isNotEmpty()) {
                DialogHelper.loadImage(
                    requireView().findViewById<AppCompatImageView>(
                        ViewIds.imgStoreLogo
                    ),
                    AppConfig.APP_LOGO_URL,
                    requireContext()
                )
            }
        } catch (e: Exception) {
            appHelper.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Apply accent styling to buttons
     */
    private fun applyAccentStyling() {
        // Color.parseColor throws IllegalArgumentException on an unparsable ACCENT_COLOR. The
        // catch then leaves both buttons with their layout backgrounds.
        try {
            // One GradientDrawable instance becomes the background of both buttons: accent fill,
            // 3-pixel accent stroke and 10-pixel corners. Because the instance is shared, a later
            // change to it through either button would show on both.
            val checkButtonDrawable = GradientDrawable().apply {
                setColor(Color.parseColor(AppConfig.ACCENT_COLOR))
                setStroke(
                    3,
                    Color.parseColor(
                        AppConfig.ACCENT_COLOR
                    )
                )
                cornerRadius = 10f
            }
            requireView().findViewById<RobinLoadingButton>(
                ViewIds.checkButton
            ).background = checkButtonDrawable

            val okButton: RobinLoadingButton =
                requireView().findViewById(ViewIds.okButton)
            okButton.background = checkButtonDrawable
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Apply text styling to the email field, loader and labels
     */
    private fun applyTextStyling() {
        // All styling steps share one try. If ACCENT_COLOR fails to parse in the first statement,
        // the hint text, hint colour, loader tint, title and subtitle are all skipped as well.
        try {
            requireView().findViewById<CustomTextInputLayout>(
                ViewIds.verificationEmailLayout
            ).setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))

            requireView().findViewById<CustomTextInputLayout>(ViewIds.verificationEmailLayout).hint = StringUtils.fetchTranslation(
                AlertKeys.EMAIL_HINT, resources
                    .getString(R.string.email_hint)
            )

            requireView().findViewById<CustomTextInputLayout>(ViewIds.verificationEmailLayout).setHintTextColor(
                ColorStateList.valueOf(
                    Color.parseColor(
                        AppConfig.ACCENT_COLOR
                    )
                )
            )

            // Apply primary color to progress indicator
            requireView().findViewById<ProgressBar>(ViewIds.loader)
                .indeterminateTintList = ColorStateList.valueOf(
                Color.parseColor(AppConfig.PRIMARY_COLOR)
            )

            // The title starts with the phone-number wording; submitAction switches it to the
            // email wording after the email step when emailConfirmed is set.
            requireView().findViewById<CustomTextView>(
                ViewIds.titleText
            ).text = StringUtils.fetchTranslation(
                LabelProvider.confirmYourNumber(), resources.getString(R.string.confirm_your_number)
            )

            requireView().findViewById<CustomTextView>(ViewIds.subtitleText).text =
                StringUtils.fetchTranslation(
                    LabelProvider.enterSixDigitCode(), resources
                        .getString(R.string.enter_the_6_digit_code)
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Setup OTP inputs using OtpFieldsBinder
     */
    private fun setupOtpInputs(root: View) {

        try {
            // The binder is given the root view and the fragment keeps no reference to it.
            // submitAction later reads the six digit fields directly by their ids.
            OtpFieldsBinder(root)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Set up button appearance and click listeners
     */
    private fun setupButtons() {
        try {
            val labelProvider = LabelProvider

            // fetch text
            val phoneSubmitText = StringUtils.fetchTranslation(
                labelProvider.submit(), resources.getString(R.string.str_bottomsheet_submit)
            )
            // The check button, which the code step animates, gets the submit label. The ok
            // button, which the email step animates, gets the continue label.
            val emailContinueText = StringUtils.fetchTranslation(
                LabelProvider.CONTINUE_BUTTON, resources.getString(R.string.continue_button_title)
            )

            // Set click listeners
            val checkButton: RobinLoadingButton = requireView().findViewById(ViewIds.checkButton)
            // Both buttons get the same lambda, which decides by emailFlow at tap time which
            // request to send. The label is the only difference between the two buttons.
            checkButton.setRobinLoadingButtonClick(submitAction!!)

            val okButton: RobinLoadingButton = requireView().findViewById(ViewIds.okButton)
            okButton.setRobinLoadingButtonClick(submitAction!!)

            // The two branches differ only in text colour: the PRIMARY_BUTTON_TEXT_COLOR hex
            // string when it is non-empty, otherwise the white colour resource. Icons, labels,
            // minimum width and the white finished fill are the same in both.
            if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                // Setup check button
                checkButton.apply {
                    setMinWidth(800)

                    // Set custom drawables
                    setSuccessIcon(
                        AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_done
                        )
                    )
                    setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_close
                        )
                    )
                    setButtonText(phoneSubmitText)
                    setFinishedFillColor(Color.WHITE)

                    setTextColorHex(
                        AppConfig.PRIMARY_BUTTON_TEXT_COLOR
                    )
                }

                // Setup ok button
                okButton.apply {
                    setMinWidth(800)

                    // Set custom drawables
                    setSuccessIcon(
                        AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_done
                        )
                    )
                    setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_close
                        )
                    )
                    setButtonText(emailContinueText)
                    setFinishedFillColor(Color.WHITE)

                    setTextColorHex(
                        AppConfig.PRIMARY_BUTTON_TEXT_COLOR
                    )
                }
            } else {
                // Setup check button
                checkButton.apply {
                    setMinWidth(800)

                    // Set custom drawables
                    setSuccessIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done))
                    setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_close
                        )
                    )
                    setButtonText(phoneSubmitText)
                    setFinishedFillColor(Color.WHITE)

                    setButtonTextColorRes(
                        R.color.white
                    )
                }

                // Setup ok button
                okButton.apply {
                    setMinWidth(800)

                    // Set custom drawables
                    setSuccessIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done))
                    setFailureIcon(
                        AppCompatResources.getDrawable(
                            requireContext(), R.drawable.ic_close
                        )
                    )
                    setButtonText(emailContinueText)
                    setFinishedFillColor(Color.WHITE)

                    setButtonTextColorRes(
                        R.color.white
                    )
                }
            }

        } catch (e: Exception) {
            appHelper.logException(e, true)
            e.printStackTrace()
        }
    }


    /**
     * Set up click listeners for all UI elements
     */
    private fun setupClickListeners() {

        try {
            // Runs on every tap of either button and reads emailFlow, otpAction and the fields at
            // that moment. The six digit fields are joined in order, and an empty field adds
            // nothing. For example, 1, 2 and 3 typed into the first three boxes give "123", whose
            // length of 3 fails the six-character check in the code branch. The joined text is
            // stored in savedEmail even when emailFlow is true.
            submitAction = {
                val enteredOtp =
                    "${requireView().findViewById<TextInputEditText>(ViewIds.otpDigit1).text}${
                        requireView().findViewById<TextInputEditText>(
                            ViewIds.otpDigit2
                        ).text
                    }${
                        requireView().findViewById<TextInputEditText>(
                            ViewIds.otpDigit3
                        ).text
                    }${requireView().findViewById<TextInputEditText>(ViewIds.otpDigit4).text}${
                        requireView().findViewById<TextInputEditText>(
                            ViewIds.otpDigit5
                        ).text
                    }${requireView().findViewById<TextInputEditText>(ViewIds.otpDigit6).text}"
                savedEmail = enteredOtp

                if (emailFlow) {
                    // VERIFY EMAIL URL
                    requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).startLoading()

                    // The email is read again from the input on each tap and kept in the email
                    // field, which resendEmailOtp and the later email-code request both send.
                    email = requireView().findViewById<CustomTextInputEditText>(ViewIds.verificationEmailInput).text.toString()

                    // On failure, validateEmailInput resets the ok button and shows its own toast,
                    // so this branch only has to skip the request.
                    if (validateEmailInput()) {
                        savedPhone = email
                        // The email step sends the phone number together with the email, under the
                        // action "verify_email".
                        val verifyEmailRequest = VerifyEmailRequest(
                            AppConfig.APP_ID,
                            "verify_email",
                            phoneNumber,
                            email
                        )

                        loginViewModel.verifyEmail(
                            verifyEmailRequest,
                            { buildResponse ->
                                if (buildResponse.status.equals("success")) {
                                    // Action "verify_email_otp" means a code was sent. The form
                                    // switches to the digit panel, and the new otpAction plus
                                    // emailFlow set to false make the next tap send the email-code
                                    // request.
                                    if (buildResponse.action.equals("verify_email_otp")) {
                                        requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).showSuccess()

                                        otpAction = buildResponse.action!!
                                        showFormPanel()
                                        emailFlow = false
                                        // The title and contact line switch to the email only when
                                        // emailConfirmed was set in initViews.
                                        if (emailConfirmed) {
                                            requireView().findViewById<CustomTextView>(
                                                ViewIds.titleText
                                            ).text =
                                                StringUtils.fetchTranslation(
                                                    LabelProvider.confirmYourEmail(), resources
                                                        .getString(R.string.confirm_your_email)
                                                )
                                            requireView().findViewById<CustomTextView>(
                                                ViewIds.contactText
                                            ).text =
                                                email
                                        }

                                        // A resendTime of "0" starts no countdown. Any other value
                                        // is parsed as seconds, so "30" gives a 30-second
                                        // countdown with the link disabled.
                                        if (!buildResponse.resendTime.equals("0")) {
                                            startResendTimer(buildResponse.resendTime!!.toLong())
                                            requireView().findViewById<CustomTextView>(
                                                ViewIds.resendButton
                                            ).isEnabled = false
                                        }
                                    } else {
                                        // Action "register" shows the server message and leaves
                                        // through handleBackNavigation. When alreadyRegistered is
                                        // true, the ok button is also reset from its success state
                                        // first.
                                        if (buildResponse.action.equals(
                                                "register"
                                            )
                                        ) {
                                            requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).showSuccess()

                                            if (alreadyRegistered) {
                                                requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).resetState()
                                            }

                                            StoreUiHelper.showMessageFromResponse(
                                                requireActivity(), buildResponse,
                                            )
                                            handleBackNavigation()
                                        }
                                    }
                                } else {
                                    // A non-success status restores the ok button, so the email
                                    // can be edited and sent again, and shows the server message.
                                    requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).resetState()

                                    StoreUiHelper.showMessageFromResponse(
                                        requireActivity(), buildResponse,
                                    )
                                }
                            },
                            {
                                // The error callback only restores the button and shows no
                                // message.
                                requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).resetState()
                            }
                        )
                    }
                } else {
                    requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).startLoading()
                    // Only the joined length is checked. Exactly six characters sends a request;
                    // anything shorter resets the button and shows the enter-code toast.
                    if (savedEmail.length == 6) {
                        // otpAction chooses the endpoint. After a successful email step it is
                        // "verify_email_otp" and the email is sent too; otherwise the phone
                        // request carries whatever otpAction holds, "verify_phone_otp" by default.
                        if (otpAction == "verify_email_otp") {
                            // VERIFY EMAIL OTP URL
                            val verifyEmailOtpRequest = VerifyEmailOtpRequest(
                                AppConfig.APP_ID,
                                otpAction,
                                phoneNumber,
                                savedEmail,
                                email
                            )
                            loginViewModel.verifyEmailOtp(verifyEmailOtpRequest,
                                { buildResponse ->
                                    if (buildResponse.status.equals("success")) {
                                        // On success, action "home" logs in through the login
                                        // fragment with the returned email and password, and
                                        // "multipass" logs in with the returned token. Empty
                                        // values, or any other action, start no login.
                                        if (buildResponse.action.equals("home")) {
                                            if (buildResponse.email!!
                                                    .isNotEmpty() && buildResponse.password!!
                                                    .isNotEmpty()
                                            ) {
                                                loginWithCredentials(
                                                    buildResponse.email, buildResponse.password
                                                )
                                            }
                                        } else if (buildResponse.action.equals("multipass")) {
                                            if (buildResponse.multiPassToken!!.isNotEmpty()) {
                                                loginWithMultiPassToken(buildResponse.multiPassToken)
                                            }
                                        }
                                    } else {
                                        // The button is reset only on failure. On success it keeps
                                        // its loading state until the login path shows success or
                                        // failure.
                                        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

                                        StoreUiHelper.showMessageFromResponse(
                                            requireActivity(), buildResponse,
                                        )
                                    }
                                }, {
                                    requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()
                                })

                        } else {
                            // VERIFY PHONE OTP URL
                            val verifyOtpRequest = VerifyPhoneOtpRequest(
                                AppConfig.APP_ID,
                                otpAction,
                                phoneNumber,
                                savedEmail
                            )

                            // Handles the answer exactly as the email-code branch above does, only
                            // for the phone request.
                            loginViewModel.verifyPhoneOtp(verifyOtpRequest,
                                { buildResponse ->
                                    if (buildResponse.status.equals("success")) {
                                        if (buildResponse.action.equals("home")) {
                                            if (buildResponse.email!!
                                                    .isNotEmpty() && buildResponse.password!!
                                                    .isNotEmpty()
                                            ) {
                                                loginWithCredentials(
                                                    buildResponse.email, buildResponse.password
                                                )
                                            }
                                        } else if (buildResponse.action.equals("multipass")) {
                                            if (buildResponse.multiPassToken!!.isNotEmpty()) {
                                                loginWithMultiPassToken(buildResponse.multiPassToken)
                                            }
                                        }
                                    } else {
                                        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

                                        StoreUiHelper.showMessageFromResponse(
                                            requireActivity(), buildResponse,
                                        )
                                    }
                                }, {
                                    requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()
                                })

                        }
                    } else {
                        // Codes shorter than six characters never reach the server: the check
                        // button returns to its normal state and a toast asks for the code.
                        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

                        StoreUiHelper.showToast(
                            requireActivity(), resources
                                .getString(R.string.enter_otp_error_msg)
                        )
                    }
                }
            }

            // resend button
            requireView().findViewById<CustomTextView>(ViewIds.resendButton).setOnClickListener {
                onResendClick()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 启动重发倒计时
     */
    private fun startResendTimer(resendTime: Long) {
        try {
            // The template is translated once per countdown and then edited on each tick. It must
            // contain "{{timer}}" for the first tick to find something to replace; without it, the
            // text never shows a time.
            var resentTimerText = StringUtils.fetchTranslation(
                LabelProvider.resendCodeTimer(),
                resources.getString(R.string.resend_code_timer)
            )
            val resendTimerString = StringUtils.fetchTranslation(
                LabelProvider.resendCode(),
                resources.getString(R.string.resend_code)
            )

            // 设置禁用状态颜色
            requireView().findViewById<CustomTextView>(ViewIds.resendButton).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.gray)
            )

            // Cancelling the earlier countdown first keeps two timers from writing to the same
            // link after a resend.
            if (::resendCountDownTimer.isInitialized) {
                resendCountDownTimer.cancel()
            }

            // Holds the text inserted by the previous tick, so the next tick can find it and
            // replace it.
            var lastPlaceholderString = "{{timer}}"
            resendCountDownTimer =
                object : CountDownTimer(1000 * resendTime, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Example: 95000 ms left gives 95 seconds, 1 minute 35 seconds, shown as
                        // "(1:35)". 65000 ms goes through the zero-padding branch and shows
                        // "(1:05)". Minutes are not padded, so 9000 ms shows "(0:09)".
                        val totalSeconds = millisUntilFinished / 1000
                        val minutes = totalSeconds / 60
                        val seconds = totalSeconds % 60
                        if (seconds < 10) {
                            // Replaces the previous tick's text, for instance "(1:10)", with
                            // "(1:09)" and stores the new text for the next tick.
                            resentTimerText = resentTimerText.replace(
                                lastPlaceholderString,
                                "($minutes:0$seconds)"
                            )
                            lastPlaceholderString = "($minutes:0$seconds)"
                            requireView().findViewById<CustomTextView>(ViewIds.resendButton).text =
                                resentTimerText
                        } else {
                            resentTimerText = resentTimerText.replace(
                                lastPlaceholderString,
                                "($minutes:$seconds)"
                            )
                            lastPlaceholderString = "($minutes:$seconds)"
                            requireView().findViewById<CustomTextView>(ViewIds.resendButton).text =
                                resentTimerText
                        }
                    }

                    // This re-enables the resend button and restores its black text.
                    override fun onFinish() {
                        requireView().findViewById<CustomTextView>(ViewIds.resendButton).text =
                            resendTimerString
                        requireView().findViewById<CustomTextView>(ViewIds.resendButton).isEnabled = true
                        requireView().findViewById<CustomTextView>(ViewIds.resendButton).setTextColor(
                            ContextCompat.getColor(
                                requireContext(), R.color.black
                            )
                        )
                    }
                }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 重发按钮逻辑
     */
    private fun onResendClick() {
        // The resend button is disabled at once, so repeated taps cannot fire several requests.
        // It is re-enabled by the timer's onFinish, or when the resend does not restart the timer.
        requireView().findViewById<CustomTextView>(ViewIds.resendButton).isEnabled = false
        // Grey marks the disabled state; enableResendButton and the timer's onFinish set the text
        // back to black.
        requireView().findViewById<CustomTextView>(ViewIds.resendButton).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.gray)
        )

        // emailConfirmed, set only in initViews for the email flow, chooses the email endpoint;
        // otherwise the phone number is used.
        if (emailConfirmed) {
            // RESEND EMAIL OTP URL
            resendEmailOtp()
        } else {
            // RESEND PHONE OTP URL
            resendPhoneOtp()
        }
    }

    /**
     * Undoes the disabled look that onResendClick sets. Called when a resend fails, errors, or
     * returns a resendTime of "0".
     */
    private fun enableResendButton() {
        requireView().findViewById<CustomTextView>(ViewIds.resendButton).isEnabled = true
        requireView().findViewById<CustomTextView>(ViewIds.resendButton).setTextColor(
            ContextCompat.getColor(requireContext(), R.color.black)
        )
    }

    /**
     * 重新发送手机OTP
     */
    private fun resendPhoneOtp() {
        try {
            // The loader stays visible until one of the two callbacks hides it.
            requireView().findViewById<ProgressBar>(ViewIds.loader).visibility = View.VISIBLE

            val resendPhoneOtpRequest = ResendPhoneOtpRequest(
                AppConfig.APP_ID,
                "resend_otp",
                phoneNumber
            )
            loginViewModel.resendPhoneOtp(resendPhoneOtpRequest,
                { buildResponse ->
                    requireView().findViewById<ProgressBar>(ViewIds.loader).visibility = View.GONE

                    if (buildResponse.status.equals("success")) {
                        // Only a success with action "verify_phone_otp" starts a new countdown or
                        // enables the link again. startResendTimer already greys the text, and the
                        // link stays disabled until onFinish.
                        if (buildResponse.action!!.isNotEmpty() && buildResponse.action == "verify_phone_otp") {
                            if (!buildResponse.resendTime.equals("0")) {
                                startResendTimer(buildResponse.resendTime!!.toLong())
                                requireView().findViewById<CustomTextView>(ViewIds.resendButton).isEnabled =
                                    false
                            } else {
                                enableResendButton()
                            }
                        }

                    } else {
                        // A failed status enables the link at once so another resend can be tried,
                        // and shows the server message.
                        enableResendButton()
                        StoreUiHelper.showMessageFromResponse(
                            requireActivity(), buildResponse,
                        )
                    }
                }, {

                    // A request error only hides the loader and enables the link, without any
                    // message.
                    requireView().findViewById<ProgressBar>(ViewIds.loader).visibility = View.GONE
                    enableResendButton()
                })

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 重新发送邮箱OTP
     */
    private fun resendEmailOtp() {
        // Works like resendPhoneOtp, but sends the stored email and expects action
        // "verify_email_otp".
        try {
            requireView().findViewById<ProgressBar>(ViewIds.loader).visibility = View.VISIBLE
            val resendEmailOtpRequest = ResendEmailOtpRequest(
                AppConfig.APP_ID,
                "resend_otp",
                email
            )
            loginViewModel.resendEmailOtp(resendEmailOtpRequest,
                { buildResponse ->
                    requireView().findViewById<ProgressBar>(ViewIds.loader).visibility = View.GONE

                    if (buildResponse.status.equals("success")) {
                        if (buildResponse.action!!.isNotEmpty() && buildResponse.action == "verify_email_otp") {
                            if (!buildResponse.resendTime.equals("0")) {
                                startResendTimer(buildResponse.resendTime!!.toLong())
                                requireView().findViewById<CustomTextView>(ViewIds.resendButton).isEnabled =
                                    false
                            } else {
                                enableResendButton()
                            }
                        }
                    } else {
                        enableResendButton()
                        StoreUiHelper.showMessageFromResponse(
                            requireActivity(), buildResponse,
                        )
                    }
                }, {

                    requireView().findViewById<ProgressBar>(ViewIds.loader).visibility = View.GONE
                    enableResendButton()
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 邮箱输入验证
     */
    private fun validateEmailInput(): Boolean {
        // Checks for an empty string first, then the format through StoreUiHelper.isValidEmail.
        // Each failure resets the ok button that submitAction set to loading and shows a toast, so
        // callers only need the Boolean.
        try {
            if (email.isEmpty()) {
                requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).resetState()

                StoreUiHelper.showToast(
                    context, StringUtils.fetchTranslation(
                        AlertKeys.ENTER_EMAIL, resources
                            .getString(R.string.enter_your_email_message)
                    )
                )
                return false
            }

            if (!StoreUiHelper.isValidEmail(email)) {
                requireView().findViewById<RobinLoadingButton>(ViewIds.okButton).resetState()

                StoreUiHelper.showToast(
                    context, StringUtils.fetchTranslation(
                        AppSettings.invalidEmail(), resources
                            .getString(R.string.invalid_email_message)
                    )
                )
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Hides otpPanel and shows emailPanel; initViews calls it when the screen opens in email flow.
     */
    private fun showOtpPanel() {
        try {
            requireView().findViewById<LinearLayoutCompat>(ViewIds.otpPanel).visibility = View.GONE
            requireView().findViewById<LinearLayoutCompat>(ViewIds.emailPanel).visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows otpPanel and hides emailPanel. Called once the email step reports that a code was
     * sent.
     */
    private fun showFormPanel() {
        try {
            requireView().findViewById<LinearLayoutCompat>(ViewIds.otpPanel).visibility = View.VISIBLE
            requireView().findViewById<LinearLayoutCompat>(ViewIds.emailPanel).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 通过回调使用用户名与密码登录
     */
    private fun loginWithCredentials(userName: String, password: String) {
        try {
            // The third argument is passed as false. Any failure here, including an unassigned
            // loginFragmentKt, is caught and printed.
            loginFragmentKt.loginWithCredentials(userName, password, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loginWithMultiPassToken(multiPassToken: String) {
        try {
            // Without a network no request is made. The error posted instead has a message without
            // the login-limit words, so the user sees the invalid-credentials toast.
            if (appHelper.isNetworkAvailable()) {
                // The error callback goes through postLoginError, which posts to the main looper,
                // and handleLoginSuccess moves its button work onto the UI thread. Neither path
                // depends on the thread the callbacks arrive on.
                ShopifyAccountService.loginWithMultipass(
                    multiPassToken,
                    { userSession ->
                        handleLoginSuccess(userSession, multiPassToken)
                    },
                    { error ->
                        postLoginError(error)
                    }
                )

            } else {
                postLoginError(Throwable("NO INTERNET CONNECTION"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handle login success
     */
    private fun handleLoginSuccess(
        userSession: UserSession,
        multiPassToken: String?,
    ) {
        try {
            // Store user email in preferences
            Prefs.putString("CustomerEmailPrefs", userSession.email)

            PrefsStore.instance.putValue("USER EMAIL", userSession.email)
            PrefsStore.instance.putValue("USER ID", userSession.id)
            PrefsStore.instance.putValue("CHECKOUT_ID", "")
            PrefsStore.instance.putValue("CHECKOUT_URL", "")
            PrefsStore.instance.putValue("MULTI PASS ENABLE", true)
            PrefsStore.instance.putValue("MULTI_PASS_ACCESS_TOKEN", multiPassToken)

            // Reports the login to the second view model before any screen change starts.
            otpViewModel.onUserLoggedIn()

            // UI updates on main thread
            requireActivity().runOnUiThread {
                refreshAppState()
            }

            // Loyalty data is synced only when a current user exists and at least one of the two
            // loyalty flags is on.
            if (UserSession.getCurrentUser() != null && (FeatureFlags.rewardifyFlagEnabled || FeatureFlags.flitsEnabled)) otpViewModel.syncLoyaltyData()

            Analytics.logLogin(requireActivity())
            AnalyticsUtils.setUserId(userSession.id)

            // The next screen is chosen by source. The "cart" and "live_video" checks need an
            // exact match, while the account check ignores case.
            val source = source
            if (source == "cart") {
                // For "cart", skipping shipping goes straight to the order summary. Otherwise, a
                // default address on the current user opens the summary with that address, any
                // address in the new session's list opens address selection, and none opens the
                // new-address form.
                val skipShippingAddress: Boolean = FeatureFlags.getCurrentOrder().skipShippingAddress
                if (skipShippingAddress) {
                    requireActivity().runOnUiThread { showSuccessThenOrderSummary() }
                } else {
                    if (UserSession.getCurrentUser().defaultAddress != null) {
                        // User has default address - prefill and start checkout
                        requireActivity().runOnUiThread { showSuccessThenOrderSummaryWithAddress() }
                    } else if (userSession.addressList.size > 0) {
                        // User has other addresses - show address selection
                        requireActivity().runOnUiThread { showSuccessThenMyAddress() }
                    } else {
                        // User has no addresses - show new address form
                        requireActivity().runOnUiThread { showSuccessThenNewAddress() }
                    }
                }
            } else if (source == "live_video") {
                // The live-video path starts the audience screen, finishes this activity and
                // dismisses the dialog, without a success animation on the button.
                val intent = Intent(
                    requireActivity(),
                    AudienceLiveVideoActivity::class.java
                )
                startActivity(intent)
                requireActivity().finish()
                DialogHelper.dismiss(requireActivity())
            } else if (this.source.equals(AppConfig.BOTTOM_BAR_MY_ACCOUNT, ignoreCase = true)) {
                // The account path hands control back to mainFragment and does not finish this
                // activity.
                mainFragment.reopenMyAccount()
            } else {
                // Success - navigate to home
                requireActivity().runOnUiThread { showSuccessThenHome() }
            }

        } catch (e: Exception) {
            appHelper.logException(e, true)
            e.printStackTrace()
        }
    }


    /**
     * Refresh application state after login
     */
    private fun refreshAppState() {
        // Update cart badge
        CartBadgeUpdater.updateBadge(requireActivity())
    }

    //--------------------------------------------------------------------------------------------
    //                                  LOGIN EXCEPTION HANDLING
    //--------------------------------------------------------------------------------------------

    private fun postLoginError(error: Throwable) {
        // showLoginErrorMessage changes views and shows toasts, so the error is posted to the main
        // looper whichever thread called this.
        try {
            Handler(Looper.getMainLooper()).post {
                showLoginErrorMessage(error)
            }
        } catch (e: Exception) {
            appHelper.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun showLoginErrorMessage(t: Throwable) {
        try {
            restoreSubmitButton()

            // All three lowercase words must appear, and contains is case-sensitive. A message
            // such as "login attempt limit reached" gets the limit toast, while "NO INTERNET
            // CONNECTION" gets the invalid-credentials toast. A null message throws on !! and
            // lands in the catch, which shows the invalid-credentials toast as well.
            if (t.message!!.contains("login") && t.message!!.contains("attempt") && t.message!!.contains(
                    "limit"
                )
            ) {
                StoreUiHelper.showToast(
                    requireActivity(),
                    StringUtils.fetchTranslation(
                        ErrorLabels.loginLimitExceeded(), resources.getString(R.string.login_limit_exceeded_msg)
                    )
                )
            } else {
                StoreUiHelper.showToast(
                    requireActivity(),
                    StringUtils.fetchTranslation(
                        ErrorLabels.invalidCredentials(), resources.getString(R.string.invalid_credentials_message)
                    )
                )
            }
        } catch (e: Exception) {
            appHelper.logException(e, true)
            e.printStackTrace()

            StoreUiHelper.showToast(
                requireActivity(),
                StringUtils.fetchTranslation(
                    ErrorLabels.invalidCredentials(), resources.getString(R.string.invalid_credentials_message)
                )
            )
        }
    }


    /**
     * Restore submit button state
     */
    private fun restoreSubmitButton() {
        // The button shows its failure state at once. A second later the failure icon is replaced
        // with a transparent colour drawable and interaction is restored, so later failures on
        // this view show no icon unless setupButtons runs again.
        try {
            // Set button to finished state (failure)
            requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).showFailure()

            Handler(Looper.getMainLooper()).postDelayed({
                // The view may be gone after the one-second delay, and requireView would then
                // throw, so the callback returns early.
                if (view == null) return@postDelayed
                requireView().findViewById<RobinLoadingButton>(
                    ViewIds.checkButton
                ).setFailureIcon(
                    ContextCompat.getDrawable(
                        requireContext(), R.color.transparent
                    )
                )
                requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton)
                    .restoreInteraction()
            }, 1000)
        } catch (e: Exception) {
            appHelper.logException(e, true)
            e.printStackTrace()
        }
    }


    /**
     * Show success state and navigate to home
     */
    private fun showSuccessThenHome() {

        // showSuccess is followed at once by resetState, and the screen change comes one second
        // later on the main looper. Each post-login destination below uses the same pattern.
        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).showSuccess()

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

        // Wait 1 second with delay
        Handler(Looper.getMainLooper()).postDelayed({
            openHomeActivity()
        }, 1000)
    }

    /**
     * Open home activity
     */
    private fun openHomeActivity() {
        // The dialog is dismissed before the home screen starts, and this activity is finished, so
        // Back does not return to it.
        val intent = Intent(requireActivity(), HomeActivity::class.java)
        DialogHelper.dismiss(requireActivity())
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Show success state then open order summary
     */
    private fun showSuccessThenOrderSummary() {

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).showSuccess()

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

        // Waits one second after the success state before opening the order summary without
        // setting an address.
        Handler(Looper.getMainLooper()).postDelayed({
            openOrderSummary()
        }, 1000)
    }

    /**
     * Open order summary activity
     */
    private fun openOrderSummary() {
        val intent = Intent(requireActivity(), OrderSummaryActivity::class.java)
        // source is passed on as the "source" extra of the order summary.
        intent.putExtra("source", source)
        startActivity(intent)
        DialogHelper.dismiss(requireActivity())
        requireActivity().finish()

    }

    /**
     * Show success state then open order summary with address
     */
    private fun showSuccessThenOrderSummaryWithAddress() {

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).showSuccess()

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

        Handler(Looper.getMainLooper()).postDelayed({
            openOrderSummaryWithAddress()
        }, 1000)
    }

    /**
     * Open order summary activity with address
     */
    private fun openOrderSummaryWithAddress() {
        // Set shipping address for checkout
        FeatureFlags.getCurrentOrder().setShippingAddress(UserSession.getCurrentUser().defaultAddress)

        // The current order now carries the default address that handleLoginSuccess found to be
        // non-null before choosing this route.
        val intent = Intent(requireActivity(), OrderSummaryActivity::class.java)
        intent.putExtra("source", source)
        startActivity(intent)
        DialogHelper.dismiss(requireActivity())
        requireActivity().finish()
    }

    /**
     * Show success state then open my address
     */
    private fun showSuccessThenMyAddress() {


        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).showSuccess()

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

        Handler(Looper.getMainLooper()).postDelayed({
            openMyAddress()
        }, 1000)
    }

    /**
     * Open my address activity
     */
    private fun openMyAddress() {
        // Reached when the user has saved addresses but no default address.
        val intent = Intent(requireActivity(), MyAddressActivity::class.java)
        intent.putExtra("source", source)
        startActivity(intent)
        DialogHelper.dismiss(requireActivity())
        requireActivity().finish()
    }


    /**
     * Show success state then open new address
     */
    private fun showSuccessThenNewAddress() {

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).showSuccess()

        requireView().findViewById<RobinLoadingButton>(ViewIds.checkButton).resetState()

        Handler(Looper.getMainLooper()).postDelayed({
            openNewAddress()
        }, 1000)
    }

    /**
     * Open new address activity
     */
    private fun openNewAddress() {
        val intent = Intent(requireActivity(), NewAddressActivity::class.java)
        // Besides source, the form receives a fixed "userDetail" extra of "New User".
        intent.putExtra("userDetail", "New User")
        intent.putExtra("source", source)
        startActivity(intent)
        DialogHelper.dismiss(requireActivity())
        requireActivity().finish()
    }

    /**
     * 处理返回导航
     */
    private fun handleBackNavigation() {
        try {
            // With alreadyRegistered, false is passed as the second argument and this activity
            // stays open. Otherwise true is passed, and this activity is finished after
            // registration opens.
            if (this.alreadyRegistered) {
                NavigationUtils.openRegistration(
                    context,
                    false,
                    false,
                    source
                )
            } else {
                NavigationUtils.openRegistration(
                    context,
                    true,
                    false,
                    source
                )
                requireActivity().finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
