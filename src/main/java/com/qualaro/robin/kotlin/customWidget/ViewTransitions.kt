/*
 * Animates a view's width or alpha over a fixed duration in milliseconds given at construction.
 * Width changes rewrite layoutParams.width on each frame and request a new layout. Fades use the
 * view's property animator, and two variants make another view visible when the fade ends.
 */
package com.qualaro.robin.kotlin.customWidget

import android.animation.ValueAnimator
import android.view.View

class ViewTransitions(private var buttonExpandedWidth: Int, private var animationTime: Int) {
    fun expandWidth(view: View) {
        // Starts from the current measured width, so a view not yet measured grows from 0;
        // buttonExpandedWidth is in pixels, like layout params.
        val mAnimator = ValueAnimator.ofInt(view.measuredWidth, buttonExpandedWidth)
        mAnimator.addUpdateListener { animator ->
            val width = animator.animatedValue as Int
            val paramForWidth = view.layoutParams
            paramForWidth.width = width
            view.requestLayout()
        }
        mAnimator.duration = animationTime.toLong()
        mAnimator.start()
    }

    fun squareWidth(view: View) {
        // Ends at the measured height, leaving the view as wide as it is tall.
        val mAnimator1 = ValueAnimator.ofInt(view.measuredWidth, view.measuredHeight)
        mAnimator1.addUpdateListener { animator ->
            val width = animator.animatedValue as Int
            val paramForWidth = view.layoutParams
            paramForWidth.width = width
            view.requestLayout()
        }
        mAnimator1.duration = animationTime.toLong()
        mAnimator1.start()
    }

    fun fadeOut(view: View) {
        // Passing null clears a listener left by fadeOutAndShow, so a plain fade does not reveal
        // that other view again; only alpha changes, and visibility is untouched.
        view.animate().alpha(0f).setDuration(animationTime.toLong()).setListener(null).start()
    }

    fun fadeIn(view: View) {
        view.animate().alpha(1f).setDuration(animationTime.toLong()).setListener(null).start()
    }

    fun fadeOutAndShow(view: View, visibleView: View) {
        // The listener stays on this view's animator until a later fade of the same view replaces
        // or clears it.
        view.animate().alpha(0f).setDuration(animationTime.toLong()).setListener(
            FadeOutShowListener(visibleView)
        ).start()
    }

    fun fadeOutAndShowAlt(view: View, visibleView: View) {
        view.animate().alpha(0f).setDuration(animationTime.toLong()).setListener(
            FadeOutShowAltListener(visibleView)
        ).start()
    }
}
