/*
 * Shows the profile of one client app and wires its actions: preview, analytics, live broadcast,
 * push notifications, the Play Store link and logout. setupViews fills the fields either from
 * values stored in PrefsStore or, when no app name is stored, by loading the app named by the
 * activity's "APP_ID" extra through ClientViewModel. The "IS DEVELOPER MODE ENABLED" flag decides
 * which controls show, whether logout asks for confirmation and whether the device is registered.
 * Each network action checks MyApplicationKt.isNetworkAvailable first; when offline, it shows a
 * no-internet dialog whose retry callback calls the same method again. AppConfig.APP_ID and the
 * companion currentApp are shared state that this screen writes.
 */
package com.qualaro.robin.kotlin.ui.clientprofile.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textview.MaterialTextView
import com.qualaro.integrations.agora.ui.activity.AgoraLiveBroadcastActivity
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.mvvm.factory.ClientViewModelFactory
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.data.viewmodel.AuthViewModel
import com.qualaro.robin.kotlin.data.viewmodel.ClientViewModel
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.ui.appanalytics.activity.AppAnalyticsActivityKt
import com.qualaro.robin.kotlin.ui.clientprofile.activity.PushNotificationActivity
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewActivityKt
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewSearchListActivity
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt
import com.qualaro.robin.storage.CartHelper
import com.qualaro.robin.storage.DatabaseHelper
import com.qualaro.robin.storage.Prefs
import com.qualaro.utils.StoreUiHelper
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession
import io.intercom.android.sdk.Intercom

/**
 * Adds itself as an observer of its own lifecycle in onCreate.
 */
class ClientProfileFragmentKt : Fragment(), LifecycleObserver {
    /**
     * Null until setupViews creates it from the context. logout2 passes it to CartHelper.clearCart
     * and then closes it.
     */
    private var loadingDialog: DatabaseHelper? = null
    companion object {
        /**
         * Held in the companion, so it is shared by every instance. Each successful
         * loadAppFromIntent sets it to the first element of the loaded result.
         */
        var currentApp: AppInfo? = null
    }
    private var authViewModel: AuthViewModel? = null
    /**
     * Both flags are written only by the permission callback and start false. A permission missing
     * from a result map keeps its value from an earlier request.
     */
    var isCameraPermissionGranted = false
    var isAudioPermissionGranted = false

    private val livePermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA
    )
    private val permissionRequestCode = 22

    /**
     * Registered as a property initializer so registration happens while the fragment is being
     * constructed, before it is created, as the Activity Result API requires of fragments.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // Check individual permissions
        for ((permission, granted) in result) {
            // Results are matched by permission name, so the order of the requested array does not
            // matter. Any other permission in the map is ignored.
            when (permission) {
                Manifest.permission.RECORD_AUDIO -> isAudioPermissionGranted = granted
                Manifest.permission.CAMERA -> isCameraPermissionGranted = granted
            }
        }

        // Both permissions are needed. For example, camera granted and audio denied shows the
        // toast. When both are granted, startLiveBroadcast runs again, re-checks with
        // checkSelfPermission and now launches the broadcast activity.
        if (isCameraPermissionGranted && isAudioPermissionGranted) {
            // All permissions granted, proceed with live broadcast
            startLiveBroadcast()
        } else {
            // Tell the user the permissions are needed
            Toast.makeText(
                requireContext(),
                getString(R.string.str_live_video_permission),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Opens analytics only when online. Otherwise it offers a retry that repeats the network
     * check.
     */
    private fun openAppAnalytics() {
        if (MyApplicationKt.isNetworkAvailable()) {
            val intent =
                Intent(requireActivity(), AppAnalyticsActivityKt::class.java)
            requireActivity().startActivity(intent)
            DialogHelper.BackNavigator.applyTransition(requireActivity())
        } else {
            // The retry lambda calls this method again, so every retry re-tests connectivity and
            // may show the dialog again.
            DialogHelper.showNoInternetDialog(requireActivity()) {
                openAppAnalytics()
            }
        }
    }

    /**
     * Does nothing unless the host activity's intent carries "APP_ID". On success it fills every
     * profile field from the first loaded app, sets AppConfig.APP_ID to the intent value and saves
     * the app through the view model, so later openings can read the stored values.
     */
    private fun loadAppFromIntent() {
        try {
            if (requireActivity().intent.hasExtra("APP_ID")) {
                val appId = requireActivity().intent.getStringExtra("APP_ID")
                viewModel.loadApp(
                    appId!!, onSuccess = {
                        currentApp = it.value!!.get(0)
                        DialogHelper.loadImage(
                            requireView().findViewById(ViewIds.imgClientProfileStoreLogo),
                            currentApp!!.logo,
                            requireActivity()
                        )
                        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileAppName).setText(currentApp!!.name)
                        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileDesc).setText(currentApp!!.desc)
                        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileDesc).visibility =
                            if (currentApp!!.desc.isNullOrEmpty()) View.GONE else View.VISIBLE
                        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileCustomerName)
                            .setText(currentApp!!.customer_name)
                        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileEmail).setText(currentApp!!.email)
                        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileWebsite).setText(currentApp!!.website)
                        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileAppId).setText(appId)
                        AppConfig.APP_ID = appId
                        // Save
                        viewModel.saveApp(currentApp!!)
                    }, onError = { throwable ->
                        if (throwable.message == "NO INTERNET CONNECTION") {
                            // Offline failures are recognised only by this exact message text.
                            // They get a retry dialog that re-runs the whole load. Every other
                            // error shows the generic toast.
                            DialogHelper.showNoInternetDialog(requireActivity()) {
                                loadAppFromIntent()
                            }
                        } else {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.generic_error_message),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    })
            }
        } catch (e: Exception) {
            // Exceptions thrown while the request is being started are reported and logged; they
            // are not rethrown.
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Sends whatever AppConfig.APP_ID holds at call time. Both result callbacks are empty, so
     * success and failure look the same to this screen.
     */
    private fun sendAppIdToServer() {
        try {
            viewModel.sendAppId(
                AppConfig.APP_ID, onSuccess = {
                }, onError = {
                })
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Returns false only when checkSelfPermission reports the permission as not granted.
     */
    private fun hasPermission(permission: String, requestCode: Int): Boolean {
        try {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
        return true
    }

    /**
     * Runs in a fixed order: clear the auth session and log out of Intercom, reset flags and
     * stored credentials and ids, clear the geo settings, end the cart and user session, then open
     * the next screen and finish this activity. authViewModel is set in onCreate, so the assertion
     * holds once the fragment exists.
     */
    private fun logout2(isFromPreview: Boolean) {
        try {
            authViewModel!!.clearSession()
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
            Intercom.client().logout()
            FeatureFlags.clearInstance()
            Prefs.putString("selected_language", "")
            PrefsStore.put("APP ID", "")
            Prefs.remove("APP_ID")
            Prefs.putString("CustomerEmailPrefs", "")
            Prefs.putString("CustomerPassword", "")
            PrefsStore.put("USER EMAIL", "")
            PrefsStore.put("USER ID", "")
            PrefsStore.put("USER PASSWORD", "")
            PrefsStore.put("dontshowagain", false)
            PrefsStore.put("HIDE PUSH NOTIFICATION TAB", false)
            PrefsStore.put("ALWAYS AUTHENTICATE ADMIN LOGIN", false)
            PrefsStore.put("APP VERSION", "498")
            // Cart ID
            PrefsStore.put("CHECKOUT_ID", "")
            // Google
            PrefsStore.put("GOOGLE SOCIAL LOGIN", false)
            // Facebook
            PrefsStore.put("FACEBOOK SOCIAL LOGIN", false)
            // Multipass
            PrefsStore.put("MULTI PASS ENABLE", false)
            PrefsStore.put("MULTI_PASS_ACCESS_TOKEN", "")
            // Geo location
            AppConfig.MULTIPLE_GEO_LOCATION_ENABLED = false
            AppConfig.setlocalMultipleGeoAppId(requireContext(), "")
            AppConfig.setlocalMultipleGeoDisplayName(requireContext(), "")
            // The cart and user-session cleanup runs only when the application has a user.
            // loadingDialog is already set here, because setupViews creates it before any click
            // listener that reaches this method exists.
            if (MyApplicationKt.getInstance().user != null) {
                CartHelper.clearCart(loadingDialog)
                if (UserSession.getCurrentUser() != null) {
                    UserSession.logoutUser()
                }
                loadingDialog!!.close()
            }
            // True comes from the developer-mode logout, which returns to the preview search list.
            // The confirmed logout in normal mode opens PreviewActivityKt instead.
            if (isFromPreview) {
                startActivity(Intent(requireActivity(), PreviewSearchListActivity::class.java))
            } else if (!isFromPreview) {
                startActivity(
                        Intent(requireActivity(), PreviewActivityKt::class.java)
                )
            }
            DialogHelper.BackNavigator.navigateBack(requireActivity())
            // Finishing after starting the next activity keeps the logged-out profile from staying
            // in the back stack.
            requireActivity().finish()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Chooses the app id the same way setupViews does: the stored geo app id when it is non-empty,
     * otherwise the stored "APP ID". That value is sent to the splash screen with preview set to
     * false.
     */
    private fun openSplashActivity() {
        if (MyApplicationKt.isNetworkAvailable()) {
            try {
                if (AppConfig.getlocalMultipleGeoAppId(requireContext()).isEmpty()) {
                    AppConfig.APP_ID = PrefsStore.get("APP ID", "").toString()
                } else {    // For geo location
                    AppConfig.APP_ID = AppConfig.getlocalMultipleGeoAppId(requireContext())
                }
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
                startActivity(
                    Intent(requireContext(), SplashActivityKt::class.java)
                        .putExtra("preview", false)
                        .putExtra("APP_ID", AppConfig.APP_ID)
                )
                DialogHelper.BackNavigator.applyTransition(requireActivity())
            } catch (e: Exception) {
                MyApplicationKt.reportException(e, true)
                e.printStackTrace()
            }

        } else {
            DialogHelper.showNoInternetDialog(requireActivity()) {
                openSplashActivity()
            }
        }
    }

    /**
     * Sends the app id to the server on every attempt, including one that only ends in a
     * permission request. It then opens the broadcast activity once the network and permissions
     * allow.
     */
    private fun startLiveBroadcast()  {
        try {
            if (MyApplicationKt.isNetworkAvailable()) {
                sendAppIdToServer()
                // Below API 23, permissions are granted at install time, so the else branch
                // launches without checking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    when {
                        // If either permission is missing, both are requested again. The launcher
                        // callback re-enters this method after the user answers.
                        hasPermission(livePermissions[0], permissionRequestCode) &&
                                hasPermission(livePermissions[1], permissionRequestCode) -> {
                            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
                            requireActivity().startActivity(
                                Intent(requireActivity(), AgoraLiveBroadcastActivity::class.java)
                            )
                            DialogHelper.BackNavigator.applyTransition(requireActivity())
                        }
                        else -> {
                            requestLivePermissions()
                        }
                    }
                } else {
                    // SDK version is lower than 23, no need to request permissions at runtime
                    Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
                    requireActivity().startActivity(
                        Intent(requireActivity(), AgoraLiveBroadcastActivity::class.java)
                    )
                    DialogHelper.BackNavigator.applyTransition(requireActivity())
                }

            } else {
                DialogHelper.showNoInternetDialog(requireActivity()) {
                    startLiveBroadcast()
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    private fun openPushNotifications() {
        // In developer mode the screen never opens; a toast explains instead. The network check
        // applies only outside developer mode.
        if (PrefsStore.get("IS DEVELOPER MODE ENABLED", false) as Boolean) {
            Toast.makeText(
                requireContext(),
                getString(R.string.str_push_notification_disabled),
                Toast.LENGTH_LONG
            ).show()
        } else {
            if (MyApplicationKt.isNetworkAvailable()) {
                requireActivity().startActivity(
                    Intent(
                        requireActivity(),
                        PushNotificationActivity::class.java
                    )
                )
                DialogHelper.BackNavigator.applyTransition(requireActivity())
            } else {
                DialogHelper.showNoInternetDialog(requireActivity()) {
                    openPushNotifications()
                }
            }
        }
    }

    /**
     * Asks for camera first and audio second, unlike livePermissions. That is harmless because the
     * callback matches results by name.
     */
    private fun requestLivePermissions() {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
        )
    }

    /**
     * Uses requireView, so it must run after onCreateView. onViewCreated calls it. It also creates
     * loadingDialog, which logout2 later depends on.
     */
    fun setupViews() {
        loadingDialog = DatabaseHelper(requireContext())
        val developerMode = PrefsStore.get("IS DEVELOPER MODE ENABLED", false)
        // The stored value is compared with true and with false, so a value of any other type
        // takes neither branch.
        if (developerMode == true) {
            val key = resources.getString(R.string.sneak_peek_and_live_versions)
            val liveBuildNumber: String = PrefsStore.get(key, "") as String
            if (liveBuildNumber.isNotEmpty()) {
                requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileLiveVersion).visibility = View.VISIBLE
                requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileLiveVersion).text = liveBuildNumber
            }
        } else if (developerMode == false &&
                PrefsStore.get("HIDE PUSH NOTIFICATION TAB", false) == true)  {
            // The push notification row is hidden only outside developer mode and only when the
            // hide flag is stored as true.
            requireView().findViewById<LinearLayoutCompat>(ViewIds.layoutClientProfilePushNotification).visibility = View.GONE
        }

        requireView().findViewById<AppCompatImageView>(ViewIds.imgClientProfilePlayStore).setOnClickListener {
            try {
                // An empty stored link shows the invalid-link toast. A link that fails when the
                // activity starts is caught and shows the same toast.
                if (PrefsStore.prefs.getString("PLAY STORE LINK", "").toString()
                        .isNotEmpty()
                ) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(PrefsStore.prefs.getString("PLAY STORE LINK", "").toString())
                        )
                    )
                } else {
                    StoreUiHelper.showToast(
                        requireContext(),
                        getString(R.string.invalid_play_store_link)
                    )
                }
            } catch (e: Exception) {
                MyApplicationKt.reportException(e, true)
                StoreUiHelper.showToast(
                    requireContext(),
                    getString(R.string.invalid_play_store_link)
                )
            }
        }
        // In developer mode, logout runs at once and returns to the preview list. Otherwise it
        // waits for the user to confirm.
        requireView().findViewById<AppCompatImageView>(ViewIds.imgClientProfileLogout).setOnClickListener {
            // app is running in developer mode
            if (PrefsStore.get("IS DEVELOPER MODE ENABLED", false) as Boolean) {
                logout2(true)
            } else {
                val message = resources.getString(R.string.logout_warning_message)
                val positive = resources.getString(R.string.alert_positive_yes)
                val negative = resources.getString(R.string.alert_negtive_no)
                DialogHelper.showConfirmDialog(requireActivity(), message, positive, negative, onPositive = {
                    logout2(false)
                }, onNegative = { })
            }
        }

        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfilePreviewApp).setOnClickListener {
            openSplashActivity()
        }
        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileAnalytics).setOnClickListener {
            openAppAnalytics()
        }
        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileGoLive).setOnClickListener {
            startLiveBroadcast()
        }
        requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfilePushNotification).setOnClickListener {
            openPushNotifications()
        }
        // A non-empty stored app name means a profile was saved earlier, so the fields come from
        // preferences. Otherwise the app is loaded from the intent, which fills the same fields
        // asynchronously.
        if (PrefsStore.get("APP NAME", "").toString().isNotEmpty()) {
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileAppName).text = PrefsStore.get("APP NAME", "").toString()
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileAppId).text = PrefsStore.get("APP ID", "").toString()
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileDesc).text  = PrefsStore.get("DESC", "").toString()
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileCustomerName).text = PrefsStore.get("CUSTOMER NAME", "").toString()
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileEmail).text = PrefsStore.get("EMAIL", "").toString()
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileWebsite).text = PrefsStore.get("WEBSITE", "").toString()
            val logo = PrefsStore.get("LOGO", "").toString()
            DialogHelper.loadImage(requireView().findViewById(ViewIds.imgClientProfileStoreLogo), logo, requireActivity())
            // For geo location
            if (AppConfig.getlocalMultipleGeoAppId(requireContext()).isEmpty()) {
                AppConfig.APP_ID = PrefsStore.get("APP ID", "").toString()
            } else {
                AppConfig.APP_ID = AppConfig.getlocalMultipleGeoAppId(requireContext())
            }
        } else  {
            loadAppFromIntent()
        }
        // Outside developer mode the device is registered with the stored "APCP_ID" and "EMAIL",
        // and the Play Store icon and app id are hidden. In developer mode the push row is only
        // dimmed, so a tap still reaches openPushNotifications, which shows the disabled toast.
        if (!(PrefsStore.get("IS DEVELOPER MODE ENABLED", false) as Boolean)) {
            viewModel.registerDevice(PrefsStore.get("APCP_ID", "").toString(), PrefsStore.get(
                "EMAIL", "").toString())
            requireView().findViewById<AppCompatImageView>(ViewIds.imgClientProfilePlayStore).visibility = View.GONE
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileAppId).visibility = View.GONE
        } else {
            Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
            requireView().findViewById<LinearLayoutCompat>(ViewIds.layoutClientProfilePushNotification).alpha = 0.3f
            requireView().findViewById<AppCompatImageView>(ViewIds.imgClientProfilePlayStore).visibility = View.VISIBLE
        }

        // Initial visibility is decided from the stored "DESC"; a later load from the intent updates it.
        if (PrefsStore.get("DESC", "").toString().isEmpty()) {
            requireView().findViewById<MaterialTextView>(ViewIds.txtClientProfileDesc).visibility = View.GONE
        }
    }


    /**
     * Created on first access, which happens in setupViews or later, when a context is available.
     * It is scoped to this fragment.
     */
    private val viewModel: ClientViewModel by lazy {
        val factory = ClientViewModelFactory(requireContext())
        ViewModelProvider(this, factory)[ClientViewModel::class.java]
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_client_profile_fragment_kt, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before any view or click exists, so logout2 can assert it is non-null.
        authViewModel = ViewModelProviders.of(this).get(AuthViewModel::class.java)
        lifecycle.addObserver(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen shows the Intercom launcher again. Before leaving, each
        // navigation method sets it to GONE.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE)
    }
}
