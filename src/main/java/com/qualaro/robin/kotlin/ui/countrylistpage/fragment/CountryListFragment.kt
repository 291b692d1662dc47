/*
 * Lists the countries of a SupportedLanguage, read from the host activity's intent, and turns a
 * tap into a country switch. A tap while online shows a non-cancelable progress dialog, stores the
 * country code and calls selectCountry. selectCountry fetches the app config asynchronously. On
 * success it parses the response, saves the country's currency, initializes analytics, hides the
 * dialog and replaces the host with HomeActivity. On error it only hides the dialog. The
 * loadingDialog field is the state shared by showLoadingDialog and hideLoadingDialog, so the
 * dialog must be shown before the fetch and is hidden only from the callbacks.
 */
package com.qualaro.robin.kotlin.ui.countrylistpage.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pnikosis.materialishprogress.ProgressWheel
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as crashLogger
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import app.core.model.Country
import com.qualaro.robin.kotlin.data.remote.models.onboarding.SupportedLanguage
import com.qualaro.robin.kotlin.views.countrylist.adapter.CountryListAdapter
import com.qualaro.robin.kotlin.session.Session.FontConfig
import com.qualaro.robin.network.ApiCallback
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.ProductParser2
import com.qualaro.robin.storage.Prefs
import com.qualaro.utils.Analytics
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontTextView
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import org.json.JSONObject

class CountryListFragment : Fragment() {

    /**
     * Held as the base adapter type, so it is cast back to CountryListAdapter to attach the click
     * listener.
     */
    private var adapter: RecyclerView.Adapter<CountryListAdapter.ViewHolder>? = null
    private var loadingDialog: AlertDialog? = null

    private fun setupRecyclerView(v: View) {
        try {
            // Despite the name, this is the host activity's intent, not the fragment's arguments
            // Bundle.
            val arguments = requireActivity().intent
            val supportedLanguage =
                arguments.getSerializableExtra(FontConfig.OnBoarding.supportedLanguageKey()) as SupportedLanguage
            val list = supportedLanguage.countryList

            adapter = CountryListAdapter(list, requireContext())

            (adapter as CountryListAdapter).setOnCountryClickListener { country ->
                val activity = context as Activity
                if (StoreUiHelper.isNetworkAvailable(activity)) {
                    showLoadingDialog()
                    // The listener's country must be non-null here, or the !! throws inside the
                    // click handler.
                    selectCountry(country!!)
                    // This is written right after the async fetch starts, so the code is stored
                    // even if that fetch later fails.
                    PrefsStore.putString(
                        "ONBOARDING_PAGE_SELECTED_COUNTRY_CODE",
                        country.countryCode.toString()
                    )
                } else {
                    // When offline, no dialog is shown and no fetch is made; the user stays on the
                    // list.
                    StoreUiHelper.showNoInternetDialog(context as Activity, null, "")
                }
            }

            // Both lookups use safe calls, so a layout without this id simply leaves the list
            // unconfigured.
            v.findViewById<RecyclerView>(ViewIds.countryList)
                ?.layoutManager = LinearLayoutManager(activity)

            v.findViewById<RecyclerView>(ViewIds.countryList)
                ?.adapter = adapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showLoadingDialog() {
        try {
            // Returns early when a dialog is already up, so repeated taps don't stack several
            // dialogs.
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                return
            }
            val inflater =
                requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.template_progress_popup, null, false)
            val loadingtextview =
                layout.findViewById<FontTextView>(R.id.loading_textview)
            loadingtextview.visibility = View.GONE
            try {
                val wheel =
                    layout.findViewById<ProgressWheel>(R.id.template_progress_wheel)
                // A light primary color is used for the wheel directly; otherwise the primary text
                // color is used. An unparsable color string lands in the inner catch and leaves
                // the wheel's default color.
                if (StoreUiHelper.isLightColor(Color.parseColor(AppConfig.PRIMARY_COLOR))) {
                    wheel.setBarColor(Color.parseColor(AppConfig.PRIMARY_COLOR))
                } else {
                    wheel.setBarColor(Color.parseColor(AppConfig.PRIMARY_TEXT_COLOR))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
            dialog.setView(layout)
            // Not cancelable, so only hideLoadingDialog, called from the fetch callbacks, removes
            // it.
            dialog.setCancelable(false)
            loadingDialog = dialog.create()
            loadingDialog!!.show()
        } catch (e: Exception) {
            crashLogger.logException(e, true)
            e.printStackTrace()
        }
    }

    private fun hideLoadingDialog() {
        try {
            // The null and isShowing checks make this a no-op when no dialog was ever shown or it
            // is already gone.
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        } catch (e: Exception) {
            crashLogger.logException(e, true)
            e.printStackTrace()
        }
    }

    fun selectCountry(country: Country) {
        try {
            // A detached fragment has a null context, so this cast throws and the outer catch
            // skips the fetch.
            val activity = context as Activity
            if (!activity.isFinishing) {
                StringUtils.clearCache()
                ApiClient.fetchAppConfig(
                    object : ApiCallback<JSONObject?> {

                        override fun onSuccess(response: JSONObject?) {
                            ProductParser2.handleResponse(response, context)
                            val currencyFormat: String? = country.currency_format
                            // Currency is saved only when both format and code are present;
                            // otherwise previously stored values remain.
                            if (currencyFormat != null) {
                                val currencyCode: String? = country.currency_code
                                if (currencyCode != null) {
                                    saveCurrency(currencyFormat, currencyCode)
                                }
                            }
                            Analytics.initialize(requireContext())
                            hideLoadingDialog()
                            val i = Intent(context, HomeActivity::class.java)
                            // The host is finished after starting HomeActivity, so Back does not
                            // return to the country list.
                            context!!.startActivity(i)
                            (context as Activity).finish()
                        }

                        override fun onError(errorMessage: String) {
                            // Only the dialog is removed; the user stays on the list and can tap a
                            // country again.
                            hideLoadingDialog()
                        }
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun saveCurrency(currencyFormat: String, currencyCode: String) {
        // The code is set in memory on FeatureFlags and also persisted, together with the format,
        // under two Prefs keys.
        FeatureFlags.isoCurrencyCode = currencyCode
        Prefs.putString(
            "selected_currency_format",
            currencyFormat
        )
        Prefs.putString(
            "selected_currency_code",
            currencyCode
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val temp: View = inflater.inflate(R.layout.fragment_country_list, container, false)
        // The list is wired to the freshly inflated view before it is returned, because the
        // fragment's own view is not yet available.
        setupRecyclerView(temp)
        return temp
    }
}
