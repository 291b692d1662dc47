/*
 * Application class that starts crash reporting, push notifications, analytics and localization
 * when the process starts, and holds process-wide singletons in its companion object. onCreate
 * stores the instance in the companion before anything else, so companion helpers that dereference
 * it with !! only work after that point. The companion lazily builds a Firebase database on a
 * secondary app and a Shopify GraphClient, then caches both for reuse, and it gates error reports
 * to Sentry behind feature flags. Opened push notifications and app returns to the foreground both
 * lead to the splash activity, with notification data passed as intent extras.
 */
package com.qualaro.robin.kotlin

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.clevertap.android.sdk.ActivityLifecycleCallback
import com.clevertap.android.sdk.CleverTapAPI
import com.clevertap.android.sdk.pushnotification.CTPushNotificationListener
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import com.shopify.buy3.GraphClient
import com.shopify.buy3.HttpCachePolicy
import com.qualaro.robin.kotlin.session.ActionLogger
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt
import com.qualaro.robin.storage.DatabaseHelper
import com.qualaro.utils.Analytics
import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession
import io.branch.referral.Branch
import io.intercom.android.sdk.Intercom
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import java.sql.Date
import java.sql.Timestamp
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject

class MyApplicationKt : MultiDexApplication(), CTPushNotificationListener {

    /**
     * Wraps both the base context and the application context so resources follow the chosen
     * locale; attachBaseContext, getApplicationContext and onConfigurationChanged all go through
     * it.
     */
    private var localizationDelegate = LocalizationApplicationDelegate(this)
    /**
     * Set only through setRobinSettings; nothing in this class assigns it, so it stays null until
     * another caller does.
     */
    private var robinSettings: DatabaseHelper? = null
    private var appEventsLogger: AppEventsLogger? = null
    /**
     * Created lazily by getAnalyticsTracker and then reused.
     */
    private var primaryTracker: Tracker? = null
    /**
     * Kept separate from primaryTracker, because only this one turns on automatic activity
     * tracking.
     */
    private var autoTracker: Tracker? = null
    private val intercomAppId = "YOUR_INTERCOM_API_KEY"
    private val intercomApiKey = "YOUR_INTERCOM_APP_ID"

    companion object {
        /**
         * Created on the first call to getFirebaseDatabase and reused after that.
         */
        private var firebaseDatabase: FirebaseDatabase? = null
        /**
         * Assigned near the end of onCreate's try block. If an earlier step there throws, it is
         * never set, and reading it throws UninitializedPropertyAccessException.
         */
        lateinit var mFirebaseAnalytics: FirebaseAnalytics
        private var googleAnalytics: GoogleAnalytics? = null
        /**
         * Both this and app are set to the same instance in onCreate. getInstance,
         * isNetworkAvailable and getFirebaseDatabase read this one, while getPreferences and
         * getOrCreateGraphClient read app.
         */
        private var currentApplication: MyApplicationKt? = null
        private var graphClient: GraphClient? = null
        private var app: MyApplicationKt? = null

        /**
         * Sends nothing unless showException is true and either the Sentry flag or preview mode is
         * on. The tags are set on Sentry's global scope, so they also stay attached to later
         * events.
         */
        fun logException(e: Exception, showException: Boolean) {
            if (showException) {
                if (FeatureFlags.androidSentry || AppConfig.HAS_PREVIEW_MODE_ENABLED) {
                    Sentry.setTag("APP_ID", AppConfig.APP_ID)
                    Sentry.setTag("APP_NAME", AppConfig.APP_NAME)
                    Sentry.setTag("QUALARO_VERSION", AppConfig.QUALARO_VERSION)
                    if (UserSession.getCurrentUser() != null) {
                        Sentry.setTag("USER_ID", UserSession.getCurrentUser().id)
                    }

                    Sentry.captureException(e)
                }
            }
        }
        
        /**
         * Same gate and tags as logException, but it accepts any Throwable, so Errors can be
         * reported too.
         */
        fun logThrowable(throwable: Throwable, showException: Boolean) {
            if (showException) {
                if (FeatureFlags.androidSentry || AppConfig.HAS_PREVIEW_MODE_ENABLED) {
                    Sentry.setTag("APP_ID", AppConfig.APP_ID)
                    Sentry.setTag("APP_NAME", AppConfig.APP_NAME)
                    Sentry.setTag("QUALARO_VERSION", AppConfig.QUALARO_VERSION)
                     if (UserSession.getCurrentUser() != null) {
                         Sentry.setTag("USER_ID", UserSession.getCurrentUser().id)
                     }

                    Sentry.captureException(throwable)
                }
            }
        }

        @JvmStatic
        fun reportException(e: Exception, showException: Boolean) {
            if (showException) {
                if (FeatureFlags.androidSentry || AppConfig.HAS_PREVIEW_MODE_ENABLED) {
                    Sentry.setTag("APP_ID", AppConfig.APP_ID)
                    Sentry.setTag("APP_NAME", AppConfig.APP_NAME)
                    Sentry.setTag("QUALARO_VERSION", AppConfig.QUALARO_VERSION)
                    if (UserSession.getCurrentUser() != null) {
                        Sentry.setTag("USER_ID", UserSession.getCurrentUser().id)
                    }

                    Sentry.captureException(e)
                }
            }
        }

        /**
         * Uses the live Firebase settings from AppConfig to create an extra FirebaseApp named
         * "secondary" and takes the database from that app. If currentApplication is still null,
         * the !! throws.
         */
        fun getFirebaseDatabase(): FirebaseDatabase {
            if (firebaseDatabase == null) {
                val options = FirebaseOptions.Builder()
                    .setApplicationId(AppConfig.LIVE_FIREBASE_APPLICATION_ID)
                    .setApiKey(AppConfig.LIVE_FIREBASE_API_KEY)
                    .setDatabaseUrl(AppConfig.LIVE_FIREBASE_CHAT_LINK)
                    .build()

                FirebaseApp.initializeApp(currentApplication!!, options, "secondary");

                val secondApp = FirebaseApp.getInstance("secondary");
                firebaseDatabase = FirebaseDatabase.getInstance(secondApp)
                // Firebase allows persistence to be enabled only before the instance is used in
                // any other way, so it is set right after creation.
                firebaseDatabase!!.setPersistenceEnabled(true)
            }
            return firebaseDatabase!!
        }

        fun getGraphClient(): GraphClient? {
            return graphClient
        }

        fun getInstance(): MyApplicationKt {
            return currentApplication!!
        }

        fun getOrCreateGraphClient(): GraphClient {
            // Returns the cached client once one exists, so the HTTP client and cache below are
            // built only on the first call.
            if (getGraphClient() != null) return getGraphClient() as GraphClient
            // Logging level NONE keeps the interceptor in the chain but makes it write nothing.
            val logInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE)
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(logInterceptor)
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(1, TimeUnit.MINUTES)
                .readTimeout(1, TimeUnit.MINUTES)
                .callTimeout(1, TimeUnit.MINUTES)
                .build()
            setGraphClient(
                (GraphClient.build(
                    app!!.applicationContext,
                    AppConfig.SHOPIFY_DOMAIN,
                    AppConfig.SHOPIFY_STOREFRONT_ACCESSTOKEN
                ) {
                    this.httpClient = okHttpClient
                    httpCache(getInstance().applicationContext.cacheDir) {
                        // 10 × 1024 × 1024 = 10,485,760 bytes of disk cache inside the app's cache
                        // directory.
                        cacheMaxSizeBytes = 10L * 1024 * 1024 // 10 Mb
                        // Requests try the network first, and a cached response is treated as
                        // valid for one minute.
                        defaultCachePolicy = HttpCachePolicy.Default.NETWORK_FIRST.expireAfter(1, TimeUnit.MINUTES)
                    }
                })
            )
            return getGraphClient()!!
        }

        /**
         * Returns true only when the active network is usable. It returns false when there is no
         * ConnectivityManager, no active network, or any exception.
         */
        fun isNetworkAvailable(): Boolean {
            val connectivityManager =
                currentApplication!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            var result = false
            try {
                // On API 23 and above, the answer is whether the active network has
                // NET_CAPABILITY_VALIDATED, meaning the system confirmed it reaches the internet,
                // not only that a link exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    var actNw: NetworkCapabilities? = null
                    if (connectivityManager != null)
                        actNw = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    result = if (actNw != null) {
                        when {
                            actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> true
                            else -> false
                        }
                    } else {
                        false
                    }
                } else {
                    // On older APIs it falls back to NetworkInfo, which also counts a network that
                    // is still connecting as available.
                    var info: NetworkInfo? = null
                    if (connectivityManager != null)
                        info = connectivityManager.getActiveNetworkInfo()
                    if (info != null)
                        result = info.isConnectedOrConnecting

                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return result
        }

        // Opens the splash screen again while the add-on configuration is not loaded
        fun showSplashIfConfigMissing() {
            try {
                // Returns early only when both the add-on config and its JSON are present; if
                // either is null, the splash is launched.
                if (AppConfig.ADD_ON_CONFIG != null && FeatureFlags.addonConfigJson != null) {
                    return
                }
                val tempIntent = Intent(currentApplication, SplashActivityKt::class.java)
                // The activity is started from the application context rather than from an
                // activity, so Android requires FLAG_ACTIVITY_NEW_TASK here.
                tempIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                currentApplication?.startActivity(tempIntent)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        fun setGraphClient(graphClient: GraphClient?) {
            this.graphClient = graphClient
        }

        fun getPreferences(): SharedPreferences {
            return app!!.getSharedPreferences("ROBIN_QUALARO", Context.MODE_PRIVATE)
        }


    }

    /**
     * Registered on ProcessLifecycleOwner at the end of onCreate. Its events describe the whole
     * app going to the foreground or background, not single activities.
     */
    class AppLifecycleListener : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {
            // app moved to background
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            // Every return to the foreground checks the add-on config again and reopens the splash
            // if it is missing.
            MyApplicationKt.showSplashIfConfigMissing()
        }
    }

    /**
     * Required by CTPushNotificationListener. The payload is ignored.
     */
    override fun onNotificationClickedPayloadReceived(payload: HashMap<String, Any>?) {
    }

    private fun handleNotificationOpened(result: OSNotificationOpenedResult) {
        val action = result.action.type
        val data: JSONObject? = result.notification.additionalData
        // Only taps on a notification action button are logged, using that button's action id.
        if (action == OSNotificationAction.ActionType.ActionTaken) {
            ActionLogger.logAction(javaClass.simpleName, result.action.actionId)
        }

        if (data != null) {
            try {
                // The "name" key is required: if it is absent, getString throws JSONException and
                // the catch below skips the launch. If it is present but empty, nothing is
                // launched either.
                if (data.getString("name").length > 0) {

                    if (data.has("campaign_id")) {
                        try {
                            AppConfig.setNotificationCampaignId(
                                getApplicationContext(),
                                data.getString("campaign_id")
                            )

                            // the campaign id time is set six hours ahead
                            val now = Timestamp(System.currentTimeMillis())
                            // Date(now.time).time equals now.time, so the stored value is the
                            // current time plus 6 × 60 × 60 × 1000 = 21,600,000 ms.
                            val updatedTime = Date(now.time).time + (6 * 60 * 60 * 1000)
                            AppConfig.setNotificationCampaignIdTime(
                                getApplicationContext(),
                                updatedTime
                            )
                        } catch (e: Exception) {
                            logException(e, true)
                            e.printStackTrace()
                        }
                    }

                    // Example: data {"name":"a","type":"b","sort":"c"} produces extras name=a,
                    // type=b and sort=c. If "type" is missing, getString throws here, after the
                    // campaign id has already been saved, so no activity starts.
                    val intent = Intent(
                        this, SplashActivityKt::class.java
                    )
                    intent.putExtra("name", data.getString("name"))
                    intent.putExtra("type", data.getString("type"))


                    if (data.has("value")) {
                        intent.putExtra("value", data.getString("value"))
                    }
                    if (data.has("sort")) {
                        intent.putExtra("sort", data.getString("sort"))
                    }

                    if (data.has("sortParam")) {
                        intent.putExtra("sortParam", data.getString("sortParam"))
                    }
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            } catch (e: JSONException) {
                logException(e, true)
                e.printStackTrace()
            }

        }
    }

    private fun handleNotificationDisplay(notification: OSNotificationReceivedEvent) {
        // Completes the event with the unchanged notification, so a notification received while
        // the app is in the foreground is still shown as sent.
        notification.complete(notification.notification)
    }

    // Prints the uncaught error and terminates the process
    private fun exitProcess(error: Throwable): Nothing {
        error.printStackTrace()
        kotlin.system.exitProcess(1)
    }

    private fun getOneSignalAppId(): String {
        return try {
            val ai =
                getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            val bundle = ai.metaData
            // If the manifest has no "onesignal_app_id" entry, String.valueOf turns the null into
            // the text "null". If metaData itself is null, the NullPointerException is caught and
            // an empty string is returned.
            java.lang.String.valueOf(bundle.get("onesignal_app_id"))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            ""
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(localizationDelegate.attachBaseContext(base))
    }

    override fun getApplicationContext(): Context {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    @Synchronized
    fun getAnalyticsTracker(): Tracker? {
        // Synchronized on this instance so concurrent callers cannot each create a tracker. It
        // returns null until onCreate has set googleAnalytics and while ANALYTIC_KEY is empty, and
        // later calls retry the creation.
        if (primaryTracker == null && googleAnalytics != null) {
            if (AppConfig.ANALYTIC_KEY.isNotEmpty()) {
                primaryTracker = googleAnalytics!!.newTracker(AppConfig.ANALYTIC_KEY)
            }
        }
        return primaryTracker
    }

    @Synchronized
    fun getAutoAnalyticsTracker(): Tracker? {
        // Builds a second tracker with the same key as getAnalyticsTracker, with automatic
        // activity tracking enabled.
        if (autoTracker == null && googleAnalytics != null) {
            if (AppConfig.ANALYTIC_KEY.isNotEmpty()) {
                autoTracker = googleAnalytics!!.newTracker(AppConfig.ANALYTIC_KEY)
                autoTracker!!.enableAutoActivityTracking(true)
            }
        }
        return autoTracker
    }

    fun getAppEventsLogger(): AppEventsLogger? {
        return appEventsLogger
    }

    fun getRobinSettings(): DatabaseHelper? {
        return robinSettings
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the delegate apply the selected locale again after a system configuration change.
        localizationDelegate.onConfigurationChanged(this)
    }

    override fun onCreate() {
        // Registered before super.onCreate, so the lifecycle callbacks are in place before any
        // activity is created.
        ActivityLifecycleCallback.register(this)
        super.onCreate()
        // Installed before the rest of startup, so a crash during the steps below also goes
        // through exitProcess.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> exitProcess(error) }
        // Must come before any companion helper that uses currentApplication or app with !!.
        currentApplication = this
        app = this
        val cleverTap = CleverTapAPI.getDefaultInstance(applicationContext)
        cleverTap?.setCTPushNotificationListener(this)
        // The outer try covers all remaining steps. An exception in any one of them skips every
        // later step, including setting googleAnalytics, mFirebaseAnalytics and the lifecycle
        // observer.
        try {
            AppConfig.loadConstants(this);

            try {
                // Sentry setup has its own try, so if it fails, push, analytics and the other SDKs
                // still start.
                SentryAndroid.init(this) { options ->
                    options.setEnableAutoSessionTracking(true)
                    // The before-send callback returns each event unchanged, so nothing is
                    // filtered out.
                    options.setBeforeSend { event, _ -> event }
                }
                Sentry.setTag("APP_ID", AppConfig.APP_ID)
                Sentry.setTag("APP_NAME", AppConfig.APP_NAME)
                Sentry.setTag("QUALARO_VERSION", AppConfig.QUALARO_VERSION)
                 if (UserSession.getCurrentUser() != null) {
                     Sentry.setTag("USER_ID", UserSession.getCurrentUser().id)
                 }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            OneSignal.initWithContext(this);
            // Uses the manifest value read by getOneSignalAppId, which can be "null" or empty, as
            // described there.
            OneSignal.setAppId("" + getOneSignalAppId());

            OneSignal.setNotificationOpenedHandler { result -> handleNotificationOpened(result) }
            // With this setting, the device is unsubscribed from push when the user turns off
            // notifications for the app.
            OneSignal.unsubscribeWhenNotificationsAreDisabled(true)
            OneSignal.setNotificationWillShowInForegroundHandler { event -> handleNotificationDisplay(event) }

            Analytics.initialize(this, this);

            // Intercom is started only in preview mode.
            if (AppConfig.HAS_PREVIEW_MODE_ENABLED) {
                Intercom.initialize(
                    this,
                    intercomAppId,
                    intercomApiKey
                )
            }

            if (FeatureFlags.branchSDKEnabled) {
                Branch.getAutoInstance(this)
            }

            // Facebook app events are activated only when a Facebook app id is configured.
            if (AppConfig.FACEBOOK_SDK_APPID.isNotEmpty()) {
                AppEventsLogger.activateApp(this)
            }

            googleAnalytics = GoogleAnalytics.getInstance(this)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            // Registered last, so the foreground check in AppLifecycleListener runs only if every
            // step above succeeded.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(AppLifecycleListener())
        } catch (error: Exception) {
            logException(error, true)
            error.printStackTrace()
        }

    }

    /**
     * Only way appEventsLogger is assigned; getAppEventsLogger returns null until this is called.
     */
    fun setAppEventsLogger(appEventsLogger: AppEventsLogger?) {
        this.appEventsLogger = appEventsLogger
    }

    fun setRobinSettings(prefs: DatabaseHelper?) {
        this.robinSettings = prefs
    }
}
