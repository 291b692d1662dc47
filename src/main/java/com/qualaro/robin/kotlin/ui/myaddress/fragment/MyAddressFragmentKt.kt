/*
 * Shows the user's saved addresses in a list, lets them add or delete addresses, and, when opened
 * from the cart or order summary, lets them pick one as the current order's shipping address. On
 * view creation, the launching activity's extras set `source`. Addresses then load either from the
 * current user session or from the local database and are bound to an `AddressListAdapter`. The
 * add and done buttons are styled and wired up afterwards, and `onResume` repeats the load and the
 * styling. `addresses`, `adapter`, `selectedPosition` and `source` are shared between these steps,
 * so loading must happen before styling, because the selection listener is only attached when an
 * adapter exists. Deletes go through `AddressViewModel` and then remove the row from the database
 * or from the session user's list.
 */
package com.qualaro.robin.kotlin.ui.myaddress.fragment

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.NewAddressActivity
import com.qualaro.robin.activity.OrderSummaryActivity
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.customWidget.CustomButton
import com.qualaro.robin.kotlin.mvvm.factory.AddressViewModelFactory
import com.qualaro.robin.kotlin.data.prefs.PrefsStore
import com.qualaro.robin.kotlin.data.viewmodel.AddressViewModel
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.presentation.address.adapter.AddressListAdapter
import com.qualaro.robin.kotlin.session.ActionLogger
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.storage.CartHelper
import com.qualaro.robin.storage.DatabaseHelper
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import app.core.model.Address
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession

class MyAddressFragmentKt : Fragment(), LifecycleObserver {

    /**
     * Set only in `loadLocalAddresses`. `removeAddress` checks whether it is non-null to decide
     * whether a delete goes to the database or to the session user.
     */
    private var addressSource: DatabaseHelper? = null
    /**
     * The list currently bound to the adapter; positions reported by the adapter index into it.
     */
    private var addresses: List<Address>? = null
    /**
     * Goes from 0 to 1 the first time an empty list opens the add form, so the form is not opened
     * again on later reloads.
     */
    private var retryCount = 0
    private var adapter: AddressListAdapter? = null
    /**
     * -1 means nothing is picked; `submitSelection` then shows a message instead of continuing.
     */
    private var selectedPosition: Int = -1
    /**
     * Stays empty unless the launching intent carries a "source" extra, and is compared against
     * myaccount, cart and order_summary.
     */
    private var source = ""

    private val sourceKey = "source"
    private val myAccountValue = "myaccount"
    private val cartValue = "cart"
    private val orderSummaryValue = "order_summary"
    private val addressChangedKey = "address_changed"
    private val userDetailKey = "userDetail"
    private val newUserName = "New User"

    companion object {
        // When true, an empty address list closes the screen instead of opening the add form
        @JvmField
        var finishOnEmpty: Boolean? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_address_kt, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this@MyAddressFragmentKt)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
    }

    override fun onResume() {
        super.onResume()
        // Runs after `onViewCreated`'s `initialize`, so on first display the list loads twice.
        // With an empty list, the first load opens the add form and sets `retryCount` to 1, so the
        // second load does not open it again. It also picks up addresses added in
        // `NewAddressActivity` when the user comes back.
        loadAddresses()
        styleButtons()
    }

    /**
     * Created lazily on the first delete request, so it needs the fragment to be attached for
     * `requireContext`.
     */
    private val viewModel: AddressViewModel by lazy {
        val factory = AddressViewModelFactory(requireContext())

        ViewModelProvider(this, factory).get(AddressViewModel::class.java)

    }

    private fun openNewAddress() {
        try {

            // The source is passed on so the add-address screen receives the same flow origin this
            // list was opened with.
            val intent = Intent(context, NewAddressActivity::class.java)
            intent.putExtra(sourceKey, source)
            intent.putExtra(userDetailKey, newUserName)
            startActivity(intent)

        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Acts only for the cart and order_summary sources; for any other source, including myaccount,
     * pressing done does nothing.
     */
    private fun submitSelection() {
        try {
            if (source == cartValue) {
                if (selectedPosition != -1) {


                    // The adapter was filled from this same list, so the reported position maps
                    // straight into `addresses`.
                    FeatureFlags.getCurrentOrder().shippingAddress = addresses!![selectedPosition]
                    val intent = Intent(context, OrderSummaryActivity::class.java)
                    context?.startActivity(intent)
                } else {

                    DialogHelper.showMessage(
                        requireActivity(),
                        this@MyAddressFragmentKt.resources.getString(R.string.choose_address_text),
                        StringUtils.fetchTranslation(
                            AlertKeys.HAVING_ALERT_SUBMIT,
                            resources.getString(R.string.str_having_alert_submit)
                        )
                    ) {

                    }
                }
            } else if (source == orderSummaryValue) {
                if (selectedPosition != -1) {


                    FeatureFlags.getCurrentOrder().shippingAddress = addresses!![selectedPosition]
                    // Returns to the caller with `address_changed` set to true and `RESULT_OK`,
                    // then closes the host activity.
                    val result = Intent()
                    result.putExtra(addressChangedKey, true)
                    requireActivity().setResult(Activity.RESULT_OK, result)
                    requireActivity().finish()
                } else {

                    DialogHelper.showMessage(
                        requireActivity(),
                        this@MyAddressFragmentKt.resources.getString(R.string.choose_address_text),
                        StringUtils.fetchTranslation(
                            AlertKeys.HAVING_ALERT_SUBMIT,
                            resources.getString(R.string.str_having_alert_submit)
                        )
                    ) {

                    }
                }
            }

        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, false)
        }
    }

    /**
     * The delete-failure callback is not assumed to run on the main thread, so the dialog is
     * posted to the UI thread.
     */
    private fun showDeleteErrorOnUiThread() {
        requireActivity().runOnUiThread {
            showDeleteErrorDialog()
        }
    }

    private fun showDeleteErrorDialog() {
        DialogHelper.showAlert(
            requireActivity(),
            this@MyAddressFragmentKt.resources.getString(R.string.popup_title_oops),
            this@MyAddressFragmentKt.resources.getString(R.string.delete_address_error_message),
            StringUtils.fetchTranslation(
                AlertKeys.HAVING_ALERT_SUBMIT,
                resources.getString(R.string.str_having_alert_submit)
            ),
            true
        ) {}
    }

    /**
     * Set to false for the myaccount source and passed to the adapter when it is built.
     */
    private var canSelectDefault = true

    private fun readIntentExtras() {
        try {
            // Reset on every read, so `bindAddressList`'s non-null check on `finishOnEmpty` holds
            // after `initialize`, and an empty list then opens the add form rather than closing
            // the screen.
            finishOnEmpty = false
            val extras = requireActivity().intent
            if (extras.hasExtra(sourceKey)) {
                // If the extra exists but holds null, the assertion throws, the exception is
                // printed, and `source` keeps its previous value.
                source = extras.getStringExtra(sourceKey)!!
                if (source == myAccountValue)
                    canSelectDefault = false
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun initialize() {
        // Extras must be read first, because loading uses `canSelectDefault` and styling uses
        // `source`.
        readIntentExtras()
        loadAddresses()
        styleButtons()
    }

    private fun styleButtons() {
        try {
            // On a dark toolbar, the button background takes `TOOLBAR_CONTENT_COLOR` and the icon
            // `TOOLBAR_COLOR`; otherwise, the background takes `SYSTEM_BAR_COLOR` and the icon
            // `TOOLBAR_CONTENT_COLOR`. Both branches change colours only when
            // `TOOLBAR_CONTENT_COLOR` is set.
            if (StoreUiHelper.isToolbarColorDark()) {
                if (AppConfig.TOOLBAR_CONTENT_COLOR != null) {
                    view?.findViewById<FloatingActionButton>(ViewIds.addAddressButton)!!
                        .backgroundTintList = ColorStateList.valueOf(
                        Color.parseColor(
                            AppConfig.TOOLBAR_CONTENT_COLOR
                        )
                    )
                    view?.findViewById<FloatingActionButton>(ViewIds.addAddressButton)!!
                        .setColorFilter(Color.parseColor(AppConfig.TOOLBAR_COLOR))
                }
            } else {
                if (AppConfig.TOOLBAR_CONTENT_COLOR != null) {
                    view?.findViewById<FloatingActionButton>(ViewIds.addAddressButton)!!
                        .backgroundTintList = ColorStateList.valueOf(
                        Color.parseColor(
                            AppConfig.SYSTEM_BAR_COLOR
                        )
                    )
                    view?.findViewById<FloatingActionButton>(ViewIds.addAddressButton)!!
                        .setColorFilter(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR))
                }
            }
            // The done button gets the app typeface, translated text and the buy-button colour;
            // its background must be a `GradientDrawable` or the cast throws and the rest of the
            // styling is skipped.
            view?.findViewById<CustomButton>(ViewIds.doneButton)!!
                .typeface = AppConfig.TYPEFACE_DEFAULT

            view?.findViewById<CustomButton>(ViewIds.doneButton)!!
                .text = StringUtils.fetchTranslation(
                AlertKeys.buttonTranslations,
                resources.getString(R.string.done_text)
            )

            (view?.findViewById<CustomButton>(ViewIds.doneButton)!!
                .background as GradientDrawable)
                .setColor(Color.parseColor(AppConfig.BUY_BUTTON_COLOR))

            view?.findViewById<FloatingActionButton>(ViewIds.addAddressButton)!!
                .setOnClickListener { view ->
                    onAddClicked(view)
                }

            // Hidden on every call, including each resume, until the adapter reports a selection.
            view?.findViewById<CustomButton>(ViewIds.doneButton)!!
                .visibility = View.GONE
            view?.findViewById<CustomButton>(ViewIds.doneButton)!!.setOnClickListener { view ->
                onSubmitClicked(view)
            }


            // The listener is attached only for cart and order_summary, and only if
            // `loadAddresses` built an adapter; with an empty list, no listener is set.
            if (source == cartValue || source == orderSummaryValue) {
                if (adapter != null) {
                    adapter!!.setOnSelectionListener(object : AddressListAdapter.OnSelectionListener {
                        override fun onItemSelected(position: Int) {

                            setSelectedPosition(position)
                            view?.findViewById<CustomButton>(ViewIds.doneButton)!!
                                .visibility = View.VISIBLE
                        }
                    })
                }
            }

        } catch (ex: Exception) {
            MyApplicationKt.logException(ex, false)
        }

    }

    private fun onAddClicked(view: View) {
        openNewAddress()
    }

    private fun onSubmitClicked(view: View) {
        submitSelection()
    }

    private fun loadAddresses() {
        try {

            // The session user's list is used when native checkout is on or the platform is
            // Shopify; otherwise, the addresses come from the local database.
            if (FeatureFlags.nativeCheckoutEnabled || AppConfig.STORE_PLATFORM == "Shopify") {
                addresses = UserSession.getCurrentUser().addressList
                bindAddressList()

            } else {
                loadLocalAddresses()
            }

        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun loadLocalAddresses(){
        // The helper is kept in `addressSource` so later deletes can use the same database.
        addressSource = DatabaseHelper(requireContext())
        addresses = CartHelper.loadAddresses("", addressSource!!)
        bindAddressList()
    }
    private fun bindAddressList() {
        view?.findViewById<RecyclerView>(ViewIds.addressRecyclerView)!!.setLayoutManager(
            LinearLayoutManager(requireContext())
        )

        if (addresses != null && !addresses!!.isEmpty()) {


            // Stored default-address value from preferences, 0 when absent, passed to the adapter.
            val currentDefaultAddress =
                PrefsStore.getInt(resources.getString(R.string.default_address), 0) as Int



            adapter = AddressListAdapter(
                requireContext(),
                requireActivity(),
                { addressId, pos ->
                    viewModel.deleteAddress(itemID = addressId, {
                        val order = FeatureFlags.getCurrentOrder()
                        if (order != null) {
                            if (addressId == order.shippingAddress.addressID) {
                                order.shippingAddress =
                                    addresses!!.firstOrNull { it.addressID != addressId } ?: addresses!![0]
                                val intent = Intent()
                                intent.putExtra(addressChangedKey, true)
                                requireActivity().setResult(Activity.RESULT_OK, intent)
                                requireActivity().finish()

                            }

                        }
                        removeAddress(pos)
                    }, {
                        // On failure, no removal happens and only the error dialog is shown.
                        showDeleteErrorOnUiThread()
                    })

                },
                currentDefaultAddress, canSelectDefault, addressSource
            )


            // The adapter receives its own mutable copy, so later reassignments of `addresses`
            // reach it only through `updateItems`.
            adapter!!.updateItems(addresses!!.toMutableList())

            view?.findViewById<RecyclerView>(ViewIds.addressRecyclerView)!!.adapter =
                adapter
            // Because of this return, the log call below runs only on the empty-list path; a null
            // list throws at the `isEmpty` check and is caught in `loadAddresses`.
            return

        } else if (addresses!!.isEmpty()) {

            // When true, an empty list closes the host activity instead of opening the add form.
            if (finishOnEmpty!!)
                requireActivity().finish()

            else {

                // Open the add-address screen only once while the list stays empty
                if (retryCount == 0) {
                    retryCount = 1
                    openNewAddress()
                }


            }

        }
        ActionLogger.log("MYADDRESS", addresses.toString())

    }

    /**
     * Called by the adapter's selection listener.
     */
    fun setSelectedPosition(position: Int) {
        this@MyAddressFragmentKt.selectedPosition = position
    }

    private fun removeAddress(index: Int) {
        // Database path: deletes the row by ID, rebuilds `addresses` without that position (index
        // 1 in [A, B, C] leaves [A, C]) and updates the adapter on the UI thread.
        if (addressSource != null) {
            CartHelper.deleteAddress(addresses!![index].addressID, addressSource!!)
            addresses = addresses!!.filterIndexed { i, _ -> i != index }
            requireActivity().runOnUiThread {
                adapter!!.updateItems(addresses!!.toMutableList())
            }
            return
        }
        // Session path: removes the entry from the session user's list and hands the edited user
        // back to `UserSession`.
        UserSession.getCurrentUser().addressList.removeAt(index)
        UserSession.setCurrentUser(UserSession.getCurrentUser())
        requireActivity().runOnUiThread {
            refreshAdapter()
        }
    }

    private fun refreshAdapter() {

        // Rebuilds the items from the session user's list, not from the `addresses` field.
        adapter!!.updateItems(UserSession.getCurrentUser().addressList.toMutableList())
    }

}
