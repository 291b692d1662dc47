/*
 * Runs a configurable contact form in a full-width dialog. The fields, title and button colours
 * come from FeatureFlags.dynamicFormConfig, and the user fills the fields through
 * DynamicFormAdapter. submitForm posts the values, plus the app id, product id and title, to the
 * configured URL. onViewCreated reads the product arguments, builds the list and adapter, styles
 * the submit button, then wires the submit and close buttons. The adapter and formFieldList hold
 * the same FormField objects, so typed text is already in place when submit runs.
 */
package com.qualaro.robin.kotlin.customWidget.contactforprice

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.model.config.dynamicform.FormModels.CustomFormConfig.FormField
import com.qualaro.robin.kotlin.data.model.config.dynamicform.FormModels.CustomFormConfig.FormTitle
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.network.ApiCallback
import com.qualaro.robin.network.ApiClient
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontButton
import com.qualaro.widget.other.FontTextView
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import org.json.JSONException
import org.json.JSONObject
import java.security.NoSuchAlgorithmException

class DynamicFormDialog : DialogFragment() {

    var formFieldList: ArrayList<FormField>? = null
        private set
    private var adapter: DynamicFormAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.template_dynamic_form, container, false)
    }

    override fun onStart() {
        super.onStart()
        // This is done in onStart because the dialog's window exists by then; it widens the dialog
        // to the screen while its height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When arguments are absent, the companion fields keep whatever values an earlier dialog
        // set.
        arguments?.let {
            productTitle = it.getString("product_title")
            productId = it.getString("product_id")
        }
        // The list is created before setupRecyclerView, which clears and refills it.
        formFieldList = ArrayList()
        setupRecyclerView()
        applySubmitButtonStyle()
        setupClickListeners(view)
    }

    private fun setupRecyclerView() {
        setFormTitle(FeatureFlags.dynamicFormConfig.customFormConfig?.formTitle)
        // Values are cleared on the shared config objects so each opening starts empty; otherwise
        // they would keep text typed in an earlier dialog.
        FeatureFlags.dynamicFormConfig.customFormConfig?.formFieldList?.forEach { it.textInputValue = null }
        adapter = DynamicFormAdapter(FeatureFlags.dynamicFormConfig.customFormConfig?.formFieldList)
        requireView().findViewById<RecyclerView>(ViewIds.rvDynamicForm).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.rvDynamicForm).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(ViewIds.rvDynamicForm).adapter = adapter
        formFieldList?.clear()
        FeatureFlags.dynamicFormConfig.customFormConfig?.formFieldList?.let {
            // addAll copies references, so these entries are the same objects the adapter writes
            // into.
            formFieldList?.addAll(it)
        }
        adapter?.setDynamicFormListener(object : DynamicFormAdapter.DynamicFormListener {
            override fun onInputChanged(position: Int, formInput: FormField) {
                // Out-of-range positions, such as -1 for a row that is no longer bound, are
                // ignored.
                formFieldList?.let { if (position in it.indices) it[position] = formInput }
            }
        })
    }

    private fun applySubmitButtonStyle() {
        try {
            val formSubmitButton = FeatureFlags.dynamicFormConfig.customFormConfig?.formSubmitButton
            val buttonColor = formSubmitButton?.buttonColor
            val buttonTextColor = formSubmitButton?.buttonTextColor
            // A missing or malformed colour makes parseColor throw; the catch then skips the
            // remaining styling and keeps the layout's own look.
            requireView().findViewById<FontButton>(ViewIds.btnSubmitForm).background.setTint(Color.parseColor(buttonColor))
            requireView().findViewById<FontButton>(ViewIds.btnSubmitForm).setTextColor(Color.parseColor(buttonTextColor))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupClickListeners(view: View) {
        view.findViewById<FontButton>(ViewIds.btnSubmitForm).setOnClickListener { submitForm() }
        view.findViewById<ImageView>(ViewIds.ivClose).setOnClickListener { dismiss() }
    }

    private fun submitForm() {
        try {
            val jsonObject = JSONObject()
            var requestKey = ""

            for (key in formFieldList!!) {
                // Only an isMandatory of exactly true counts as mandatory; null is treated as
                // optional.
                if (key.isMandatory == true) {
                    // a value never entered, or entered and then cleared, counts as missing
                    if (key.textInputValue.isNullOrEmpty()) {
                        // Keys already put into jsonObject are dropped, and nothing is posted
                        // until every mandatory field has text.
                        showFillRequiredAlert()
                        return
                    }
                }
                // A field with no requestKey throws here; the outer catch prints the error and
                // nothing is sent.
                requestKey = key.requestKey!!
                // Android's JSONObject.put removes the key when the value is null, so an untouched
                // optional field is left out, while a field the user typed in and cleared is sent
                // as "". Example: requestKeys name (mandatory, "x") and phone (optional, null)
                // give {"name":"x"} before the app and product keys are added.
                jsonObject.put(requestKey, key.textInputValue)
            }

            jsonObject.put("appid", AppConfig.APP_ID)
            jsonObject.put("productid", productId)
            jsonObject.put("product_title", productTitle)
            var formSubmissionUrl: String? = null
            val customFormConfig = FeatureFlags.dynamicFormConfig.customFormConfig
            if (customFormConfig != null) {
                formSubmissionUrl = customFormConfig.formSubmitUrl
            }
            // Without a configured URL, the form stays open and nothing is sent.
            if (formSubmissionUrl == null) {
                return
            }
            postForm(jsonObject, formSubmissionUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun postForm(jsonObject: JSONObject, formSubmissionUrl: String) {
        val header = JSONObject()
        try {
            // The header value is StoreUiHelper.toHex of sha256Bytes computed from the URL string
            // itself, so it changes only when the URL changes.
            header.put("Authorization", StoreUiHelper.toHex(StoreUiHelper.sha256Bytes(formSubmissionUrl)))
            ApiClient.postJson(
                formSubmissionUrl, header, jsonObject,
                object : ApiCallback<JSONObject?> {
                    override fun onError(errorMessage: String) {
                        dismiss()
                    }

                    override fun onSuccess(result: JSONObject?) {
                        try {
                            if (result != null) {
                                // The response's optional message is shown as a toast before the
                                // dialog is dismissed.
                                if (result.has("message")) {
                                    StoreUiHelper.showToast(context, result.getString("message"))
                                }
                            }
                            dismiss()
                        } catch (e: Exception) {
                            MyApplicationKt.reportException(e, false)
                            e.printStackTrace()
                        }
                    }
                })
        } catch (e: NoSuchAlgorithmException) {
            // If building the header or the request throws, the dialog stays open.
            MyApplicationKt.reportException(e, false)
            e.printStackTrace()
        } catch (e: JSONException) {
            MyApplicationKt.reportException(e, false)
            e.printStackTrace()
        }
    }

    /**
     * This calls requireView, so it must run only after onCreateView has returned a view, or
     * requireView throws.
     */
    fun setFormTitle(formTitle: FormTitle?) {
        requireView().findViewById<FontTextView>(ViewIds.tvFormTitle).text =
            StringUtils.fetchTranslation(formTitle?.translateKey, formTitle?.title)

        formTitle?.fontSize?.let {
            val fontSizeDefault = it.toFloat()
            requireView().findViewById<FontTextView>(ViewIds.tvFormTitle)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeDefault)
        }

        if (formTitle?.fontStyle.equals("bold")) {
            requireView().findViewById<FontTextView>(ViewIds.tvFormTitle).setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            requireView().findViewById<FontTextView>(ViewIds.tvFormTitle).setTypeface(Typeface.DEFAULT)
        }
    }

    private fun showFillRequiredAlert() {
        try {
            // Returns quietly if the fragment is no longer attached.
            val context = context ?: return
            val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
            val msg = AlertKeys.fillRequiredFieldKey()
            alertDialog.setMessage(StringUtils.fetchTranslation(msg, context.getString(R.string.generic_alert_fill_required_field)))

            val positiveButtonTitle = AlertKeys.alertPositiveOkKey()
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                StringUtils.fetchTranslation(positiveButtonTitle, context.getString(R.string.alert_positive_ok))
            ) { dialog: DialogInterface, _: Int -> dialog.cancel() }
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Companion storage is one copy for the whole class, so opening another dialog replaces
         * the title and id seen by any other instance.
         */
        private var productTitle: String? = ""
        private var productId: String? = ""
    }
}
