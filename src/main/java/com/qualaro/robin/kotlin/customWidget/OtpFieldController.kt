/*
 * Drives a sheet with five single-character app id fields and, after those are filled, four
 * single-character password fields. The constructor attaches a watcher to each app id field for
 * both text changes and key presses, then focuses the first field. Each watcher moves focus
 * forward on one character and back on an empty field. It also spreads two characters over its own
 * field and the next. After each app id change the five fields are joined into
 * PreviewFragment.savedAppId, and at five characters the app id row is swapped for the password
 * row, which is wired up the same way. Password changes are joined into PreviewFragment.savedCode
 * and show or hide a completion label.
 */
package com.qualaro.robin.kotlin.customWidget

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.ui.preview.fragment.PreviewFragment

/**
 * Holds no state of its own: everything lives in the views found under view and in the
 * PreviewFragment fields it writes. The passed view must therefore already contain every app id
 * and password field id used below.
 */
class OtpFieldController(view: View) {
    /**
     * Each field gets two separate watcher instances, one as text watcher and one as key listener;
     * they hold only the field and the root view, so either could serve both roles.
     * addTextChangedListener appends rather than replaces, so building a second controller on the
     * same view would run every text change twice.
     */
    init {
        view.findViewById<TextInputEditText>(ViewIds.appidTextView1)
            .addTextChangedListener(
                OtpFieldWatcher(
                    view.findViewById(ViewIds.appidTextView1),
                    view
                )
            )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView1).setOnKeyListener(
            OtpFieldWatcher(
                view.findViewById(ViewIds.appidTextView1),
                view
            )
        )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView2)
            .addTextChangedListener(
                OtpFieldWatcher(
                    view.findViewById(ViewIds.appidTextView2),
                    view
                )
            )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView2).setOnKeyListener(
            OtpFieldWatcher(
                view.findViewById(ViewIds.appidTextView2),
                view
            )
        )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView3)
            .addTextChangedListener(
                OtpFieldWatcher(
                    view.findViewById(ViewIds.appidTextView3),
                    view
                )
            )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView3).setOnKeyListener(
            OtpFieldWatcher(
                view.findViewById(ViewIds.appidTextView3),
                view
            )
        )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView4)
            .addTextChangedListener(
                OtpFieldWatcher(
                    view.findViewById(ViewIds.appidTextView4),
                    view
                )
            )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView4).setOnKeyListener(
            OtpFieldWatcher(
                view.findViewById(ViewIds.appidTextView4),
                view
            )
        )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView5)
            .addTextChangedListener(
                OtpFieldWatcher(
                    view.findViewById(ViewIds.appidTextView5),
                    view
                )
            )
        view.findViewById<TextInputEditText>(ViewIds.appidTextView5).setOnKeyListener(
            OtpFieldWatcher(
                view.findViewById(ViewIds.appidTextView5),
                view
            )
        )
        // Focus starts on the first app id field so typing begins there; the password fields get
        // no listeners until onCodeEntered switches rows.
        view.findViewById<TextInputEditText>(ViewIds.appidTextView1).requestFocus()
    }

    /**
     * Inner so it can call the outer onCodeEntered and onPasswordEntered. sourceView picks the
     * branch in both callbacks, and bottomSheetView is the root searched for every neighbouring
     * field.
     */
    inner class OtpFieldWatcher constructor(
        private val sourceView: View,
        private val bottomSheetView: View
    ) : TextWatcher, View.OnKeyListener {
        // A single digit moves focus on; two characters (e.g. pasted) are spread over this field and the next.
        override fun afterTextChanged(s: Editable) {
            val text = s.toString()
            // Branches on the field's id; a field whose id matches none of the nine cases is left
            // alone.
            when (sourceView.id) {
                // App id field 1 has no empty branch because there is no earlier field to go back
                // to. Trace for pasting "12": setText("1") re-enters this watcher with length 1
                // and moves focus to field 2. setText("2") runs field 2's watcher, which moves
                // focus to field 3. The requestFocus and setSelection below then bring focus back
                // to field 2 with the cursor after its character. Only the first two characters
                // are used; any further ones are dropped.
                R.id.appidTextView1 -> if (text.length == 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2)
                        .requestFocus()
                    // onCodeEntered runs on every single-character entry, not only the last,
                    // because it rebuilds the whole id and only switches rows once the joined id
                    // reaches five characters.
                    onCodeEntered(bottomSheetView)
                } else if (text.length > 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView1)
                        .setText(text[0].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2)
                        .setText(text[1].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2)
                        .requestFocus()
                    // Puts the cursor at the end of the new text so the next keystroke lands after
                    // the existing character.
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2)
                        .setSelection(
                            bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2).text!!.length
                        )
                    onCodeEntered(bottomSheetView)
                }
                // Fields 2 to 4 add an empty branch. Clearing the field moves focus back one field
                // without rejoining the app id, so savedAppId keeps its old value until the next
                // non-empty change.
                R.id.appidTextView2 -> if (text.length == 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3)
                        .requestFocus()
                    onCodeEntered(bottomSheetView)
                } else if (text.isEmpty()) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView1)
                        .requestFocus()
                } else if (text.length > 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2)
                        .setText(text[0].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3)
                        .setText(text[1].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3)
                        .requestFocus()
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3)
                        .setSelection(
                            bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3).text!!.length
                        )
                    onCodeEntered(bottomSheetView)
                }
                R.id.appidTextView3 -> if (text.length == 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4)
                        .requestFocus()
                    onCodeEntered(bottomSheetView)
                } else if (text.isEmpty()) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2)
                        .requestFocus()
                } else if (text.length > 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3)
                        .setText(text[0].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4)
                        .setText(text[1].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4)
                        .requestFocus()
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4)
                        .setSelection(
                            bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4).text!!.length
                        )
                    onCodeEntered(bottomSheetView)
                }
                R.id.appidTextView4 -> if (text.length == 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView5)
                        .requestFocus()
                    onCodeEntered(bottomSheetView)
                } else if (text.isEmpty()) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3)
                        .requestFocus()
                } else if (text.length > 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4)
                        .setText(text[0].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView5)
                        .setText(text[1].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView5)
                        .requestFocus()
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView5)
                        .setSelection(
                            bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView5).text!!.length
                        )
                    onCodeEntered(bottomSheetView)
                }
                // The last app id field has no next field, so any non-empty text, even two
                // characters, only rejoins the id. Example: "1","2","3","4","56" join to "123456",
                // length 6, so onCodeEntered does not switch rows.
                R.id.appidTextView5 -> if (text.isEmpty()) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4)
                        .requestFocus()
                } else {
                    onCodeEntered(bottomSheetView)
                }
                // Password fields mirror the app id fields but call onPasswordEntered on every
                // branch, empty ones included, so the completion label is hidden again as soon as
                // a character is cleared. Field 1 has no earlier field, so emptying it only
                // refreshes the label.
                R.id.apppasswordTextView1 -> if (text.length == 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                        .requestFocus()
                    onPasswordEntered(bottomSheetView)
                } else if (text.length > 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView1)
                        .setText(text[0].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                        .setText(text[1].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                        .requestFocus()
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                        .setSelection(
                            bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2).text!!.length
                        )
                    onPasswordEntered(bottomSheetView)
                } else if (text.isEmpty()) {
                    onPasswordEntered(bottomSheetView)
                }
                R.id.apppasswordTextView2 -> if (text.length == 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                        .requestFocus()
                    onPasswordEntered(bottomSheetView)
                } else if (text.isEmpty()) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView1)
                        .requestFocus()
                    onPasswordEntered(bottomSheetView)
                } else if (text.length > 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                        .setText(text[0].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                        .setText(text[1].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                        .requestFocus()
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                        .setSelection(
                            bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3).text!!.length
                        )
                    onPasswordEntered(bottomSheetView)
                }
                R.id.apppasswordTextView3 -> if (text.length == 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView4)
                        .requestFocus()
                    onPasswordEntered(bottomSheetView)
                } else if (text.isEmpty()) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                        .requestFocus()
                    onPasswordEntered(bottomSheetView)
                } else if (text.length > 1) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                        .setText(text[0].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView4)
                        .setText(text[1].toString() + "")
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView4)
                        .requestFocus()
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView4)
                        .setSelection(
                            bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView4).text!!.length
                        )
                    onPasswordEntered(bottomSheetView)
                }
                // The last password field never moves focus forward. Any non-empty text stays in
                // it, even more than one character; onPasswordEntered then sees a length other
                // than 1 and keeps the label hidden.
                R.id.apppasswordTextView4 -> if (text.isEmpty()) {
                    bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                        .requestFocus()
                    onPasswordEntered(bottomSheetView)
                } else {
                    onPasswordEntered(bottomSheetView)
                }
            }
        }

        /**
         * Only the final text matters, so these callbacks are left empty.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // Delete pressed in an empty field moves focus back to the previous field.
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
            // Only the key release is handled, so each press of a key causes at most one focus
            // move.
            if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    // The first field of each row has no case, since there is no field before it;
                    // an empty field elsewhere has nothing left to delete, so focus steps back one
                    // field.
                    KeyEvent.KEYCODE_DEL -> when (sourceView.id) {
                        R.id.appidTextView2 -> {
                            if (bottomSheetView
                                    .findViewById<TextInputEditText>(ViewIds.appidTextView2)
                                    .text.toString().isEmpty()
                            ) {
                                bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView1).requestFocus()
                            }
                        }
                        R.id.appidTextView3 -> {
                            if (bottomSheetView
                                    .findViewById<TextInputEditText>(ViewIds.appidTextView3)
                                    .text.toString().isEmpty()
                            ) {
                                bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView2).requestFocus()
                            }
                        }
                        R.id.appidTextView4 -> {
                            if (bottomSheetView
                                    .findViewById<TextInputEditText>(ViewIds.appidTextView4)
                                    .text.toString().isEmpty()
                            ) {
                                bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView3).requestFocus()
                            }
                        }
                        R.id.appidTextView5 -> {
                            if (bottomSheetView
                                    .findViewById<TextInputEditText>(ViewIds.appidTextView5)
                                    .text.toString().isEmpty()
                            ) {
                                bottomSheetView.findViewById<TextInputEditText>(ViewIds.appidTextView4).requestFocus()
                            }
                        }
                        R.id.apppasswordTextView2 -> {
                            if (bottomSheetView
                                    .findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                                    .text.toString().isEmpty()
                            ) {
                                bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView1).requestFocus()
                            }
                        }
                        R.id.apppasswordTextView3 -> {
                            if (bottomSheetView
                                    .findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                                    .text.toString().isEmpty()
                            ) {
                                bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2).requestFocus()
                            }
                        }
                        R.id.apppasswordTextView4 -> {
                            if (bottomSheetView
                                    .findViewById<TextInputEditText>(ViewIds.apppasswordTextView4)
                                    .text.toString().isEmpty()
                            ) {
                                bottomSheetView.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3).requestFocus()
                            }
                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the field still applies its normal
            // delete and every other key still reaches it.
            return false
        }
    }

    // Once all five app id digits are in, switch to the password fields.
    private fun onCodeEntered(view: View) {
        // Rebuilt from all five fields on every call, so it reflects the current contents, partial
        // ones included. Empty fields add nothing: "1","2","","4","5" give "1245", length 4, so no
        // switch happens.
        PreviewFragment.savedAppId = "" + view.findViewById<TextInputEditText>(ViewIds.appidTextView1)
            .text + view.findViewById<TextInputEditText>(
            ViewIds.appidTextView2
        ).text + view.findViewById<TextInputEditText>(
            ViewIds.appidTextView3
        ).text + view.findViewById<TextInputEditText>(
            ViewIds.appidTextView4
        ).text + view.findViewById<TextInputEditText>(
            ViewIds.appidTextView5
        ).text
        // The visibility check makes the switch run once. After the app id row is GONE, later
        // calls still update savedAppId but neither re-show the password row nor add a second set
        // of password watchers. Example: "12345" has length 5 and the row is still visible, so the
        // switch happens.
        if (PreviewFragment.savedAppId!!.length == 5 &&
            view.findViewById<LinearLayout>(ViewIds.appidLayout).visibility != View.GONE
        ) {
            view.findViewById<LinearLayout>(ViewIds.appidLayout)
                .visibility = View.GONE
            view.findViewById<LinearLayout>(ViewIds.apppasswordLayout)
                .visibility = View.VISIBLE
            // Password watchers are attached only here, after the row is shown; each field again
            // gets one text watcher and one key listener.
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView1)
                .addTextChangedListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView1),
                        view
                    )
                )
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView1)
                .setOnKeyListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView1),
                        view
                    )
                )
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                .addTextChangedListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView2),
                        view
                    )
                )
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView2)
                .setOnKeyListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView2),
                        view
                    )
                )
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                .addTextChangedListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView3),
                        view
                    )
                )
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView3)
                .setOnKeyListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView3),
                        view
                    )
                )
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView4)
                .addTextChangedListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView4),
                        view
                    )
                )
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView4)
                .setOnKeyListener(
                    OtpFieldWatcher(
                        view.findViewById(ViewIds.apppasswordTextView4),
                        view
                    )
                )
            // Focus moves to the first password field so input continues there without a tap.
            view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView1)
                .requestFocus()
        }
    }

    private fun onPasswordEntered(view: View) {
        // Joined the same way as the app id on every password change, so savedCode can hold fewer
        // than four characters while the user is still typing.
        PreviewFragment.savedCode = "" + view.findViewById<TextInputEditText>(ViewIds.apppasswordTextView1)
            .text + view.findViewById<TextInputEditText>(
            ViewIds.apppasswordTextView2
        ).text + view.findViewById<TextInputEditText>(
            ViewIds.apppasswordTextView3
        ).text + view.findViewById<TextInputEditText>(
            ViewIds.apppasswordTextView4
        ).text
        // Example: "1", "2", "", "4" join to "124"; the third field is empty, so the label is hidden.
        if (listOf(
                ViewIds.apppasswordTextView1,
                ViewIds.apppasswordTextView2,
                ViewIds.apppasswordTextView3,
                ViewIds.apppasswordTextView4
            ).all { view.findViewById<TextInputEditText>(it).text?.length == 1 }
        ) {
            view.findViewById<MaterialTextView>(ViewIds.passwordCompleteTextView)
                .visibility = View.VISIBLE
        } else if (view.findViewById<MaterialTextView>(ViewIds.passwordCompleteTextView).isShown) {
            // isShown is true only when the label and all its ancestors are visible, so while a
            // parent is hidden the label keeps whatever visibility it had.
            view.findViewById<MaterialTextView>(ViewIds.passwordCompleteTextView)
                .visibility = View.GONE
        }
    }
}
