/*
 * Shows a list of client apps and lets the user search them by store name or by app id, then opens
 * a profile for the chosen app. onCreate attaches ClientListAdapter to the RecyclerView, loads the
 * full list through PreviewViewModel and reads the saved sort and search modes from PrefsStore. A
 * TextWatcher on the search field switches between the full list and search results on each edit.
 * The filterType and searchType fields are written by the choice dialogs and read by the watcher.
 * Picking an app syncs its version fields, loads its details, saves it, opens the profile screen
 * and finishes this one.
 */
package com.qualaro.robin.kotlin.ui.preview.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.mvvm.factory.ContextViewModelFactory
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.data.viewmodel.PreviewViewModel
import com.qualaro.robin.kotlin.feature.clients.adapter.ClientListAdapter
import com.qualaro.robin.kotlin.ui.clientprofile.activity.ClientProfileActivityKt
import com.qualaro.robin.kotlin.session.DialogHelper.BackNavigator
import app.core.model.AppConfig
import io.intercom.android.sdk.Intercom
import java.util.Collections

class PreviewSearchListActivity : AppCompatActivity(), LifecycleObserver {
    /**
     * Assigned in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var clientListAdapter: ClientListAdapter
    /**
     * 0 sorts store-name results by name and 1 sorts them by live version, highest first. The
     * value is the position picked in filterOptions.
     */
    var filterType = 0
    /**
     * 0 searches by store name and 1 by app id. The value is the position picked in searchOptions.
     */
    var searchType = 0

    private val filterTitle = "Select Filter"
    /**
     * The order of these labels sets the stored values, because the dialog saves the position of
     * the clicked item.
     */
    private val filterOptions = arrayOf("Alphabetical", "Live Latest Version")
    private val searchTitle = "Select Search"
    private val searchOptions = arrayOf("Store Name", "App Id")
    /**
     * Created on first use, which is the loadClients call in onCreate.
     */
    private val viewModel: PreviewViewModel by lazy {
        ViewModelProvider(this, ContextViewModelFactory(this))
            .get(PreviewViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_search_list)
        // Runs when a row is chosen. It changes the selected AppInfo in place so the top-level and
        // nested copies of each field agree before the details are loaded.
        clientListAdapter = ClientListAdapter(this) { selectedAppInfo: AppInfo ->
            // Fill empty top-level fields from the nested ones, otherwise copy them down
            if (selectedAppInfo.android_link.isEmpty()) {
                selectedAppInfo.android_link = selectedAppInfo.links.android
            } else {
                selectedAppInfo.links.android = selectedAppInfo.android_link
            }
            if (selectedAppInfo.live_android.isEmpty()) {
                selectedAppInfo.live_android = selectedAppInfo.qualaro_version.live_android
            } else {
                selectedAppInfo.qualaro_version.live_android = selectedAppInfo.live_android
            }
            if (selectedAppInfo.sneakpeek_android.isEmpty()) {
                selectedAppInfo.sneakpeek_android = selectedAppInfo.qualaro_version.sneakpeek_android
            } else {
                selectedAppInfo.qualaro_version.sneakpeek_android = selectedAppInfo.sneakpeek_android
            }
            // Saving the app and opening the profile happen only inside the loadAppDetails
            // callback.
            viewModel.loadAppDetails(selectedAppInfo) {
                viewModel.saveSelectedApp(selectedAppInfo)
                openClientProfile(selectedAppInfo)
            }
        }
        // The layout manager is set before the adapter so the list can lay out its rows.
        findViewById<RecyclerView>(ViewIds.rvClientList).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(ViewIds.rvClientList).adapter = clientListAdapter
        // Loads the full list at startup. The column headers appear only if that list is not
        // empty.
        loadClients()
        // The cast throws if the stored value is not an Int. A missing value falls back to 0,
        // which means sort by name and search by store name.
        filterType = PrefsStore.get(getString(R.string.client_list_filter), 0) as Int
        searchType = PrefsStore.get(getString(R.string.client_list_search), 0) as Int
        findViewById<TextInputEditText>(ViewIds.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Empty text hides the list here; the check at the end of this method then
                // restores the full list.
                if (findViewById<TextInputEditText>(ViewIds.etSearch).text.toString() == "") {
                    findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.GONE
                } else {
                    // searchType is read on every edit, so a mode picked in the dialog applies
                    // from the next keystroke.
                    when (searchType) {
                        0 -> {
                            // The success callback gets a holder whose value is the result list.
                            // The code forces that value to be non-null with !!.
                            viewModel.searchByStoreName(s.toString(),{
                                // Removing the filter drawable and its touch handler stops taps on
                                // the field from opening the sort dialog while results are shown.
                                updateFilterIcon(false)
                                setClearTouchEnabled(false)
                                clientListAdapter.setViewType(false)
                                findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.VISIBLE
                                findViewById<MaterialTextView>(ViewIds.tvListHeader).visibility = View.GONE
                                findViewById<MaterialTextView>(ViewIds.tvVersionHeader).visibility = View.GONE
                                if (filterType == 1) {
                                    // This string sort puts versions in descending order, but the
                                    // numeric sort below then rebuilds the list.
                                    Collections.sort(it.value!!
                                    ) { appInfo: AppInfo, t1: AppInfo -> t1.qualaro_version.live_android.compareTo(appInfo.qualaro_version.live_android) }
                                    val hashMap = HashMap<AppInfo, Int>()
                                    for (appInfo in it.value!!) {
                                        // Turn the live version into a number; three digits get a padding zero
                                        var str = appInfo.qualaro_version.live_android.replace(".", "")
                                        if (str.isEmpty()) str = "0"
                                        if (str.length == 3) str =
                                            str.substring(0, 2) + '0' + str.substring(
                                                2,
                                                str.length
                                            )
                                        hashMap[appInfo] = str.toInt()
                                    }
                                    // Results that are equal AppInfo keys merge into one entry in
                                    // the map. sortedBy is stable and toMap keeps that order, so
                                    // reversing the list gives the highest number first.
                                    val sortedApps = hashMap.toList().sortedBy { (_, value) -> value }
                                        .toMap()
                                        .keys.toMutableList()
                                    Collections.reverse(sortedApps)
                                    clientListAdapter.updateList(sortedApps)
                                } else {
                                    // compareTo is case-sensitive, so names in uppercase sort
                                    // before names in lowercase.
                                    Collections.sort(
                                        it.value!!
                                    ) { x: AppInfo, y: AppInfo -> x.name.compareTo(y.name) }
                                    clientListAdapter.updateList(it.value!!)
                                }
                                // If the field was cleared before this callback ran, the search
                                // results are replaced by the full list.
                                if (findViewById<TextInputEditText>(ViewIds.etSearch).text!!.isEmpty()) {
                                    updateFilterIcon(true)
                                    setClearTouchEnabled(true)
                                    loadClients()
                                }
                            },{
                                    findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.GONE

                            })

                        }
                        // An app id search runs only when the text is exactly 5 characters long.
                        // Shorter or longer input sends no request.
                        1 -> if (s.length == 5) {
                            searchApps(s.toString())
                        }
                    }
                }
                // Runs after either branch. When the field is empty, it restores the filter
                // drawable, the touch handler and the full list.
                if (findViewById<TextInputEditText>(ViewIds.etSearch).text.toString() == "") {
                    findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.GONE
                    updateFilterIcon(true)
                    setClearTouchEnabled(true)
                    loadClients()
                }
            }

            // Hides the list after every edit. The list shows again only when a ViewModel callback
            // makes it visible after this runs.
            override fun afterTextChanged(s: Editable) {
                findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.GONE
            }
        })
        // The screen starts in full-list mode, so tapping the drawable opens the sort dialog.
        setClearTouchEnabled(true)
        setupFilterClick()
        updateSearchHint()
    }

    /**
     * True shows the trailing filter drawable and the search-option icon. False removes both.
     */
    private fun updateFilterIcon(show: Boolean) {
        if (show) {
            findViewById<TextInputEditText>(ViewIds.etSearch).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_client_list_filter), null)
            findViewById<ImageView>(ViewIds.ivSearchOption).visibility = View.VISIBLE
        } else if (!show) {
            findViewById<TextInputEditText>(ViewIds.etSearch).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            findViewById<ImageView>(ViewIds.ivSearchOption).visibility = View.GONE
        }
    }

    /**
     * App id results are shown in the order they arrive, and filterType is not applied to them.
     */
    private fun searchApps(query: String) {
        viewModel.searchByAppId(query,{apps->
            updateFilterIcon(false)
            setClearTouchEnabled(false)
            clientListAdapter.setViewType(false)
            findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.VISIBLE
            findViewById<MaterialTextView>(ViewIds.tvListHeader).visibility = View.GONE
            findViewById<MaterialTextView>(ViewIds.tvVersionHeader).visibility = View.GONE
            // The result holder's value is forced to be non-null here as well.
            clientListAdapter.updateList(apps.value!!)
        },{
            findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.GONE
        })
    }

    private fun setupFilterClick() {
        // This icon opens the search-mode dialog. The drawable inside the field opens the sort
        // dialog instead.
        findViewById<ImageView>(ViewIds.ivSearchOption).setOnClickListener { onFilterIconClicked(it) }
    }

    private fun onFilterIconClicked(v: View) {
        showFilterDialog(false)
    }

    private fun updateSearchHint() {
        // App id mode shows a numeric keyboard, and store-name mode shows a text keyboard.
        if (searchType == 0) {
            findViewById<TextInputEditText>(ViewIds.etSearch).hint = resources.getString(R.string.hint_preview_enter_store_name)
            findViewById<TextInputEditText>(ViewIds.etSearch).inputType = InputType.TYPE_CLASS_TEXT
        } else if (searchType == 1) {
            findViewById<TextInputEditText>(ViewIds.etSearch).hint = resources.getString(R.string.hint_preview_enter_app_id)
            findViewById<TextInputEditText>(ViewIds.etSearch).inputType = InputType.TYPE_CLASS_NUMBER
        }
    }

    private fun setClearTouchEnabled(clear: Boolean) {
        if (clear) {
            findViewById<TextInputEditText>(ViewIds.etSearch).setOnTouchListener { v: View?, event: MotionEvent ->
                onSearchTouch(v, event)
            }
        } else if (!clear) {
            findViewById<TextInputEditText>(ViewIds.etSearch).setOnTouchListener(null)
        }
    }

    // A tap on the trailing drawable of the search field opens the filter dialog
    private fun onSearchTouch(v: View?, event: MotionEvent): Boolean {
        // Only the finger lifting counts as a tap, so a press alone does nothing.
        if (event.action == MotionEvent.ACTION_UP) {
            // event.x is measured from the field's left edge. The zone from width minus
            // totalPaddingRight to the right edge covers the trailing drawable and its padding.
            if (event.x >= findViewById<TextInputEditText>(ViewIds.etSearch).width - findViewById<TextInputEditText>(ViewIds.etSearch).totalPaddingRight) {
                showFilterDialog(true)
                return true
            }
        }
        // Returning false leaves other touches to the field's normal text editing.
        return false
    }

    /**
     * isFilter true builds the sort dialog. False builds the search-mode dialog.
     */
    private fun showFilterDialog(isFilter: Boolean) {
        val innerClickListener = DialogInterface.OnClickListener { dialog, which ->
            if (isFilter) {
                // The value is written to PrefsStore and then read back, so the field always
                // matches what was saved.
                PrefsStore.put(getString(R.string.client_list_filter), which)
                filterType =
                    PrefsStore.get(getString(R.string.client_list_filter), 0) as Int
            } else {
                PrefsStore.put(getString(R.string.client_list_search), which)
                searchType =
                    PrefsStore.get(getString(R.string.client_list_search), 0) as Int
                // Only a change of search mode updates the hint and keyboard. A new sort order
                // applies from the next store-name search.
                updateSearchHint()
            }
            dialog.dismiss()
        }
        val builder = AlertDialog.Builder(this, R.style.FilterAlertDialogTheme)
        if (isFilter) {
            builder.setTitle(filterTitle)
            // The current value decides which option starts out checked.
            builder.setSingleChoiceItems(filterOptions, filterType, innerClickListener)
        } else if (!isFilter) {
            builder.setTitle(searchTitle)
            builder.setSingleChoiceItems(searchOptions, searchType, innerClickListener)
        }
        val dialogSort = builder.create()
        dialogSort.show()
    }

    /**
     * Shows the whole list in its full-list row style. On failure the list is hidden.
     */
    fun loadClients(){
        viewModel.getClients({clients->
            findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.VISIBLE
            // true picks the full-list row style; search results use false.
            clientListAdapter.setViewType(true)
            clientListAdapter.updateList(clients)
            if (clients.isNotEmpty()){
                findViewById<MaterialTextView>(ViewIds.tvListHeader).visibility = View.VISIBLE
                findViewById<MaterialTextView>(ViewIds.tvVersionHeader).visibility = View.VISIBLE
                findViewById<MaterialTextView>(ViewIds.tvVersionHeader).text = resources.getString(R.string.qualaro_version)
            }
        },{
            findViewById<RecyclerView>(ViewIds.rvClientList).visibility = View.GONE
        })
    }
    private fun openClientProfile(clientInfo: AppInfo) {
        // Sets the global app id before the profile screen starts.
        AppConfig.APP_ID = clientInfo.appid
        var livesneakPeekVersion = ""
        // Nested version fields take priority over top-level ones. For live "2.1" and sneak peek
        // "2.2", the result is the live label, "2.1", the slash, the sneak-peek label, "2.2", with
        // a trailing space after each part.
        livesneakPeekVersion = if (clientInfo.qualaro_version.live_android.isNotEmpty()) {
            resources.getString(R.string.live_android) + " " + clientInfo.qualaro_version.live_android + " "
        } else if (clientInfo.live_android.isNotEmpty()) {
            resources.getString(R.string.live_android) + " " + clientInfo.live_android + " "
        } else ""
        // A slash separator is added only when both a live version and a sneak-peek version exist.
        if (clientInfo.qualaro_version.sneakpeek_android.isNotEmpty() || clientInfo.sneakpeek_android.isNotEmpty()) {
            if (clientInfo.qualaro_version.live_android.isNotEmpty() || clientInfo.live_android.isNotEmpty()) {
                livesneakPeekVersion = livesneakPeekVersion + resources.getString(R.string.slash) + " "
            }
        }
        livesneakPeekVersion = if (clientInfo.qualaro_version.sneakpeek_android.isNotEmpty()) {
            livesneakPeekVersion + resources.getString(R.string.sneak_peek_android)  + " " + clientInfo.qualaro_version.sneakpeek_android  + " "
        } else if (clientInfo.sneakpeek_android.isNotEmpty()) {
            livesneakPeekVersion + resources.getString(R.string.sneak_peek_android)  + " " + clientInfo.sneakpeek_android  + " "
        } else livesneakPeekVersion
        // Saved under the sneak_peek_and_live_versions key. The value is an empty string when the
        // app has no version of either kind.
        PrefsStore.put(getString(R.string.sneak_peek_and_live_versions), livesneakPeekVersion)
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
        val intent = Intent(this, ClientProfileActivityKt::class.java)
        intent.putExtra("APP_ID", clientInfo.appid)
        startActivity(intent)
        BackNavigator.navigateBack(this)
        // Finishing removes this screen from the back stack after the profile screen starts.
        finish()
    }
}
