/*
 * Runs the launch screen: it reads how the app was opened (the intent data URI, notification
 * extras, a Facebook deferred link or a Branch session), loads the store configuration through
 * SplashViewModel and then opens the next screen. In preview mode, startSplashLoading only
 * schedules launchPreviewOrProfile. Otherwise it starts a 3000 ms splash timer and a config fetch.
 * handleConfig then checks store status, forced update, age popup, locked routes and geo
 * selection. startAppFlow prepares the session and optionally a cart or customer login.
 * navigateToNextScreen acts only once, after both splashDelayPassed and initialized are true.
 * Several callbacks write deepLinkUri, and navigated stops a second navigation. Install-referrer
 * tracking and Firebase/CleverTap token registration run after a config fetch succeeds.
 */
package com.qualaro.robin.kotlin.ui.splash.activity

import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import app.core.feature.AgePopup
import app.core.feature.SessionManager
import app.common.storage.prefs.ListPreferences
import model.ActionItem
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.clevertap.android.sdk.CleverTapAPI
import com.facebook.applinks.AppLinkData
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.squareup.picasso.Callback
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.helper.cart.CartBadgeUpdater
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.data.factory.SplashViewModelFactory
import com.qualaro.robin.kotlin.data.model.request.LoginRequest
import com.qualaro.robin.kotlin.data.viewmodel.SplashViewModel
import com.qualaro.robin.kotlin.labels.AppLabels
import com.qualaro.robin.kotlin.ui.clientprofile.activity.ClientProfileActivityKt
import com.qualaro.robin.kotlin.ui.multiplegeo.activity.GeoLocationActivity
import com.qualaro.robin.kotlin.ui.onboardingpage.activity.OnBoardingActivity
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewActivityKt
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.network.ProductParser2
import com.qualaro.robin.storage.DatabaseHelper
import com.qualaro.robin.storage.Prefs
import com.qualaro.utils.Analytics
import com.qualaro.utils.GrowlyticsTracker
import com.qualaro.utils.ImageLoader
import com.qualaro.utils.NavigationUtils
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.gridview.ProductAdapter
import com.qualaro.widget.other.MessageDialog
import com.qualaro.widget.other.ResizableImageView
import io.branch.referral.Branch
import io.branch.referral.BranchError
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Launch activity whose fields collect launch inputs and readiness flags. Timers, network
 * callbacks and SDK callbacks fill these fields in no fixed order, so every navigation path checks
 * them again.
 */
class SplashActivityKt : AppCompatActivity(), LifecycleObserver {
    /**
     * Data URI of the launching intent. When it is non-null, it marks a link launch, makes
     * onDeferredLink ignore Facebook deferred links and is passed on to Branch and HomeActivity.
     */
    private var dataUri: Uri? = null
    /**
     * Link that navigateToNextScreen or onBranchInitialized will open. onCreate, onDeferredLink
     * and onBranchInitialized can each set it, and it is reset to null once it has been opened.
     */
    private var deepLinkUri: URI? = null
    /**
     * Set only by onDeferredLink. A non-null value lets navigateToNextScreen treat the launch as a
     * link launch even though there is no intent data.
     */
    private var deferredLinkUri: URI? = null
    /**
     * The name, type and value extras from a notification intent, copied into an ActionItem when
     * navigateToNextScreen routes a notification launch.
     */
    private var notificationName: String? = null
    private var notificationType: String? = null
    private var notificationValue: String? = null
    /**
     * Optional "url" extra. Only its presence matters: it counts as a link launch in
     * navigateToNextScreen.
     */
    private var urlExtra: String? = null
    /**
     * True only when the intent had no data URI but carried a "name" extra, so a data URI always
     * takes priority over notification routing.
     */
    private var hasNotificationName = false
    /**
     * Set by startAppFlow after the config has passed every gate. It is one of the two conditions
     * navigateToNextScreen waits for, and it also lets Branch open a link at once.
     */
    private var initialized = false
    /**
     * Becomes true when the splash timer fires, or right away when no positive loading time is
     * configured.
     */
    private var splashDelayPassed = false
    /**
     * Once true, later calls to navigateToNextScreen return early. Those calls can come from the
     * timer, the config flow, Facebook or a retry.
     */
    private var navigated = false
    private var sortParam: String? = null
    /**
     * Assigned only in initInstallReferrer. installReferrerString and sendInstallReferrer read
     * from it and expect the connection to be set up.
     */
    private lateinit var referrerClient: InstallReferrerClient

    /**
     * Branch "$og_title" value, passed as the title when a deep link is opened. It stays empty for
     * launches that did not come from Branch.
     */
    private var referringTitle = ""
    /**
     * Key in this activity's private preferences that records a successful install-referrer read.
     */
    private val checkedInstallReferrerKey = "checkedInstallReferrer"
    /**
     * Created on first use, which is bindSplashViews in onCreate. The factory receives this
     * activity, and the ViewModel is scoped to it.
     */
    private val viewModel: SplashViewModel by lazy {
            ViewModelProvider(this, SplashViewModelFactory(this))[SplashViewModel::class.java]
        }

    /**
     * Reads the launch inputs into fields before startSplashLoading. That function only posts
     * delayed or asynchronous work, so the developer-mode flag written below is already stored
     * when launchPreviewOrProfile reads it 3000 ms later.
     */
    @RequiresApi(26)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kt_activity_splash)
        lifecycle.addObserver(this)
        bindSplashViews()

        dataUri = intent.data
        if (AppConfig.FACEBOOK_SDK_ENABLED) {
            // The result is handled by onDeferredLink, which does nothing if the intent already
            // carried a data URI.
            AppLinkData.fetchDeferredAppLinkData(this) { appLinkData: AppLinkData? ->
                this.onDeferredLink(
                    appLinkData
                )
            }
        }
        if (intent.hasExtra("url")) urlExtra = intent.getStringExtra("url")

        // A failure reading the extras is only printed. The affected fields stay null and the
        // launch goes on as a plain launch.
        try {
            notificationName = intent.getStringExtra("name")
            notificationType = intent.getStringExtra("type")
            notificationValue = intent.getStringExtra("value")
            if (intent.hasExtra("sortParam")) sortParam = intent.getStringExtra("sortParam")
        } catch (e: Exception) {
            e.printStackTrace()
        }


        if (dataUri != null) {
            storedUrl = dataUri.toString()
            deepLinkUri = null
            try {
                deepLinkUri = URI(storedUrl)
            } catch (e: URISyntaxException) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }
        } else if (notificationName != null) {
            deepLinkUri = null
            try {
                hasNotificationName = true
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }
        }
        startSplashLoading()
        FeatureFlags.developerModeEnabled =
            Prefs.getBoolean("developer_mode_enabled")

        PrefsStore.putValue(
            "IS DEVELOPER MODE ENABLED",
            Prefs.getBoolean("developer_mode_enabled")
        )
        // Splash services are started only when the app is not built for preview mode.
        if (!AppConfig.HAS_PREVIEW_MODE_ENABLED) StoreUiHelper.initSplashServices(
            this@SplashActivityKt
        )
    }

    /**
     * Hands the background image, logo and root layout to the view model. It then sets the frame
     * layout's foreground alpha to 0, so its foreground does not show.
     */
    fun bindSplashViews() {
        val bgSplashImageView = findViewById<AppCompatImageView>(ViewIds.bg_splash_imageview)
        val splashLogoImg = findViewById<ResizableImageView>(ViewIds.splash_logo_img)
        val splashscreenLayout = findViewById<RelativeLayout>(ViewIds.splashscreen_layout)
        viewModel.setSplashViews(bgSplashImageView, splashLogoImg, splashscreenLayout, this)
        findViewById<FrameLayout>(ViewIds.splash_frame_layout).foreground.alpha = 0
    }

    /**
     * Copies the Facebook target into both link fields. If the timer and the config flow are not
     * done yet, navigateToNextScreen returns early, and the stored link is used when the timer
     * callback calls it again.
     */
    private fun onDeferredLink(appLinkData: AppLinkData?) {
        if (dataUri == null && appLinkData != null) {
            try {
                deferredLinkUri = URI(appLinkData.targetUri.toString())
                deepLinkUri = URI(appLinkData.targetUri.toString())
                navigateToNextScreen()
            } catch (e: URISyntaxException) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }
        }
    }

    /**
     * Loads the configured placeholder URL into an ImageView that is never shown, only so its
     * drawable can be stored in FeatureFlags.globalPlaceholder on success. An empty URL skips
     * loading, and errors are only logged.
     */
    private fun loadGlobalPlaceholder() {

        try {
            val imageView =
                ImageView(this@SplashActivityKt)
            val placeholderURL: String = FeatureFlags.globalPlaceholderURL
            if (placeholderURL.isNotEmpty()) {
                ImageLoader.with(this@SplashActivityKt).load(placeholderURL)
                    .placeholder(R.color.p_transparent)
                    .into(imageView, object : Callback {
                        override fun onSuccess() {
                            FeatureFlags.globalPlaceholder =
                                imageView.drawable
                        }

                        override fun onError(e: Exception) {
                            MyApplicationKt.logException(e, true)
                        }
                    })
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Starts a Branch session on every start when Branch is enabled. It uses the current intent,
     * which onNewIntent replaces.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (FeatureFlags.branchSDKEnabled) {
                initBranchSession(intent.data)
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * The "preview" extra defaults to true, so a preview-mode build opens the preview or profile
     * screen unless the caller passes false. The no-internet dialog can call this again. Each call
     * posts another timer, and the navigated flag keeps navigation to one.
     */
    private fun startSplashLoading() {
        val i = intent
        val previewEnabled = i.getBooleanExtra("preview", true)
        if (AppConfig.HAS_PREVIEW_MODE_ENABLED && previewEnabled) {
            Handler(Looper.getMainLooper()).postDelayed(
                { this.launchPreviewOrProfile() },
                3000
            )
            return
        } else {
            // Any positive loading time starts the same 3000 ms timer, while zero or less marks
            // the delay as passed at once. Example: a value of 2 waits 3000 ms.
            if (AppConfig.SPLASH_LOADING_TIME.toInt() > 0) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(
                    { this.splashDelayPassed = true
                        // If startAppFlow finished before the timer, its call to
                        // navigateToNextScreen returned early, and this call is the one that
                        // navigates.
                        if(!navigated && initialized)
                            navigateToNextScreen() }, 3000)
            }
            else
                splashDelayPassed = true

            StringUtils.loadLanguage()
            // A geo store id saved on an earlier run replaces APP_ID before the config fetch, so
            // the chosen geo store's config is loaded. handleConfig then skips the geo picker.
            multipleGeoPending = !AppConfig.getlocalMultipleGeoAppId(this).isNullOrEmpty()
            if (multipleGeoPending) {
                if (!AppConfig.getlocalMultipleGeoAppId(this).isNullOrEmpty()) {
                    AppConfig.APP_ID = AppConfig.getlocalMultipleGeoAppId(this@SplashActivityKt)
                }
            }

            // On success, the body is parsed and gated by handleConfig, and then the placeholder
            // and install referrer are loaded. An error whose message is exactly "NO INTERNET
            // CONNECTION" shows a dialog that reruns this whole function. Any other error shows
            // the invalid-store toast and closes the screen.
            viewModel.fetchAppConfig(
                AppConfig.APP_ID,
                just@ { responseBody ->
                    handleConfig(JSONObject(responseBody.string()))
                    loadGlobalPlaceholder()
                    initInstallReferrer()
                },
                just@ { error ->
                    if (error.message == "NO INTERNET CONNECTION") {
                        DialogHelper.showNoInternetDialog(this) {
                            startSplashLoading()
                        }

                    } else {
                        showInvalidStore()
                    }
                }
            )

            // Creates the settings database helper, stores it on the application instance, then
            // reads it back and creates its database. An IOException is only logged.
            try {
                val xt = MyApplicationKt
                xt.getInstance().setRobinSettings(DatabaseHelper(this))
                val robinSettings = xt.getInstance().getRobinSettings()
                robinSettings!!.createDatabase()
            } catch (e: IOException) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }


            // Sets the product grid cell width to half the screen width in pixels. Example: a 1080
            // px wide display gives 540.0.
            try {
                val display = windowManager.defaultDisplay
                val size = Point()
                display.getSize(size)
                ProductAdapter.cellWidth = size.x / 2.0f
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }

        }
    }

    /**
     * Takes the store id from PrefsStore "APP ID" and falls back to Prefs "APP_ID". With no id, it
     * opens the preview screen. With developer mode on, it opens the client profile with the id.
     * Otherwise the "always authenticate admin" setting picks preview (true) or client profile
     * (false).
     */
    private fun launchPreviewOrProfile() {
        try {
            var virtualStoreID: String
            StringUtils.loadLanguage()
            AppConfig.initFonts(null, this@SplashActivityKt)

            virtualStoreID = PrefsStore.getValue("APP ID", "").toString()
            if (virtualStoreID.isEmpty()) {
                virtualStoreID = Prefs.getStringOrDefault("APP_ID", "")
            }
            if (virtualStoreID.isNotEmpty()) {
                val developerModeEnabled = PrefsStore.getValue(
                    "IS DEVELOPER MODE ENABLED",
                    false
                )
                if (developerModeEnabled == true) {
                    startActivity(
                        Intent(
                            this@SplashActivityKt,
                            ClientProfileActivityKt::class.java
                        ).putExtra("APP_ID", virtualStoreID)
                    )
                } else if (developerModeEnabled == false) {
                    val alwaysAuthenticateAdmin = PrefsStore.getValue(
                        "ALWAYS AUTHENTICATE ADMIN LOGIN",
                        false
                    )
                    if (alwaysAuthenticateAdmin == true) {
                        startActivity(
                            Intent(
                                this@SplashActivityKt,
                                PreviewActivityKt::class.java
                            )
                        )
                    } else if (alwaysAuthenticateAdmin == false) {
                        startActivity(
                            Intent(
                                this@SplashActivityKt,
                                ClientProfileActivityKt::class.java
                            ).putExtra("APP_ID", virtualStoreID)
                        )
                    }
                }
            } else {
                startActivity(
                    Intent(
                        this@SplashActivityKt,
                        PreviewActivityKt::class.java
                    )
                )
            }
            // The transition is applied and the splash is closed whichever screen was started. An
            // exception only logs and leaves the splash open.
            DialogHelper.BackNavigator.applyTransition(this)
            finish()
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * onStart calls this with the intent data, and navigateToNextScreen calls it again for
     * Branch-hosted links. The result goes to onBranchInitialized.
     */
    private fun initBranchSession(uri: Uri?) {
        try {
            Branch.getInstance(applicationContext)
                .initSession({ referringParams: JSONObject?, e: BranchError? ->
                    onBranchInitialized(
                        referringParams,
                        e
                    )
                }, uri, this)
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * A Branch error is ignored. A missing "+clicked_branch_link" key or null params throws inside
     * the try and is only logged. "app_url" takes priority over "$canonical_url". If the app is
     * already initialized, the link opens at once and the splash closes. Otherwise the URI waits
     * for navigateToNextScreen, which opens it only on a link launch.
     */
    private fun onBranchInitialized(referringParams: JSONObject?, e: BranchError?) {
        if (e == null) {
            try {
                // Read Branch params
                val isFirstSession = referringParams!!.getBoolean("+clicked_branch_link")

                if (isFirstSession) {
                    if (referringParams.has("app_url")) {
                        deepLinkUri = URI(referringParams.getString("app_url"))
                    } else if (referringParams.has("\$canonical_url")) {
                        deepLinkUri = URI(referringParams.getString("\$canonical_url"))
                    }
                    // A missing "$og_title" throws here after deepLinkUri may already be set, so
                    // the link can stay pending without a title.
                    referringTitle = referringParams.getString("\$og_title")

                    if (initialized) {
                        NavigationUtils.openUri(
                            deepLinkUri, this, this,
                            "Deeplink", referringTitle
                        )
                        deepLinkUri = null
                        finish()
                    }
                }
            } catch (exp: Exception) {
                MyApplicationKt.logException(exp, true)
                exp.printStackTrace()
            }
        }
    }

    /**
     * Stores the new intent so the next onStart passes its data to Branch. Fields read in onCreate
     * are not refreshed.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Records whether a geo store id was already saved when loading started. startSplashLoading
     * sets it, and handleConfig reads it to decide whether to show the geo picker.
     */
    private var multipleGeoPending = false


    /**
     * Checks run in this order: parse, store status, forced update, age popup, locked routes, geo
     * selection, then startAppFlow. If the store is unusable, one delayed dialog is shown:
     * launching soon first, then maintenance, then deactivated. The early returns for forced
     * update and the age popup skip maybeInitCleverTap, which runs when a confirmed age check
     * calls this again.
     */
    private fun handleConfig(response: JSONObject?) {
        if (ProductParser2.parseStoreConfig(response, this)) {
            if ((AppConfig.STORE_IS_ACTIVE && AppConfig.MAINTENANCE_MODE_ON.not() && FeatureFlags.isAppLaunchingSoon.not())) {
                if (checkForcedUpdate()) return
                // A confirmed age check runs these checks again (the popup no longer shows), so
                // the locked-route and geo checks below still apply.
                if (FeatureFlags.agePopupEnabled) if (AgePopup.shouldShow()) {
                    val agePopup = AgePopup.getInstance(this, this)
                    agePopup.setListener(object : AgePopup.AgeVerificationListener {
                        override fun onConfirmed() {
                            this@SplashActivityKt.handleConfig(response)
                        }

                        override fun onRejected() {
                            finish()
                        }
                    })
                    agePopup.show()
                    return
                }
                // Only the lock status of the entire store is checked. If it is locked, the splash
                // closes and the lock screen shows the stored message. An exception here is only
                // printed, so nothing is navigated.
                val lockedRoutes: JSONArray? = FeatureFlags.lockedRoutes
                if (lockedRoutes != null && lockedRoutes.length() > 0) {
                    try {
                        val listPreferences = ListPreferences()
                        val preferenceIdamale = listPreferences.getLockStatus(
                            applicationContext,
                            FeatureFlags.lockedRouteEntireStore
                        )
                        if (preferenceIdamale.isLocked()) {
                            finish()
                            listPreferences.openLockScreen(
                                applicationContext,
                                "",
                                "",
                                FeatureFlags.lockedRouteEntireStore,
                                "",
                                preferenceIdamale.getLockMessage(),
                                ""
                            )
                        } else {
                            startAppFlow()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // The picker appears only when geo support is on, no geo id was saved at load
                    // time and none has been saved since. Otherwise the flow goes on with the
                    // current store.
                    if (AppConfig.MULTIPLE_GEO_LOCATION_ENABLED && multipleGeoPending.not()) {
                        // No geo location chosen yet: let the user pick one first
                        if (AppConfig.getlocalMultipleGeoAppId(this).isNullOrEmpty()) {
                            finish()
                            startActivity(Intent(this, GeoLocationActivity::class.java))
                        } else {
                            startAppFlow()
                        }
                    } else {
                        startAppFlow()
                    }
                }
            } else {
                // Launching soon is checked first, so a store that is both launching soon and in
                // maintenance shows only the launching-soon dialog.
                if (FeatureFlags.isAppLaunchingSoon)
                    scheduleLaunchingSoon()
                else if (AppConfig.MAINTENANCE_MODE_ON)
                    scheduleMaintenanceDialog()
                else
                    scheduleStoreDeactivatedPopup()
            }
        } else {
            showInvalidStore()
        }
        maybeInitCleverTap()

    }

    /**
     * Sets initialized before any navigation attempt, so later calls only wait for the splash
     * timer. When native checkout is off, it navigates at once. Shopify stores reuse or create a
     * cart. Other platforms log in the stored customer. Every network result, success or failure,
     * ends in navigateToNextScreen.
     */
    private fun startAppFlow() {
        try {
            StringUtils.applyLocale(applicationContext)
            StringUtils.applyLocale(this)
            SessionManager.initialize()
            initialized = true
            updateCleverTapPreference()
            if (!FeatureFlags.nativeCheckoutEnabled) {
                navigateToNextScreen()
                return
            }
            // The comparison is exact and case-sensitive, so any other platform value goes on to
            // the customer login step.
            if (AppConfig.STORE_PLATFORM == "Shopify") {
                if (StoreUiHelper.isCartAvailable()) {
                    viewModel.fetchExistingCart(
                        {
                            navigateToNextScreen()
                            // Navigation is requested before the cart badge is refreshed, and the
                            // badge update is posted to the UI thread.
                            runOnUiThread { CartBadgeUpdater.updateBadge(this) }
                        },
                        { navigateToNextScreen() }
                    )
                    return
                }
                viewModel.createCart(
                    {
                        navigateToNextScreen()
                        runOnUiThread { CartBadgeUpdater.updateBadge(this) }
                    },
                    { navigateToNextScreen() }
                )
                return
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
            // If the exception happened before initialized was set, no navigation follows. If it
            // happened after, the pending splash timer can still navigate.
            return
        }
        // Other platforms: log the stored customer in before moving on
        try {
            // Both stored credentials must be non-empty. A successful login fills the current user
            // from the response JSON, and a failed one still moves on.
            val email: String = Prefs.getString("CustomerEmailPrefs")
            val password: String = Prefs.getString("CustomerPassword")
            if (email.isNotEmpty() && password.isNotEmpty()) {
                viewModel.loginCustomer(
                    LoginRequest(email, password, AppConfig.APP_ID),
                    { responseBody ->
                        UserSession.initCurrentUserForLogin(JSONObject(responseBody.string()))
                        navigateToNextScreen()
                    },
                    { navigateToNextScreen() }
                )
                return
            }
            navigateToNextScreen()
        } catch (e: Exception) {
            // Each nested catch logs and tries navigation once more. A third failure is only
            // logged, and the splash stays open.
            try {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
                navigateToNextScreen()
            } catch (e2: Exception) {
                try {
                    MyApplicationKt.logException(e2, true)
                    e2.printStackTrace()
                    navigateToNextScreen()
                } catch (e3: Exception) {
                    MyApplicationKt.logException(e3, true)
                    e3.printStackTrace()
                }
            }
        }
    }

    /**
     * Picks one destination in this order: pre-landing page, onboarding, a direct deep link, a
     * Branch link through HomeActivity, a notification target, then home.
     */
    private fun navigateToNextScreen() {
        // Returning here before the delay or before startAppFlow is not final: the delayed splash
        // callback calls this again once initialized is set.
        if (!splashDelayPassed || !initialized || navigated) return
        // Set before any destination is chosen, so every later call returns at the guard, even if
        // the code below throws.
        navigated = true
        StringUtils.applyLayoutDirection(this)
        if (FeatureFlags.onboardPageEnabled) {
            if (!DialogHelper.isPreLandingShown()) {
                val intent = Intent(this, PreLandingActivity::class.java)
                DialogHelper.BackNavigator.applyTransition(this)
                startActivity(intent)
                finish()
                return
            }
        }
        // A missing onboarding country selection sends the user to onboarding, and any pending
        // link or notification is then not opened from here.
        if (FeatureFlags.onboardingPreferencesEnabled && getOnboardingCountryCode().isEmpty()) {
            val intent = Intent(this, OnBoardingActivity::class.java)
            DialogHelper.BackNavigator.applyTransition(this)
            startActivity(intent)
            finish()
        } else {
            try {
                // A deepLinkUri set only by Branch does not enter this branch on a launch without
                // a link, because one of the three link sources is required.
                if (dataUri != null || urlExtra != null || deferredLinkUri != null) {
                    if (deepLinkUri != null) {
                        // A URI without a host gives null here and is treated as a non-Branch link.
                        val host: String = deepLinkUri!!.host ?: ""
                        // Branch links are resolved through the Branch session instead
                        if (!host.contains("app.link") && !host.contains("test-app.link")) {
                            NavigationUtils.openUri(deepLinkUri, this, this, "Deeplink", referringTitle)
                            finish()
                            deepLinkUri = null
                            return
                        }
                        // Starts HomeActivity with the data URI in a new task and clears the
                        // existing task, after starting the Branch session again with that URI.
                        initBranchSession(dataUri)
                        val intent = Intent(this, HomeActivity::class.java)
                        intent.data = dataUri
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        return
                    }
                }
                // A null notification type passes this check, and only the literal type "none"
                // falls through to home.
                if (hasNotificationName && notificationType != "none") {
                    val item = ActionItem()
                    item.setName(notificationName)
                    item.setType(notificationType)
                    item.setValue(notificationValue)
                    item.setSortparam(sortParam)
                    NavigationUtils.openDeepLink(this, this, item, "Notification")
                    finish()
                } else {
                    val intent = Intent(this, HomeActivity::class.java)
                    DialogHelper.BackNavigator.applyTransition(this)
                    startActivity(intent)
                    finish()
                }
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the stored onboarding country selection as text. An empty result means no country
     * has been chosen.
     */
    private fun getOnboardingCountryCode(): String {
        return PrefsStore.getValue("ONBOARDING_PAGE_SELECTED_COUNTRY_CODE", "").toString()
    }

    /**
     * The dialog is posted 200 ms later on the main looper and not shown from inside handleConfig.
     */
    private fun scheduleStoreDeactivatedPopup() {
        Handler(Looper.getMainLooper()).postDelayed({
            this.showStoreDeactivatedPopup()
        }, 200)
    }

    /**
     * Both texts use the translated labels, falling back to string resources. The inactive-store
     * message falls back to R.string.maintanence_message.
     */
    private fun showStoreDeactivatedPopup() {
        val dialog = MessageDialog()
        val labelStore = AppLabels
        dialog.show(
            this,
            StringUtils.fetchTranslation(
                labelStore.getPopupTitle(),
                resources.getString(R.string.popup_title_message)
            ),
            StringUtils.fetchTranslation(
                labelStore.getStoreInactiveMessage(),
                resources.getString(R.string.maintanence_message)
            ),
            true
        )
    }

    /**
     * Always closes the splash after the toast. In preview mode, the client profile screen is
     * opened first so another store id can be entered.
     */
    private fun showInvalidStore() {
        StoreUiHelper.showToast(
            this,
            resources.getString(R.string.enter_valid_storeid_message)
        )

        //if store in preview mode, then
        if (AppConfig.HAS_PREVIEW_MODE_ENABLED) {
            startActivity(
                Intent(
                    this,
                    ClientProfileActivityKt::class.java
                )
            )
        }

        finish()

    }

    private fun scheduleMaintenanceDialog() {
        Handler(Looper.getMainLooper()).postDelayed({
            this.showMaintenancePopup()
        }, 200)
    }

    /**
     * Shows the maintenance message without a title, with the translated label falling back to the
     * string resource.
     */
    private fun showMaintenancePopup() {
        val dialog = MessageDialog()
        dialog.show(
            this,
            "",
            StringUtils.fetchTranslation(
                AppLabels.getMaintenanceMessage(),
                resources.getString(
                    R.string.maintanence_message
                )
            ),
            true
        )
    }

    private fun scheduleLaunchingSoon() {
        Handler(Looper.getMainLooper()).postDelayed({
            this.showLaunchingSoonDialog()
        }, 200)
    }

    /**
     * Shows the launching-soon message without a title, with the translated label falling back to
     * R.string.str_app_launching_soon.
     */
    private fun showLaunchingSoonDialog() {
        val dialog = MessageDialog()
        dialog.show(
            this,
            "",
            StringUtils.fetchTranslation(
                AppLabels.getLaunchingSoonMessage(),
                getString(R.string.str_app_launching_soon)
            ),
            true
        )
    }

    /**
     * On API 28 and above, it reads longVersionCode truncated to Int, and versionCode below that.
     * Example: version 41 with minVersion 42 shows the update dialog and returns true, which stops
     * handleConfig. Missing "forcedupdate" keys throw, are logged, and return false, so startup
     * goes on.
     */
    private fun checkForcedUpdate(): Boolean {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val currentVersionCode: Int =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    pInfo.versionCode
                }
            if (AppConfig.SHOULD_FORCE_UDPATE && !AppConfig.HAS_PREVIEW_MODE_ENABLED) {
                val parentObject: JSONObject = FeatureFlags.addonConfigJson
                if (currentVersionCode < parentObject.getJSONObject("forcedupdate")
                        .getInt("minVersion")
                ) {
                    val forceUpdateDialog = MessageDialog()
                    forceUpdateDialog.showConfirmation(
                        this@SplashActivityKt,
                        resources.getString(R.string.popup_title_message),
                        parentObject.getJSONObject("forcedupdate").getString("message")
                    )
                    forceUpdateDialog.setCallback(object : MessageDialog.AlertDialogCallback {
                        override fun onPositive() {
                            // The store page is built from AppConfig.PACKAGE_NAME and not from
                            // this process's packageName.
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + AppConfig.PACKAGE_NAME)
                            )
                            startActivity(intent)
                        }

                        override fun onNegative() {}
                    })
                    // Closing the dialog is handled by ForceUpdateDismissListener, created with
                    // this activity.
                    forceUpdateDialog.setDismissCallback(ForceUpdateDismissListener(this))
                    return true
                }
            }
        } catch (e: Exception) {
            MyApplicationKt.logException(e, true)
            e.printStackTrace()
        }
        return false
    }

    /**
     * Registers the FCM token with the default CleverTap instance and creates a notification
     * channel whose id is the app id and whose name is the app name.
     */
    private fun registerCleverTapUser(fcmToken: String) {
        if (FeatureFlags.cleverTapEnabled) {
            val clevertapDefaultInstance =
                CleverTapAPI.getDefaultInstance(applicationContext)
            clevertapDefaultInstance!!.pushFcmRegistrationId(fcmToken, true)
            CleverTapAPI.createNotificationChannel(
                applicationContext,
                AppConfig.APP_ID,
                AppConfig.APP_NAME,
                "",
                5,
                true
            )
        }
    }

    /**
     * Stores true only when CleverTap is enabled both in AppConfig and in the remote feature
     * flags. It is written again on every startAppFlow.
     */
    fun updateCleverTapPreference() {
        if (AppConfig.IS_CLEVERTAP_ENABLED && FeatureFlags.cleverTapEnabled) {
            PrefsStore.putValue("IS CLEVERTAP ENABLED", true)
        } else {
            PrefsStore.putValue("IS CLEVERTAP ENABLED", false)
        }
    }

    /**
     * Skips only when a referrer was already read and Growlytics is off, so with Growlytics on the
     * referrer is queried on every launch. Only an OK response records the check, so other
     * responses retry next launch. The referrer is read before endConnection, which needs the
     * connection still open.
     */
    private fun initInstallReferrer() {
        if (getPreferences(MODE_PRIVATE).getBoolean(checkedInstallReferrerKey, false) && !FeatureFlags.GrowlyticsEnabled) {
            return
        }
        referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    sendInstallReferrer()
                    getPreferences(MODE_PRIVATE).edit()
                        .putBoolean(checkedInstallReferrerKey, true).apply()

                    initGrowlyticsReferrer()
                    referrerClient.endConnection()

                } else {
                    referrerClient.endConnection()
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    /**
     * Requests the Firebase token whatever the CleverTap flag says, then reports the install
     * referrer to Growlytics. It must run while referrerClient is connected.
     */
    fun initGrowlyticsReferrer() {
        if (FeatureFlags.GrowlyticsEnabled) {
            maybeInitCleverTapSafe()
            val s = installReferrerString
            val gt = GrowlyticsTracker()
            gt.trackInstall(this, s)
        }
    }

    /**
     * Reads the referrer through the live client connection each time it is accessed.
     */
    val installReferrerString: String
        get() {
            val response: ReferrerDetails = referrerClient.installReferrer
            return response.installReferrer.toString()
        }

    /**
     * Reports the raw referrer string to Analytics. It needs an open connection, like
     * installReferrerString.
     */
    private fun sendInstallReferrer() {
        val referrer: ReferrerDetails = referrerClient.installReferrer
        val s: String = referrer.installReferrer
        Analytics.trackInstallReferrer(s)
    }


    /**
     * Token registration after the config runs only when CleverTap is enabled. Growlytics can
     * request the token separately.
     */
    private fun maybeInitCleverTap() {
        if (FeatureFlags.cleverTapEnabled)
        {
            maybeInitCleverTapSafe()
        }

    }

    /**
     * Gets the Firebase instance id asynchronously. A failed task or null token is ignored. A
     * token is sent to Growlytics and to CleverTap, each only if its own flag is on. This can run
     * twice in one launch.
     */
    fun maybeInitCleverTapSafe() {
        try {
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                    override fun onComplete(task: Task<InstanceIdResult>) {
                        if (!task.isSuccessful) {
                            return
                        }
                        val token = task.result?.token
                        if (token != null) {
                            sendFirebaseToken(token)
                            registerCleverTapUser(token)
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendFirebaseToken(token: String) {
        if (FeatureFlags.GrowlyticsEnabled) {
            val gt = GrowlyticsTracker()
            gt.updatePushToken(token)
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Closes the splash directly. Timers already posted stay queued.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * storedUrl holds the last link string that opened a splash, shared by all instances. It stays
     * empty until a launch with intent data.
     */
    companion object {
        var storedUrl: String = ""

        /** The review sources whose form the product page opens, as the store's settings list them. */
        val reviewFormSources: List<String>
            get() = FeatureFlags.reviewFormSources
    }

}
