/*
 * Drives a reset-password form. Once the view exists, it loads an optional logo, styles the email
 * field from AppConfig colours, reads the launching activity's "source" extra, builds the click
 * action and attaches it to the loading button. A click checks the typed email locally and, when
 * online, hands it to PasswordResetRepository with success and failure callbacks. Both callbacks
 * post back to the main looper, where the button plays a success or error animation and a dialog
 * or toast follows. The stored source decides whether closing the success dialog only finishes the
 * activity or also opens the login activity.
 */
package com.qualaro.robin.kotlin.ui.resetpassword.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver

import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.CustomTextInputEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextInputLayout
import com.qualaro.robin.kotlin.customWidget.RobinLoadingButton
import com.qualaro.robin.kotlin.data.viewmodel.PasswordResetRepository
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.labels.AppSettings
import com.qualaro.robin.kotlin.labels.ResetPasswordTranslations
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt
import com.qualaro.utils.Analytics
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import app.core.model.AppConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResetPasswordFragmentKt : Fragment(),  LifecycleObserver {
    /**
     * Built by setupClickAction and handed to the button by setupButton; it stays null if
     * setupClickAction fails, which makes the !! in setupButton throw into its catch.
     */
    private var buttonClickAction: (() -> Unit)? = null
    /**
     * Empty unless the host activity's intent carries a "source" extra; it is compared with
     * "LoginFragment" after a successful reset.
     */
    var source: String = ""
        private set
    private var passwordRepository = PasswordResetRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password_kt, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back to this screen is tracked again.
        Analytics.trackScreen("Reset Password  Page",activity)
    }

    override fun onViewCreated(view: View,savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {

            setupViews()

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private  fun setupViews() {
        try {

            // Order matters: setupClickAction must run before setupButton, which reads
            // buttonClickAction with !!. Each step catches its own failure, so the later steps
            // still run.
            loadLogo()
            setupEmailField()
            readSourceExtra()
            setupClickAction()
            setupButton()

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun setupButton() {
        try {

            // The click handler is attached on every API level; the styling below runs only on
            // Lollipop and newer.
            requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).setRobinLoadingButtonClick(buttonClickAction!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With a configured PRIMARY_BUTTON_TEXT_COLOR, that hex value overrides the white
                // set just before it; otherwise the white colour resource is applied.
                if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                    requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).apply {
                        animationDuration = 800
                        setStartIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done))
                        setEndIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close))
                        text = StringUtils.fetchTranslation(ResetPasswordTranslations.resetPasswordButtonTitle, resources.getString(R.string.title_reset_password))






                        setTextColor(Color.WHITE)
                        setTextColorHex(AppConfig.PRIMARY_BUTTON_TEXT_COLOR)

                    }


                }else{

                    requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).apply {
                        animationDuration = 800
                        setStartIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done))
                        setEndIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close))
                        text = StringUtils.fetchTranslation(ResetPasswordTranslations.resetPasswordButtonTitle, resources.getString(R.string.title_reset_password))






                        setTextColor(Color.WHITE)
                        setButtonTextColorRes(R.color.white)

                    }

                }
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }


    private fun setupEmailField() {
        try {

            // Default
            requireView().findViewById<CustomTextInputLayout>(ViewIds.resetPasswordEmailIP).setBoxStrokeColor(Color.parseColor(AppConfig.ACCENT_COLOR))
            requireView().findViewById<CustomTextInputLayout>(ViewIds.resetPasswordEmailIP).hint = StringUtils.fetchTranslation(AlertKeys.EMAIL_HINT, resources.getString(R.string.email_hint))
            // The hint colour starts as ACCENT_COLOR and is replaced by PRIMARY_BUTTON_TEXT_COLOR
            // when that is set. Color.parseColor throws on a malformed value, which jumps to the
            // catch and skips the rest of the styling.
            requireView().findViewById<CustomTextInputLayout>(ViewIds.resetPasswordEmailIP).setHintTextColor(ColorStateList.valueOf(Color.parseColor(AppConfig.ACCENT_COLOR)))
            if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {
                requireView().findViewById<CustomTextInputLayout>(ViewIds.resetPasswordEmailIP).setHintTextColor(ColorStateList.valueOf(Color.parseColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR)))
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun loadLogo() {
        try {

            // With no logo URL configured, no image request is made and the image view is left as
            // inflated.
            if (AppConfig.APP_LOGO_URL.isNotEmpty() ) {
                DialogHelper.loadImage(requireView().findViewById<AppCompatImageView>(ViewIds.imgStoreLogo), AppConfig.APP_LOGO_URL,requireContext())
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun setupClickAction() {
        try {

            // Runs on each button press. An empty or invalid email shows a toast and returns the
            // button to idle; any other email goes to forwardReset.
            buttonClickAction  = {

                val emailText = requireView().findViewById<CustomTextInputEditText>(ViewIds.resetPasswordEmailET).text.toString()
                if (emailText.isEmpty()) {
                    StoreUiHelper.showToast(context, StringUtils.fetchTranslation(AlertKeys.ENTER_EMAIL, resources.getString(R.string.enter_your_email_message)))
                    requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).resetToIdle()
                }
                else if (!StoreUiHelper.isValidEmail(emailText)) {

                    StoreUiHelper.showToast(context, StringUtils.fetchTranslation(AppSettings.invalidEmail(), resources.getString(R.string.invalid_email_message)))
                    requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).resetToIdle()
                }
                else {
                    // The text is read again here; it is the same value checked above, since
                    // nothing runs in between.
                    forwardReset(requireView().findViewById<CustomTextInputEditText>(ViewIds.resetPasswordEmailET).text.toString())
                }
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun readSourceExtra() {
        try {

            // Without the extra, source keeps its empty default, which later sends the user on to
            // the login activity.
            if (requireActivity().intent!!.hasExtra("source")) {
                source = requireActivity().intent.getStringExtra("source")!!
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun forwardReset(email: String) {
        try {

            // When offline, nothing is sent and the button is not put into loading. The dialog's
            // retry callback calls this method again with the same email, so each retry checks the
            // network afresh.
            if (MyApplicationKt.isNetworkAvailable()) {
                requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).startLoading()
                passwordRepository.requestReset(
                    email,
                     { postResetSuccess() },
                     { message ->
                        if (message.contains("Resetting password limit exceeded. Please try again later", ignoreCase = true)) {
                            postError("Resetting password limit exceeded. Please try again later")
                        } else {
                            postError("")
                        }
                    }
                )
            } else {
                DialogHelper.showNoInternetDialog(requireActivity()) { forwardReset(email) }
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun postError(errorMessage:String) {
        try {

            // Posting to the main looper lets the repository call back on any thread before the
            // view is touched.
            Handler(Looper.getMainLooper()).post { showErrorMessage(errorMessage) }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun beginErrorAnimation(){
        try {

            requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).showErrorAnimation()

            // This scope is not tied to the fragment's lifecycle. So after the 1000 ms delay, the
            // coroutine checks that the fragment still has a view and is added before touching the
            // button.
            CoroutineScope(Dispatchers.Main).launch{
                delay(1000)
                if (view == null || !isAdded) return@launch
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Swaps the end icon for a transparent colour drawable, so the close icon set
                    // in setupButton is gone once the error state ends.
                    requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).setEndIcon(ContextCompat.getDrawable(requireContext(),R.color.transparent))
                }
                requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).hideErrorAnimation()
            }

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun showErrorMessage(errorMessage: String) {

        // Posted runnables can run after the fragment is detached; returning here keeps the
        // resources and requireView calls below from running then.
        if (!isAdded) return
        beginErrorAnimation()
        if (errorMessage.isNotEmpty()) {
            StoreUiHelper.showToast(activity, errorMessage)
        } else {
            StoreUiHelper.showToast(activity, StringUtils.fetchTranslation(ResetPasswordTranslations.resetPasswordMessage, resources.getString(R.string.reset_password_message)))
        }
    }


    private fun postResetSuccess() {
        Handler(Looper.getMainLooper()).post { showResetSuccessDialog() }
    }

    private fun showResetSuccessDialog() {
        try {

            // Ends the loading state started in forwardReset before the success animation plays.
            requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).stopLoading()
            requireView().findViewById<RobinLoadingButton>(ViewIds.resetPasswordProceedButton).showSuccessAnimation()
            // The dialog's OK callback finishes this activity in both branches. Only when the
            // screen was not opened with source "LoginFragment" (in any case) is the login
            // activity started, with an empty source extra.
            DialogHelper.showMessage(requireActivity(), StringUtils.fetchTranslation(ResetPasswordTranslations.resetPasswordLinkText, resources.getString(R.string.reset_psswd_link_text)),
                StringUtils.fetchTranslation(AlertKeys.okButtonKey(), resources.getString(R.string.ok_button_title)),
                 {
                    if (source.equals("LoginFragment", ignoreCase = true)) {
                        requireActivity().finish()
                    } else {

                        requireActivity().finish()
                        val intent = Intent(activity, LoginActivityKt::class.java)
                        intent.putExtra("source", "")
                        startActivity(intent)
                    }
                }
            )

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

}
