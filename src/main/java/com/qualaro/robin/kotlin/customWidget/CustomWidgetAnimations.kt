/*
 * Plays XML animation resources on a view, loading each one with the application context that the
 * Facebook SDK holds. The functions live on the companion object, so callers invoke them
 * statically and no instance holds state. The slide functions first check
 * AudienceLiveVideoFragment.isFullOpenView(). The fade and zoom functions run without any
 * condition.
 */
package com.qualaro.robin.kotlin.customWidget

import android.view.View
import android.view.animation.AnimationUtils
import com.facebook.FacebookSdk
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment.AudienceLiveVideoFragment

class CustomWidgetAnimations {

    companion object {

        fun fadeIn(view: View) {
            val animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.fade_in)
            view.startAnimation(animation)
        }

        fun fadeOut(view: View) {
            val animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.fade_out)
            view.startAnimation(animation)
        }

        fun slideInRight(view: View) {
            // While full open view is reported, the slide-in is skipped and the view stays where
            // it is without animating.
            if (!AudienceLiveVideoFragment.isFullOpenView()) {
                val animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.right_anim)
                view.startAnimation(animation)
            }
        }

        fun slideInLeft(view: View) {
            if (!AudienceLiveVideoFragment.isFullOpenView()) {
                val animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.left_anim)
                view.startAnimation(animation)
            }
        }

        fun zoomIn(view: View) {
            val animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.zoom_in)
            view.startAnimation(animation)
        }
    }
}
