/*
 * Collects a title, a message, an optional extra text and two on/off flags, then sends them
 * through ClientViewModel as a push notification request. The two switches write into activity
 * fields, and sendPushNotification reads those fields together with the input text when the send
 * button is tapped. After validation it hides the keyboard, shows a loading overlay and hands
 * success and error callbacks to the view model. Each callback hides the overlay again and shows a
 * dialog. Retry choices call sendPushNotification again, so a retry re-reads the current inputs
 * and flags.
 */
package com.qualaro.robin.kotlin.ui.clientprofile.activity

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import app.core.model.AppConfig
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.mvvm.factory.ClientViewModelFactory
import com.qualaro.robin.kotlin.data.model.request.PushNotificationRequest
import com.qualaro.robin.kotlin.clienthistory.PushNotificationResponse2
import com.qualaro.robin.kotlin.data.viewmodel.ClientViewModel
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.session.KeyboardUtils
import io.intercom.android.sdk.Intercom

class PushNotificationActivity : AppCompatActivity(), LifecycleObserver {

    /** UI State */
    private var toggleOneEnabled = true
    /**
     * Both flags start true and change only through the switch listeners. If a switch is never
     * touched, true is sent whatever the switch's initial checked state in the layout.
     */
    private var toggleTwoEnabled = true

    /** ViewModel initialization */
    private val viewModel: ClientViewModel by lazy {
        // The view model is created lazily on first access, which is the first send tap. It is
        // keyed to this activity through ClientViewModelFactory.
        ViewModelProvider(
            this,
            ClientViewModelFactory(this)
        )[ClientViewModel::class.java]
    }

    /** Lifecycle methods */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling. The toolbar's up arrow is routed here as well,
        // through onNavigateBack.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_notification)

        lifecycle.addObserver(this)

        // Setup Toolbar
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        // Depends on the layout containing the toolbar. Otherwise setSupportActionBar receives
        // null, supportActionBar stays null and the !! throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // Hides the Intercom launcher. Nothing in this activity makes it visible again.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)

        // Setup Listeners
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onNavigateBack(it) }
        // Each change overwrites the stored flag with the latest switch state. The CompoundButton
        // argument is not used.
        findViewById<Switch>(ViewIds.toggleOneSwitch).setOnCheckedChangeListener { btn, isOn -> onToggleOneChanged(btn, isOn) }
        findViewById<Switch>(ViewIds.toggleTwoSwitch).setOnCheckedChangeListener { btn, isOn -> onToggleTwoChanged(btn, isOn) }
        findViewById<MaterialTextView>(ViewIds.sendButton).setOnClickListener { onSendClick(it) }
    }

    /** Event handlers */
    private fun onNavigateBack(view: View) = onBackPressed()
    private fun onToggleOneChanged(button: CompoundButton, isOn: Boolean) {
        toggleOneEnabled = isOn
    }

    private fun onToggleTwoChanged(button: CompoundButton, isOn: Boolean) {
        toggleTwoEnabled = isOn
    }

    private fun onSendClick(view: View) = sendPushNotification()

    /** Core business logic */
    private fun sendPushNotification() {
        // Nothing is sent and no overlay is shown unless validateInputs accepts both text fields
        // and the flags.
        if (viewModel.validateInputs(findViewById(ViewIds.titleInput), findViewById(ViewIds.messageInput), toggleOneEnabled, toggleTwoEnabled, this)) {
            try {
                KeyboardUtils.hideKeyboard(this)
                // The overlay is shown before the asynchronous call and is hidden again by
                // handleSuccess, handleError or the catch block.
                findViewById<RelativeLayout>(ViewIds.loadingLayout)!!.apply { visibility = View.VISIBLE }

                // prepare request
                viewModel.send(
                    PushNotificationRequest(
                        findViewById<TextInputEditText>(ViewIds.messageInput).text!!.toString(),
                        findViewById<TextInputEditText>(ViewIds.titleInput).text!!.toString(),
                        toggleOneEnabled,
                        toggleTwoEnabled,
                        "",
                        "url",
                        findViewById<TextInputEditText>(ViewIds.extraInput).text.toString(),
                        AppConfig.APP_ID,
                        AppConfig.ACCENT_COLOR
                    ),
                    { response -> handleSuccess(response) },
                    { error -> handleError(error) }
                )
            } catch (e: Exception) {
                // Only exceptions thrown synchronously while building or submitting the request
                // reach this block. Failures that arrive later come through handleError.
                findViewById<RelativeLayout>(ViewIds.loadingLayout)!!.apply { visibility = View.GONE }
                MyApplicationKt.reportException(e, true)

            }
        }
    }

    private fun handleSuccess(response: PushNotificationResponse2) {
        // Only the exact string "success" counts as success. For example, "Success" or any other
        // value goes to the retry dialog.
        if (response.status == "success") {
            findViewById<RelativeLayout>(ViewIds.loadingLayout)!!.apply { visibility = View.GONE }
            DialogHelper.showMessage(
                this,
                "Successfully Push Notification Sended",
                resources.getString(R.string.alert_positive_ok)
            ) {
                // Pressing OK closes the dialog and finishes the activity, returning to the
                // previous screen.
                DialogHelper.dismiss(this)
                finish()
            }
        } else {
            findViewById<RelativeLayout>(ViewIds.loadingLayout)!!.apply { visibility = View.GONE }
            // The negative action is empty, so cancelling leaves the user on the form with their
            // inputs intact. The positive action resends.
            DialogHelper.showConfirmDialog(
                this,
                resources.getString(R.string.error_while_sending_the_notification),
                resources.getString(R.string.alert_positive_retry),
                resources.getString(R.string.alert_negtive_cancel),
                {}) {
                run {
                    // The resend validates again and rebuilds the request from the fields as they
                    // are now.
                    sendPushNotification()
                }
            }
        }
    }


    private fun handleError(error: Throwable) {
        // Every Throwable is shown as the no-internet dialog. Its action resends using the current
        // inputs.
        findViewById<RelativeLayout>(ViewIds.loadingLayout)!!.apply { visibility = View.GONE }
        DialogHelper.showNoInternetDialog(this) {
            sendPushNotification()
        }
    }

}
