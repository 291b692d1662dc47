/*
 * Shows the current user's earn rules in a list, fetched through the view model by email, and
 * opens one of two popups when an item is tapped. The adapter's callback routes on the item's
 * source string: "birthday" opens a date-entry dialog, and every other source opens a referral
 * dialog with a copy button. A shared progress dialog is shown before the first fetch and is
 * dismissed by the fetch callbacks or its catch block. Saving a birthday may first start a gift
 * claim and then submits the chosen date, restoring the save button when submission does not
 * succeed.
 */
package com.qualaro.robin.kotlin.ui.growaverewards.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as exceptionHandler
import com.qualaro.robin.kotlin.mvvm.factory.GrowaveRewardsViewModelFactory
import com.qualaro.robin.kotlin.presentation.rewards.adapter.RewardsAdapter
import com.qualaro.robin.kotlin.session.ActionLogger
import com.qualaro.robin.kotlin.data.viewmodel.GrowaveRewardsViewModel
import com.qualaro.widget.other.FontButton
import com.qualaro.widget.other.FontEditText
import com.qualaro.widget.other.FontTextView
import com.qualaro.robin.kotlin.customWidget.ProgressDialogManager
import app.core.model.FeatureFlags
import app.core.model.UserSession
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Also implements LifecycleObserver and registers itself on its own lifecycle in onCreate.
 */
class EarnRewardsFragment : androidx.fragment.app.Fragment(), LifecycleObserver {

    /**
     * Created in setupRewardsList; the fetch success callback dereferences it with !!, so it must
     * be assigned before loadRewards runs, which setupRewardsList ensures by building it first.
     */
    private var rewardsAdapter: RewardsAdapter? = null
    /**
     * Lazy, so the factory gets a context only on first use inside loadRewards or the birthday
     * flow, both after the fragment is attached; touching it earlier would make requireContext
     * throw.
     */
    private val viewModel: GrowaveRewardsViewModel by lazy {
        ViewModelProvider(this, GrowaveRewardsViewModelFactory(requireContext())).get(GrowaveRewardsViewModel::class.java)
    }

    /**
     * Assigned each time a date is picked in the birthday dialog; reading it before any pick
     * throws UninitializedPropertyAccessException.
     */
    lateinit var sdf: SimpleDateFormat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_earn_rewards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupRewardsList reads view!!, which is only non-null from this callback on, so the list
        // cannot be set up any earlier.
        setupRewardsList()
    }

    private fun setupRewardsList() {
        // The callback receives seven values per tapped item; the birthday case uses only points
        // and every other source uses the five referral values. For example, an item with source
        // "birthday" and points "100" opens a popup reading "100 Points".
        rewardsAdapter = RewardsAdapter(requireContext(), requireActivity()) { points, source, refer_title, refer_description,
                                                                               referal_link, refer_sender_val, refer_receiver_val ->
            if (source == "birthday") {

                showBirthdayPopup(points)
            } else {
                showReferPopup(refer_title, refer_description, referal_link, refer_sender_val, refer_receiver_val)
            }
        }
        val linearLayoutManager = LinearLayoutManager(requireContext())
        view!!.findViewById<RecyclerView>(ViewIds.rvEarnRewards).layoutManager = linearLayoutManager
        view!!.findViewById<RecyclerView>(ViewIds.rvEarnRewards).adapter = rewardsAdapter

        // The progress dialog stays up until a loadRewards callback or its catch block dismisses
        // it.
        ProgressDialogManager.show(requireContext())
        loadRewards()
    }

    private fun loadRewards() {
        // Any exception while reading the email or starting the fetch lands in the catch, which
        // also dismisses the progress dialog so it cannot stay on screen.
        try {
            var customerEmail = UserSession.getCurrentUser().email
            viewModel.fetchEarnRules(customerEmail,
                { rewards ->
                    ProgressDialogManager.dismiss()
                    // An empty result leaves the list unchanged; a non-empty one is appended
                    // rather than replacing existing items.
                    if (rewards.data.isNotEmpty()) {
                        rewardsAdapter!!.items.addAll(rewards.data)
                        rewardsAdapter!!.notifyDataSetChanged()
                    }
                },
                {
                    // On failure the list is left as it was, with no message shown.
                    ProgressDialogManager.dismiss()
                })
        } catch (e: Exception) {
            ProgressDialogManager.dismiss()
            exceptionHandler.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Requests "birthday_gift" for the current email and, on success, logs the earned points under
     * "RedeemPoints". The failure callback is empty, and neither outcome changes the birthday
     * dialog.
     */
    private fun claimBirthdayGift() {
        try {
            val customerEmail = UserSession.getCurrentUser().email
            viewModel.claimGift(customerEmail, "birthday_gift",
                { discountResponse ->
                    val discount = discountResponse.data!!
                    ActionLogger.log("RedeemPoints", discount.earnedPoints.toString())
                },
                {})
        } catch (e: Exception) {
            exceptionHandler.reportException(e, true)
        }
    }

    /**
     * description carries the item's points value and is shown as "<value> Points".
     */
    private fun showBirthdayPopup(description: String?) {
        try {
            // One Calendar serves both as the picker's starting date and as the listener's target,
            // so reopening the picker starts at the last chosen date, or today before any pick.
            val myCalendar = Calendar.getInstance()
            val dialog = Dialog(
                requireContext(), android.R.style.Theme_Translucent_NoTitleBar
            )
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.popup_birthday)
            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogAnimation)

            val tvPoints = dialog.findViewById<FontTextView>(R.id.tvPoints)
            val edtDatePicker = dialog.findViewById<FontEditText>(R.id.edtDatePicker)
            val btnSave = dialog.findViewById<FontButton>(R.id.btnSave)
            val birthdayLoader = dialog.findViewById<ProgressBar>(R.id.birthdayLoader)
            val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)

            val dateSetListener = object : DatePickerDialog.OnDateSetListener {
                // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
                // Picking 5 March 1990 gives monthOfYear 2, and the field then reads "1990-03-05".
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    myCalendar[Calendar.YEAR] = year
                    myCalendar[Calendar.MONTH] = monthOfYear
                    myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                    updateDateField()
                }

                private fun updateDateField() {
                    // Locale.US keeps the digits and separators fixed whatever the device locale
                    // is.
                    sdf = SimpleDateFormat(
                        "yyyy-MM-dd", Locale.US
                    )
                    // Set the text in the EditText
                    edtDatePicker.setText(sdf.format(myCalendar.time))
                }
            }
            edtDatePicker.setOnClickListener {
                DatePickerDialog(
                    requireContext(), dateSetListener,
                    myCalendar[Calendar.YEAR], myCalendar[Calendar.MONTH],
                    myCalendar[Calendar.DAY_OF_MONTH]
                ).show()
            }
            btnSave.setOnClickListener {
                // An empty field only shows a toast, and no request is sent.
                if (edtDatePicker.text!!.length > 0) {
                    // The inline loader replaces the button while the request runs; showSaveButton
                    // reverses this swap when submission does not succeed.
                    birthdayLoader.visibility = View.VISIBLE
                    btnSave.visibility = View.GONE
                    // The gift claim runs only with a current user and the loyalty flag set, while
                    // the birthdate is submitted either way; the two requests are started back to
                    // back with no ordering between their results.
                    if (UserSession.getCurrentUser() != null && FeatureFlags.loyaltyProgramEnabled) {
                        claimBirthdayGift()
                    }
                    // The dialog is passed along so the response callbacks can close it or restore
                    // its save button.
                    submitBirthdate(edtDatePicker.text.toString(), dialog)
                } else {
                    Toast.makeText(requireContext(), "Select Birthdate", Toast.LENGTH_SHORT).show()
                }
            }
            ivClose.setOnClickListener { dialog.dismiss() }
            tvPoints.text = "$description Points"
            dialog.show()
        } catch (e: java.lang.Exception) {
            exceptionHandler.logException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * Fills the referral popup with the tapped item's texts. The copy button puts the displayed
     * link text on the clipboard and relabels itself "COPIED!", which stays until the dialog is
     * closed.
     */
    private fun showReferPopup(
        title: String?, description: String, refferalLink: String,
        senderVal: String, receiverVal: String
    ) {
        try {
            val dialog = Dialog(
                requireContext(), android.R.style.Theme_Translucent_NoTitleBar
            )
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.popup_refer)
            val window = dialog.window
            window!!.setWindowAnimations(R.style.DialogAnimation)
            val tvTitle = dialog.findViewById<FontTextView>(R.id.tvTitle)
            val tvDescription = dialog.findViewById<FontTextView>(R.id.tvDescription)
            val tvSenderVal = dialog.findViewById<FontTextView>(R.id.tvSenderVal)
            val tvReceiverVal = dialog.findViewById<FontTextView>(R.id.tvReceiverVal)
            val tvRefferalLink = dialog.findViewById<FontTextView>(R.id.tvRefferalLink)
            val btnCopy = dialog.findViewById<FontButton>(R.id.btnCopy)
            val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)

            tvTitle.text = title
            tvDescription.text = description
            tvSenderVal.text = senderVal
            tvReceiverVal.text = receiverVal
            tvRefferalLink.text = refferalLink
            btnCopy.setOnClickListener {
                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip = ClipData.newPlainText("16842753", tvRefferalLink.text.toString())
                clipboard!!.setPrimaryClip(clip)
                btnCopy.text = "COPIED!"
            }
            ivClose.setOnClickListener { dialog.dismiss() }
            dialog.show()
        } catch (e: java.lang.Exception) {
            exceptionHandler.logException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * The dialog closes only when the response status equals "success"; any other status, or the
     * failure callback, restores the save button so the user can try again. Both callbacks also
     * dismiss the shared progress dialog.
     */
    private fun submitBirthdate(birthdate: String, dialog: Dialog) {
        try {
            var customerEmail = UserSession.getCurrentUser().email
            viewModel.submitBirthdate(customerEmail, birthdate,
                { birthdateResponse ->
                    ProgressDialogManager.dismiss()
                    if (birthdateResponse.status == "success") {
                        dialog.dismiss()
                    } else {
                        showSaveButton(dialog)
                    }
                },
                {
                    ProgressDialogManager.dismiss()
                    showSaveButton(dialog)
                })
        } catch (e: Exception) {
            exceptionHandler.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Looks the views up again by id on the given dialog, so it works from callbacks that hold
     * only the dialog.
     */
    private fun showSaveButton(dialog: Dialog) {
        dialog.findViewById<ProgressBar>(R.id.birthdayLoader).visibility = View.GONE
        dialog.findViewById<FontButton>(R.id.btnSave).visibility = View.VISIBLE
    }
}
