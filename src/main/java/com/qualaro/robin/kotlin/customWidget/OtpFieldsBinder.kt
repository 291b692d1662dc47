/*
 * Chains six text fields found in a container so that entering a character moves focus forward,
 * emptying a field moves focus back, and a multi-character entry is split between the current
 * field and the next. The constructor looks up each field by id, gives it one watcher for text
 * changes and another for key events, then focuses the first field. A watcher keeps only its own
 * field, used just for its id, and the container, and it looks up its neighbours by id on every
 * event. If any of the six ids is missing from the container, the lookup returns null and the
 * calls on it fail.
 */
package com.qualaro.robin.kotlin.customWidget

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.qualaro.robin.R

// Moves focus between the six OTP input fields as digits are typed, pasted or deleted.
class OtpFieldsBinder(view: View) {
    /**
     * One class serves both roles. Text changes go to afterTextChanged and key presses go to
     * onKey, and both branch on editView's id to pick the neighbouring fields.
     */
    inner class OtpFieldWatcher(private val editView: View, private val otpContainer: View) : TextWatcher, View.OnKeyListener {

        /**
         * Left empty because the decisions need the final text, which only afterTextChanged sees.
         */
        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}
        override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

        /**
         * Works from the field's full text after each change. An empty text moves focus back, a
         * single character moves it forward, and anything longer is split. For example, pasting
         * "123" into field 1 sets field 1 to "1", whose watcher then focuses field 2. It then sets
         * field 2 to "2", whose watcher focuses field 3. The explicit requestFocus then brings
         * focus back to field 2, and the "3" is dropped.
         */
        override fun afterTextChanged(editable: Editable) {
            val txt = editable.toString()

            when (editView.id) {
                // The first field has no empty case because there is no earlier field to return
                // to. Clearing it leaves focus where it is.
                R.id.otpTextView1 -> when {
                    txt.length == 1 -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).requestFocus()

                    // More than one character: keep the first here and spill the second into the next field
                    txt.length > 1 -> {
                        // This setText runs this same watcher again with a one-character text, so
                        // it stops the split from repeating.
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView1).setText(txt[0].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).setText(txt[1].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).requestFocus()
                        // Puts the cursor after the moved character, so the next keystroke is
                        // added after it rather than before it.
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).text!!.length)
                    }
                }

                R.id.otpTextView2 -> when {
                    txt.length == 1 -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).requestFocus()

                    // Clearing this field, for example by deleting its only character, hands focus
                    // back to the field before it.
                    txt.isEmpty() -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView1).requestFocus()

                    txt.length > 1 -> {
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).setText(txt[0].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).setText(txt[1].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).requestFocus()
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).text!!.length)
                    }
                }

                R.id.otpTextView3 -> when {
                    txt.length == 1 -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).requestFocus()

                    txt.isEmpty() -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).requestFocus()

                    txt.length > 1 -> {
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).setText(txt[0].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).setText(txt[1].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).requestFocus()
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).text!!.length)
                    }
                }

                R.id.otpTextView4 -> when {
                    txt.length == 1 -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).requestFocus()

                    txt.isEmpty() -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).requestFocus()

                    txt.length > 1 -> {
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).setText(txt[0].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).setText(txt[1].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).requestFocus()
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).text!!.length)
                    }
                }

                R.id.otpTextView5 -> when {
                    txt.length == 1 -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView6).requestFocus()

                    txt.isEmpty() -> otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).requestFocus()

                    txt.length > 1 -> {
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).setText(txt[0].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView6).setText(txt[1].toString())
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView6).requestFocus()
                        otpContainer.findViewById<TextInputEditText>(R.id.otpTextView6).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView6).text!!.length)
                    }
                }

                // The last field only steps back when emptied. A single character keeps focus
                // here, and a second typed character stays in this field because there is no next
                // field to take it.
                R.id.otpTextView6 -> {if (txt.isEmpty())  otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).requestFocus() }
            }
        }

        // On release of the delete key, jump back to the previous field when this one is empty
        override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent): Boolean {
            // Acting only on key release handles each press once rather than on both down and up.
            // A delete on an already empty field does not change its text, so afterTextChanged
            // does not fire, and this branch is what moves focus back in that case.
            if (keyEvent.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DEL) {
                // Field 1 has no case here, so a delete there never moves focus.
                when (editView.id) {
                    R.id.otpTextView2 -> {
                        if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).text.toString().isEmpty()) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView1).requestFocus()
                        } else if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).text?.length == 1) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).text!!.length)
                        }
                    }

                    R.id.otpTextView3 -> {
                        if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).text.toString().isEmpty()) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView2).requestFocus()
                        } else if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).text?.length == 1) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).text!!.length)
                        }
                    }

                    R.id.otpTextView4 -> {
                        if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).text.toString().isEmpty()) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView3).requestFocus()
                        } else if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).text?.length == 1) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).text!!.length)
                        }
                    }

                    R.id.otpTextView5 -> {
                        if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).text.toString().isEmpty()) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView4).requestFocus()
                        } else if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).text?.length == 1) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).setSelection(otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).text!!.length)
                        }
                    }

                    // The last field only handles the empty case and has no cursor adjustment.
                    R.id.otpTextView6 -> {
                        if (otpContainer.findViewById<TextInputEditText>(R.id.otpTextView6).text.toString().isEmpty()) {
                            otpContainer.findViewById<TextInputEditText>(R.id.otpTextView5).requestFocus()
                        }
                    }
                }
            }
            // Returning false leaves the key event unconsumed, so the field's default handling of
            // the delete still runs.
            return false
        }
    }

    /**
     * Each field gets two separate watcher instances built from the same field and container, one
     * for each role. addTextChangedListener adds to the field's existing watchers while
     * setOnKeyListener replaces its key listener. Binding the same view twice would therefore run
     * the text logic twice per change.
     */
    init {
        view.findViewById<TextInputEditText>(R.id.otpTextView1).addTextChangedListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView1), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView1).setOnKeyListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView1), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView2).addTextChangedListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView2), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView2).setOnKeyListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView2), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView3).addTextChangedListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView3), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView3).setOnKeyListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView3), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView4).addTextChangedListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView4), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView4).setOnKeyListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView4), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView5).addTextChangedListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView5), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView5).setOnKeyListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView5), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView6).addTextChangedListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView6), view))
        view.findViewById<TextInputEditText>(R.id.otpTextView6).setOnKeyListener(OtpFieldWatcher(view.findViewById<TextInputEditText>(R.id.otpTextView6), view))

        // Starting focus on the first field means the first digit typed goes there and the forward
        // chain begins from it.
        view.findViewById<TextInputEditText>(R.id.otpTextView1).requestFocus()
    }
}
