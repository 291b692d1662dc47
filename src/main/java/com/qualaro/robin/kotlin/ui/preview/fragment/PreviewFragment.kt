/*
 * Lets the user choose an app either by scanning a QR code or by typing a passcode, checks the app
 * id and code against the view model's lookup, and on a match records the app as current and opens
 * the client profile screen. After the view is created, bindViews reads the stored developer flag
 * to choose which controls show and wires the clicks. A scan returns through onActivityResult to
 * verifyScannedCode, and the help link leads through showPasscodeSheet and submitPasscode to
 * verifyCredentials. Both checks swap the scan text for a progress bar while the request runs and
 * swap them back on failure.
 */
package com.qualaro.robin.kotlin.ui.preview.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView
import com.google.zxing.integration.android.IntentIntegrator
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.OtpFieldController
import com.qualaro.robin.kotlin.mvvm.factory.ContextViewModelFactory
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.data.viewmodel.PreviewViewModel
import com.qualaro.robin.kotlin.ui.clientprofile.activity.ClientProfileActivityKt
import com.qualaro.robin.kotlin.ui.clientprofile.fragment.ClientProfileFragmentKt
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewSearchListActivity
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.storage.Prefs
import com.qualaro.utils.StoreUiHelper
import app.core.model.AppConfig

/**
 * A simple [Fragment] subclass.
 */
class PreviewFragment : Fragment(), LifecycleObserver {

    /**
     * Set only after a successful match; startClientProfile sends it as the "APP_ID" extra.
     */
    private var appId: String? = null
    /**
     * Filled by onActivityResult before verifyScannedCode reads it: index 0 is the app id, index 1
     * the code.
     */
    private lateinit var appAndCode: Array<String>
    /**
     * First record returned by the latest lookup, or null when the lookup returned none.
     */
    private var appInfo: AppInfo? = null
    /**
     * Created on first use, which is in bindViews; requireContext throws if the fragment is not
     * attached by then.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            ContextViewModelFactory(requireContext())
        ).get(PreviewViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews dereferences view with !!, so it must run here, after the view exists, and not
        // in onCreate.
        bindViews()
    }

    fun bindViews() {
        val searchLayout = view!!.findViewById<CardView>(ViewIds.searchCard)
        // A missing key reads as false, so a fresh install starts outside developer mode.
        val state = PrefsStore.getBoolean("IS DEVELOPER MODE ENABLED",false)
        searchLayout.setOnClickListener(::openSearchList)

        // Developer mode on gives level 5 and shows the search card; off gives level 0 and shows
        // the scan and passcode controls.
        when(state){
            true -> {
                setScanViewsVisible(true)
                viewModel.setDeveloperLevel(5)
                viewModel.setDeveloperEnabled(true)
            }
            false -> {
                setScanViewsVisible(false)
                viewModel.setDeveloperLevel(0)
                viewModel.setDeveloperEnabled(false)
            }
            else -> {
                // IGNORE
            }
        }
        view!!.findViewById<AppCompatImageView>(ViewIds.developerModeIcon).setOnClickListener(::onDeveloperModeClick)
        view!!.findViewById<MaterialTextView>(ViewIds.scanText).setOnClickListener(::onScanClick)
        view!!.findViewById<MaterialTextView>(ViewIds.passcodeText).setOnClickListener(::onHelpClick)
    }
    private fun openSearchList(view: View?) {
        startActivity(Intent(requireActivity(), PreviewSearchListActivity::class.java))
        // Finishing the host activity means Back from the search list does not return to this
        // screen.
        requireActivity().finish()
    }

    private fun onScanClick(view: View?) {
        startQrScan()
    }

    private fun startQrScan() {
        // The fragment variant routes the scanner's result to this fragment's onActivityResult,
        // not to the activity's.
        val qrCode = IntentIntegrator.forSupportFragment(this)
        qrCode.setPrompt(getString(R.string.label_scan_qr_code))
        qrCode.setOrientationLocked(false)
        qrCode.initiateScan()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null for results that did not come from the scanner; those, and cancelled scans
        // with no contents, go to the default handling.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (result == null || result.contents == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        val scannedText = result.contents
        // Only text containing "%" is split; for example "abc%1234" gives ["abc", "1234"].
        // Trailing empty pieces are dropped, so "abc%" gives only ["abc"].
        if (scannedText.contains("%")) {
            // Split QR text into app id and code
            appAndCode = scannedText.split("%".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            verifyScannedCode()
        } else {
            StoreUiHelper.showToast(requireContext(), resources.getString(R.string.str_invalid_qr))
        }
    }

    private fun verifyScannedCode() {
        try {
            view!!.findViewById<MaterialTextView>(ViewIds.scanText).visibility = View.GONE
            view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
            // A match needs the first record's appid to equal part 0, a part 1 of at least 4
            // characters, and a record code equal to part 1. getOrElse keeps the length test from
            // throwing, and && stops before appAndCode[1] when part 1 is missing. For example
            // "abc%12" fails the length test.
            viewModel.verifyScanned(appId = appAndCode[0], success = {
                appInfo = it.value?.get(0)

                if (appInfo != null && appInfo?.appid == appAndCode[0] && appAndCode.getOrElse(1) { "" }.length >= 4 && appInfo?.code == appAndCode[1]) {
                    // appId is set before startClientProfile because that method reads it for the
                    // intent extra.
                    ClientProfileFragmentKt.currentApp = appInfo
                    appId = appInfo!!.appid
                    viewModel.saveApp(appInfo!!)
                    AppConfig.APP_ID = appId
                    Prefs.putString("APP_ID", appInfo!!.appid)
                    startClientProfile()
                } else {
                    view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    view!!.findViewById<MaterialTextView>(ViewIds.scanText).visibility = View.VISIBLE
                    StoreUiHelper.showToast(requireContext(),
                        resources.getString(R.string.str_invalid_qr)
                    )
                }
            }, error = {
                if (it.message == "NO INTERNET CONNECTION") {
                    // The retry runs the whole check again with the same appAndCode.
                    DialogHelper.showNoInternetDialog(requireActivity()) {
                        verifyScannedCode()
                    }
                } else {
                    // Other errors only restore the scan text, with no message.
                    view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    view!!.findViewById<MaterialTextView>(ViewIds.scanText).visibility = View.VISIBLE
                }
            }
            )

        } catch (e: Exception) {
            // Any exception thrown while starting the check is reported and printed, not rethrown.
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    /**
     * Developer mode shows only the search card; otherwise the scan layout and passcode text show
     * and the card is hidden.
     */
    private fun setScanViewsVisible(isVisible: Boolean) {
        if (isVisible) {
            view!!.findViewById<CardView>(ViewIds.searchCard).visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(ViewIds.scanLayout).visibility = View.GONE
            view!!.findViewById<MaterialTextView>(ViewIds.passcodeText).visibility = View.GONE
        } else {
            view!!.findViewById<CardView>(ViewIds.searchCard).visibility = View.GONE
            view!!.findViewById<RelativeLayout>(ViewIds.scanLayout).visibility = View.VISIBLE
            view!!.findViewById<MaterialTextView>(ViewIds.passcodeText).visibility = View.VISIBLE
        }
    }

    private fun onDeveloperModeClick(view: View?) {
        // The view model decides the new state and calls back one of the two handlers below.
        viewModel.toggleDeveloperMode(::onDeveloperModeEnabled, ::onDeveloperModeDisabled)
    }

    private fun onDeveloperModeEnabled() {
        setScanViewsVisible(true)
        Toast.makeText(
            requireContext(),
            getString(R.string.toast_developer_mode_enabled),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun onDeveloperModeDisabled() {
        setScanViewsVisible(false)
        Toast.makeText(
            requireContext(),
            getString(R.string.toast_developer_mode_disabled),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun onHelpClick(view: View?) {
        showPasscodeSheet()
    }

    private fun showPasscodeSheet() {
        // Inflated with no parent because the bottom sheet becomes its container.
        val resetBinding: View = layoutInflater.inflate(R.layout.passcode_bottom_sheet, null)
        val resetPasswordBottomFragment =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialogstyle)
        resetPasswordBottomFragment.setContentView(resetBinding)
        // The sheet is shown, and OtpFieldController attached to its view, only from the alert's
        // callback.
        DialogHelper.showAlert(
            requireActivity(),
            resources.getString(R.string.str_having_alert_title),
            resources.getString(R.string.str_having_alert_msg),
            resources.getString(R.string.str_having_alert_submit),
            true
        ) {
            resetPasswordBottomFragment.show()
            OtpFieldController(resetBinding)
        }
        // The submit listener is attached right away, before the sheet is ever shown.
        resetBinding.findViewById<MaterialTextView>(ViewIds.submitPasscodeText).setOnClickListener {
            submitPasscode(resetPasswordBottomFragment, it)
        }
    }

    companion object {
        /**
         * Shared by all instances of the fragment. submitPasscode reads both with !!, so a
         * NullPointerException follows if either is still null at submit.
         */
        var savedAppId: String? = null
        var savedCode: String? = null
    }

    private fun submitPasscode(resetPasswordBottomFragment: BottomSheetDialog, it: View?) {
        resetPasswordBottomFragment.dismiss()
        // Hidden while the request runs; every failure branch shows it again.
        view!!.findViewById<MaterialTextView>(ViewIds.passcodeText).visibility = View.GONE
        verifyCredentials(savedAppId!!, savedCode!!)
    }
    private fun verifyCredentials(appId: String, code: String) {
        try {
            view!!.findViewById<MaterialTextView>(ViewIds.scanText).visibility = View.GONE
            view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
            // Passed to the view model and also compared in the error handler, to tell bad
            // credentials apart from other errors.
            val invalidMessage = resources.getString(R.string.invalid_credentials_message)
            viewModel.verifyCredentials(appId, success = {
                appInfo = it.value?.get(0)

                if (appInfo != null && appInfo?.appid == appId && code.length >= 4 && appInfo?.code == code) {
                    ClientProfileFragmentKt.currentApp = appInfo
                    this.appId = appInfo!!.appid
                    viewModel.saveApp(appInfo!!)
                    AppConfig.APP_ID = this.appId
                    Prefs.putString("APP_ID", appInfo!!.appid)
                    startClientProfile()
                } else {
                    view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    view!!.findViewById<MaterialTextView>(ViewIds.scanText).visibility = View.VISIBLE
                    view!!.findViewById<MaterialTextView>(ViewIds.passcodeText).visibility = View.VISIBLE
                    StoreUiHelper.showToast(requireContext(),
                        resources.getString(R.string.invalid_credentials_message)
                    )
                }
            }, error = {
                if (it.message == "NO INTERNET CONNECTION") {
                    DialogHelper.showNoInternetDialog(requireActivity()) {
                        verifyCredentials(appId, code)
                    }
                } else if (it.message == resources.getString(R.string.invalid_credentials_message)) {
                    view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    view!!.findViewById<MaterialTextView>(ViewIds.scanText).visibility = View.VISIBLE
                    view!!.findViewById<MaterialTextView>(ViewIds.passcodeText).visibility = View.VISIBLE
                    StoreUiHelper.showToast(requireContext(),
                        resources.getString(R.string.invalid_credentials_message)
                    )
                } else {
                    view!!.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    view!!.findViewById<MaterialTextView>(ViewIds.scanText).visibility = View.VISIBLE
                    view!!.findViewById<MaterialTextView>(ViewIds.passcodeText).visibility = View.VISIBLE
                }
            }, invalidMessage
            )

        } catch (e: Exception) {
            MyApplicationKt.reportException(e,true)
            e.printStackTrace()
        }
    }

    private fun startClientProfile() {
        // Uses the nullable activity, not requireActivity, as the intent's context.
        val startIntent = Intent(activity, ClientProfileActivityKt::class.java)
            .putExtra("APP_ID", appId)
        startActivity(startIntent)
        // The back stack is cleared and the activity finished, so Back from the profile does not
        // reopen this screen.
        DialogHelper.clearBackStack(requireActivity())
        requireActivity().finish()
    }
}
