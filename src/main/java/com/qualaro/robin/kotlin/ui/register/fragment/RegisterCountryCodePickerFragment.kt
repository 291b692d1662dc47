/*
 * Shows a bottom sheet with a NumberPicker that lists each country from the given CountryData as
 * "dial code name". It reports the dial code at the picker's current position through a listener
 * of type (String, Boolean). Done sends true and Cancel sends false, and both send the current
 * dial code. When the view is created, setupViews sets the translated labels first and then fills
 * the picker. The two steps have their own try blocks, so a failure in the labels does not stop
 * the picker from being set up.
 */
package com.qualaro.robin.kotlin.ui.register.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleObserver
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.data.remote.response.country.CountryData
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.utils.StringUtils
import kotlinx.android.synthetic.main.fragment_register_country_code_picker.*

class RegisterCountryCodePickerFragment(private var countryData: CountryData = CountryData()) : BottomSheetDialogFragment(), LifecycleObserver {

    private lateinit var rootView: View
    // Arguments are the selected dial code and whether Done was pressed. If it is still null when
    // a button is tapped, the tap does nothing.
    private var countryCodeListener: ((String,Boolean) ->Unit) ? = null
    private fun setupCountryPicker() {
        try {
            NP_country_picker.minValue = 0
            // If data is null, this double-bang throws, the catch prints it, and the picker is
            // left unfilled with no button handlers.
            NP_country_picker.maxValue = countryData.data!!.size - 1
            val countryCodeValueList = ArrayList<String>(countryData.data!!.size)
            val countryNameValueList = ArrayList<String>(countryData.data!!.size)
            val valueList = Array(countryData.data!!.size) { "" }
            // Starts at 0, so pressing Done without scrolling returns the first country's code.
            // The lambdas below capture it and update it on each scroll.
            var countryCodeIndex = 0
            // Each picker entry shows the dial code followed by the country name
            for (i in countryData.data!!.indices) {
                countryCodeValueList.add(countryData.data!![i].dialCode!!)
                countryNameValueList.add(countryData.data!![i].name!!)
                // For example, a dial code of "+44" and the name "United Kingdom" give "+44 United
                // Kingdom".
                valueList[i] = countryCodeValueList[i] + " " + countryNameValueList[i]
            }
            // The displayed values hold one entry per index from 0 to size - 1, which matches the
            // min and max set above.
            NP_country_picker.displayedValues = valueList
            // Stores the picker's current index, which the buttons then use to look up the dial
            // code list.
            NP_country_picker.setOnValueChangedListener { picker, oldValue, newValue -> countryCodeIndex = picker.value }
            cTxtRegisterCountryDone.setOnClickListener(View.OnClickListener { countryCodeListener?.invoke(countryCodeValueList[countryCodeIndex],true) })
            // Cancel still passes the current dial code, but the false flag lets the listener
            // ignore it.
            cTxtRegisterCountryCancel.setOnClickListener(View.OnClickListener { countryCodeListener?.invoke(countryCodeValueList[countryCodeIndex],false) })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setLabelTexts() {
        try {
            cTxtRegisterCountryCancel.text = StringUtils.fetchTranslation(
                AlertKeys.cancelKey(),
                (resources.getString(R.string.cancel_text))
            )
            cTxtRegisterCountryTitle.text = StringUtils.fetchTranslation(
                "newaddress_page_label_select_country",
                (resources.getString(R.string.country_hint))
            )
            cTxtRegisterCountryDone.text = StringUtils.fetchTranslation(
                AlertKeys.doneKey(),
                (resources.getString(R.string.done_button_title))
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupViews() {
        try {
            setLabelTexts()
            setupCountryPicker()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setCountryCodeListener(listner: (String,Boolean) ->Unit){
        this.countryCodeListener=listner;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.lifecycle.addObserver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_register_country_code_picker, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.window!!.attributes.windowAnimations = R.style.DialogAnimation
        setupViews()
    }
}
