/*
 * Shows a full-screen progress dialog built from an inflated layout, tinting its spinner and
 * message text from app color settings. The companion keeps one shared manager: show dismisses the
 * previous dialog, creates a new manager and calls show2, which forwards to showWithMessage with
 * no message. dismiss closes whatever dialog that shared manager last assigned. Failures in either
 * companion call are printed, not thrown.
 */
package com.qualaro.robin.kotlin.customWidget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.utils.StoreUiHelper
import app.core.model.AppConfig

class ProgressDialogManager {
    /**
     * Assigned only near the end of showWithMessage, after the view is built; reading it before
     * that throws UninitializedPropertyAccessException, which the companion's dismiss catches.
     */
    lateinit var progressDialog: ProgressDialog
    fun show2(context: Context): Dialog {
        return showWithMessage(context, null)
    }

    /**
     * The context is cast to Activity to get its inflater, so any other Context throws
     * ClassCastException; the companion's show catches that.
     */
    fun showWithMessage(context: Context, message: CharSequence?): Dialog {
        val inflater = (context as Activity).layoutInflater
        val dialogView = inflater.inflate(R.layout.robin_progress_dialog_view, null)
        // With a null message the text view keeps whatever visibility the layout gives it.
        if (message != null) {
            dialogView.findViewById<CustomTextView>(ViewIds.progressMessageText).visibility = View.VISIBLE
            dialogView.findViewById<CustomTextView>(ViewIds.progressMessageText).text = message
        }
        // On a dark toolbar the spinner takes the toolbar content color, otherwise the primary
        // color; the message text below uses the toolbar content color in both cases.
        if (StoreUiHelper.isToolbarColorDark()) {
            val drawable = dialogView.findViewById<ProgressBar>(ViewIds.pbRobinProgressBar).indeterminateDrawable
            tintDrawable(drawable, Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR))
        } else {
            val drawable = dialogView.findViewById<ProgressBar>(ViewIds.pbRobinProgressBar).indeterminateDrawable
            tintDrawable(drawable, Color.parseColor(AppConfig.PRIMARY_COLOR))
        }
        dialogView.findViewById<CustomTextView>(ViewIds.progressMessageText)
            .setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR))
        progressDialog = ProgressDialog(context)
        progressDialog.setContentView(dialogView)
        progressDialog.show()
        return progressDialog
    }

    class ProgressDialog(context: Context) : Dialog(context, R.style.RobinDialogTheme) {
        init {
            window?.decorView?.rootView?.setBackgroundResource(R.color.black_semi_transparent)
            val decorView = window?.decorView
            // Returning the insets with the system window part consumed stops them from being
            // passed further down the view tree.
            decorView?.setOnApplyWindowInsetsListener { view, insets ->
                val systemInsets = insets.consumeSystemWindowInsets()
                systemInsets
            }
        }
    }

    private fun tintDrawable(drawable: Drawable, color: Int) {
        // BlendModeColorFilter exists only from API 29 (Q), so older devices use the PorterDuff
        // overload; both use SRC_ATOP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }


    companion object {
        /**
         * Set before show2 runs, so if show2 throws this still points at a manager with no dialog;
         * dismiss never clears it.
         */
        var instance: ProgressDialogManager? = null
        fun show(context: Context) {
            try {
                // Any dialog shown earlier is dismissed before a fresh manager replaces the
                // previous instance.
                dismiss()
                instance = ProgressDialogManager()
                (instance)!!.show2(context)

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        fun dismiss() {
            try {
                if (instance != null) {
                    instance!!.progressDialog.dismiss()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }


}
