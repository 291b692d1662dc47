/*
 * Builds the onboarding screen: it inflates the layout, shows the onboarding config's supported
 * languages in a RecyclerView through LanguageAdapter, and plays a slide-up animation on the
 * language list. Once the view exists, it loads the logo. The logo URL comes from the "logo" key
 * of FeatureFlags.onBoardPage. When glideEnabled is set, Glide loads it into GifLoopTarget, which
 * caps an animated GIF at one loop; otherwise DialogHelper.loadImage loads it. loadLogo finds its
 * views through the fragment's view, so it runs from onViewCreated rather than onCreateView.
 */
package com.qualaro.robin.kotlin.ui.onboardingpage.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.data.remote.models.onboarding.SupportedLanguage
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.ui.language.adapter.LanguageAdapter
import app.core.model.FeatureFlags

class OnBoardingFragment : Fragment() {

    lateinit var languageRecyclerView: RecyclerView
    private var adapter: RecyclerView.Adapter<*>? = null
    private var supportedLanguages: List<SupportedLanguage>? = null

    // Loads the logo through Glide so an animated GIF plays only once
    private var glideEnabled = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_on_boarding, container, false)
        // This is null when the config has no onboardingConfig, and it is passed to the adapter as
        // it is.
        supportedLanguages = FeatureFlags.onboardingPageModel.onboardingConfig?.supportedLanguages
        adapter = LanguageAdapter(supportedLanguages, requireContext())
        view.findViewById<RecyclerView>(ViewIds.languageListView).layoutManager =
            LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(ViewIds.languageListView).adapter = adapter
        // This handle is used only for the slide-up animation below; the adapter and layout
        // managers are set through the ViewIds lookup.
        languageRecyclerView = view.findViewById(R.id.languageRecyclerview)
        val gridLayoutManager = GridLayoutManager(activity, 2)
        val animation = AnimationUtils.loadAnimation(context, R.anim.slide_up)
        languageRecyclerView.startAnimation(animation)
        // This two-column grid replaces the LinearLayoutManager assigned above, so the languages
        // are laid out two per row.
        view.findViewById<RecyclerView>(ViewIds.languageListView).layoutManager = gridLayoutManager
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView has returned by this point, so the fragment's view property is set and the
        // logo view can be found.
        loadLogo()
    }

    private fun loadLogo() {
        try {
            if (glideEnabled) {
                // If the inflated layout has no logo view, loading is skipped.
                if (view?.findViewById<View?>(ViewIds.imgOnBoardingLogo) != null) {
                    Glide
                        .with(this@OnBoardingFragment)
                        .load(FeatureFlags.onBoardPage.optString("logo"))
                        .into(
                            OnBoardingFragment.GifLoopTarget(
                                view?.findViewById<ShapeableImageView?>(
                                    ViewIds.imgOnBoardingLogo,
                                ),
                            ),
                        )
                }
            } else {
                // The DialogHelper path loads only when the config actually contains a "logo" key.
                if (FeatureFlags.onBoardPage.has("logo")) {
                    if (view?.findViewById<View?>(ViewIds.imgOnBoardingLogo) != null) {
                        DialogHelper.loadImage(
                            view?.findViewById<ImageView>(ViewIds.imgOnBoardingLogo)!!,
                            FeatureFlags.onBoardPage.optString("logo"),
                            requireContext(),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while loading is printed, and the screen stays up without a logo.
            e.printStackTrace()
        }
    }

    /**
     * This Glide target shows the loaded drawable in the given image view and limits animated GIFs
     * to a single play-through.
     */
    class GifLoopTarget(view: ShapeableImageView?) : DrawableImageViewTarget(view) {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            if (resource is GifDrawable) {
                // A loop count of 1 stops the GIF after one pass; drawables that are not GIFs skip
                // this step unchanged.
                resource.setLoopCount(1)
            }

            // The superclass call puts the drawable, possibly adjusted, into the image view.
            super.onResourceReady(resource, transition)
        }
    }
}
