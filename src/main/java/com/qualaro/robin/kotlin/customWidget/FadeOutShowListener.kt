/*
 * Animator listener that sets the given view to VISIBLE when the animation it is attached to ends;
 * ViewTransitions.fadeOutAndShow uses it.
 */
package com.qualaro.robin.kotlin.customWidget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FadeOutShowListener constructor(private val visibleView: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        visibleView.visibility = View.VISIBLE
    }
}
