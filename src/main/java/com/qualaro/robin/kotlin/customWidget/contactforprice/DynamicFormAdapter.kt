/*
 * Binds a list of FormField entries to rows, each with a title and a text input, and writes
 * whatever the user types straight back into that row's FormField object. Each bind removes the
 * row's previous TextWatcher before filling the input, so a recycled row never writes into another
 * field. After each change, a DynamicFormListener set through setDynamicFormListener receives the
 * position and the field. The title's text, size and weight and the input's minimum height come
 * from the field's own config.
 */
package com.qualaro.robin.kotlin.customWidget.contactforprice

import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.data.model.config.dynamicform.FormModels.CustomFormConfig.FormField
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontEditText
import com.qualaro.widget.other.FontTextView

class DynamicFormAdapter(private val formFieldList: List<FormField>?) :
    RecyclerView.Adapter<DynamicFormAdapter.InputViewHolder>() {

    var listener: DynamicFormListener? = null
        private set

    override fun onBindViewHolder(holder: InputViewHolder, position: Int) {
        // A null list binds nothing.
        val formInput = formFieldList?.get(holder.adapterPosition) ?: return
        bindInput(holder, formInput)
        // The old watcher must go first, because setText below would otherwise fire the watcher of
        // the field this recycled row showed before and overwrite that field's value.
        holder.textWatcher?.let { holder.inputEditText.removeTextChangedListener(it) }
        holder.inputEditText.setText(formInput.textInputValue)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                formInput.textInputValue = charSequence.toString()
                // adapterPosition is read when the text changes, not when the row is bound, so the
                // reported index is the row's current one.
                listener?.onInputChanged(holder.adapterPosition, formInput)
            }
            override fun afterTextChanged(editable: Editable?) {}
        }
        holder.textWatcher = watcher
        holder.inputEditText.addTextChangedListener(watcher)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InputViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.template_dynamic_input_list, parent, false)
        return InputViewHolder(itemView)
    }

    fun setDynamicFormListener(dynamicFormListeners: DynamicFormListener) {
        listener = dynamicFormListeners
    }

    inner class InputViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: FontTextView = view.findViewById(R.id.tv_input_title)
        val inputEditText: FontEditText = view.findViewById(R.id.et_text_input)
        var textWatcher: TextWatcher? = null
    }

    fun bindInput(holder: InputViewHolder, formInput: FormField) {
        holder.titleView.text = StringUtils.fetchTranslation(formInput.translateKey, formInput.inputName)

        formInput.fontSize?.let {
            val fontSizeDefault = it.toFloat()
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeDefault)
        }

        // The comparison is null-safe and case-sensitive, so a null style or "Bold" falls back to
        // the default typeface.
        if (formInput.fontStyle.equals("bold")) {
            holder.titleView.setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            holder.titleView.setTypeface(Typeface.DEFAULT)
        }

        // Only the exact value "textarea" gives the input a three-line minimum height.
        if (formInput.inputType.equals("textarea")) {
            holder.inputEditText.minLines = 3
        }
    }

    override fun getItemCount(): Int {
        // The list must be non-null whenever RecyclerView asks for the count, because !! throws on
        // null.
        return formFieldList!!.size
    }

    interface DynamicFormListener {
        fun onInputChanged(position: Int, formInput: FormField)
    }
}
