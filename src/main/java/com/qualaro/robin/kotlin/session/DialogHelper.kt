package com.qualaro.robin.kotlin.session

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.data.model.Product
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.qualaro.robin.R
import com.qualaro.robin.storage.Prefs
import com.qualaro.utils.StoreUiHelper

/**
 * Dialogs, image loading and screen transitions shared by the screens.
 */
object DialogHelper {

    /** Product tag that marks a price given on request instead of shown. */
    private const val CONTACT_FOR_PRICE_TAG = "contact-for-price"
    private const val PRE_LANDING_SHOWN_KEY = "pre_landing_shown"

    /** The dialog shown last, kept so that dismiss can close it before its activity goes. */
    private var current: Dialog? = null

    /** The no-internet dialog; its Retry button runs [onRetry]. */
    fun showNoInternetDialog(activity: Activity, onRetry: () -> Unit) {
        StoreUiHelper.showNoInternetDialog(activity, { onRetry() }, "")
    }

    /** A message with one button, which closes the dialog and runs [onClick]. */
    fun showMessage(activity: Activity, message: String, button: String, onClick: () -> Unit) {
        show(activity, AlertDialog.Builder(activity, R.style.customAlert)
            .setMessage(message)
            .setPositiveButton(button) { _, _ -> onClick() })
    }

    /** A titled message with one button; [cancelable] lets back or an outside touch close it. */
    fun showAlert(
        activity: Activity, title: String, message: String, button: String,
        cancelable: Boolean, onClick: () -> Unit
    ) {
        show(activity, AlertDialog.Builder(activity, R.style.customAlert)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(button) { _, _ -> onClick() })
    }

    /** A question with two buttons; the positive one runs [onPositive], the other [onNegative]. */
    fun showConfirmDialog(
        activity: Activity, message: String, positive: String, negative: String,
        onNegative: () -> Unit, onPositive: () -> Unit
    ) {
        show(activity, AlertDialog.Builder(activity, R.style.customAlert)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onPositive() }
            .setNegativeButton(negative) { _, _ -> onNegative() })
    }

    private fun show(activity: Activity, builder: AlertDialog.Builder) {
        if (activity.isFinishing) return
        current = builder.show()
    }

    /** Closes the dialog last shown over [activity], if it still shows. */
    fun dismiss(activity: Activity) {
        val dialog = current ?: return
        if (dialog.ownerActivity == null || dialog.ownerActivity == activity) {
            if (dialog.isShowing) dialog.dismiss()
            current = null
        }
    }

    fun loadImage(imageView: ImageView, url: String, context: Context) {
        Glide.with(context).load(url).into(imageView)
    }

    /** Loads the image scaled to fit inside the view, whole and undistorted. */
    fun loadFitImage(imageView: ImageView, url: String, context: Context) {
        Glide.with(context).load(url).fitCenter().into(imageView)
    }

    fun loadImageWithCallback(
        url: String, imageView: ImageView, context: Context,
        onSuccess: () -> Unit, onFailure: () -> Unit
    ) {
        Glide.with(context).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
            ): Boolean {
                onFailure()
                return false
            }

            override fun onResourceReady(
                resource: Drawable?, model: Any?, target: Target<Drawable>?,
                dataSource: DataSource?, isFirstResource: Boolean
            ): Boolean {
                onSuccess()
                return false
            }
        }).into(imageView)
    }

    fun dpToPx(dp: Int): Int = StoreUiHelper.dpToPx(dp.toDouble())

    /** Shows the initial of a title, as a stand-in for a logo that could not be loaded. */
    fun showFirstLetter(letter: String, textView: TextView) {
        textView.text = letter.uppercase()
    }

    /**
     * The pre-landing page is shown once per install: the first check finds it unseen and records
     * it as seen.
     */
    fun isPreLandingShown(): Boolean {
        if (Prefs.getBoolean(PRE_LANDING_SHOWN_KEY)) return true
        Prefs.putBoolean(PRE_LANDING_SHOWN_KEY, true)
        return false
    }

    /** Finishes this activity and every one below it in the task. */
    fun clearBackStack(activity: Activity) {
        activity.finishAffinity()
    }

    /** Transitions between screens, and the product checks made while moving between them. */
    object BackNavigator {

        /** Animates the switch to a screen just started. */
        @JvmStatic
        fun applyTransition(activity: Activity) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        /** Animates the way back: the previous screen slides in from the left. */
        @JvmStatic
        fun navigateBack(activity: Activity) {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }

        @JvmStatic
        fun hasContactForPriceTag(tags: List<String>?): Boolean =
            tags?.any { it.trim().equals(CONTACT_FOR_PRICE_TAG, ignoreCase = true) } ?: false

        /** The products other than the one with [productId], in their order. */
        @JvmStatic
        fun filterProducts(products: List<Product>, productId: String): List<Product> =
            products.filter { it.productID != productId }
    }
}
