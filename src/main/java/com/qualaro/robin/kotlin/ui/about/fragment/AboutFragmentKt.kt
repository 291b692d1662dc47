/*
 * Builds an About screen from the "about-page" entry of the feature-flag pages JSON. loadAboutPage
 * reads that entry and passes it to two independent steps. parseAddons finds header addons and
 * applies their background, title and logo through setBackground and setHeader. setupAddonsList
 * turns the whole addons array into AddonsItem objects with Gson and shows them, minus the first
 * entry, in a RecyclerView. Every step needs the inflated view, so loading runs from onViewCreated
 * and onResume, and errors at each level are printed and swallowed, which leaves failed parts at
 * their layout defaults.
 */
package com.qualaro.robin.kotlin.ui.about.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.data.model.about.AddonsItem
import com.qualaro.robin.kotlin.view.about.adapter.AddonsAdapter
import com.qualaro.robin.kotlin.session.ActionLogger
import com.qualaro.robin.kotlin.session.DialogHelper
import app.core.model.FeatureFlags
import org.json.JSONObject

class AboutFragmentKt : Fragment(), LifecycleObserver {

    /**
     * JSON key names read from the page object and from each addon's config; headerKey is compared
     * with an addon's type value rather than used as a key.
     */
    private var aboutPageKey: String = "about-page"
    private var addonsKey: String = "addons"
    private var configKey: String = "config"
    private var typeKey: String = "type"
    private var headerKey: String = "header"
    private var titleKey: String = "title"
    private var fontSizeKey: String = "fontSize"
    private var titleColorKey: String = "titleColor"
    private var imageUrlKey: String = "imageUrl"
    private var imageHeightKey: String = "imageHeight"
    private var imageWidthKey: String = "imageWidth"
    private var bgImageUrlKey: String = "bgImageUrl"
    private var bgScaleTypeFitKey: String = "bgScaleTypeFit"
    private var bgColorKey: String = "bgColor"

    /**
     * Only addons whose type is "header" are applied. A header missing any of the six config
     * strings throws, and only that addon is skipped.
     */
    private fun parseAddons(pageJsonObject: JSONObject) {
        try {
            // A missing or non-array "addons" throws here, and the outer catch skips all header
            // parsing; setupAddonsList still runs on its own.
            val addonsLength = pageJsonObject.getJSONArray(addonsKey).length()
            if (addonsLength > 0) {
                var addonJsonObj: JSONObject
                var config: JSONObject
                // Each header addon found is applied in turn, so later headers overwrite the
                // title, logo and background that earlier ones set.
                for (i in 0 until addonsLength) {
                    // This per-addon try makes a malformed addon skip only itself, and the loop
                    // goes on with the next index.
                    try {
                    addonJsonObj = pageJsonObject.getJSONArray(addonsKey).getJSONObject(i)
                    // The config is read before the type is checked, so an addon of any type
                    // without "config" is skipped.
                    config = addonJsonObj.getJSONObject(configKey)

                    if (addonJsonObj.has(typeKey)) {
                        if (addonJsonObj.getString(typeKey) == headerKey){
                            val title = config.getString(titleKey)
                            val fontSize = config.getString(fontSizeKey)
                            val titleColor = config.getString(titleColorKey)
                            val imageUrl = config.getString(imageUrlKey)
                            val imageHeight = config.getString(imageHeightKey)
                            val imageWidth = config.getString(imageWidthKey)

                            // A non-empty bgImageUrl wins and is fitted only when bgScaleTypeFit
                            // is present and true; an empty or absent URL falls back to a
                            // non-empty bgColor; with neither, the background is left as it is.
                            // For example, {bgImageUrl:"", bgColor:"#FFFFFF"} paints the parent
                            // layout white.
                            if (config.has(bgImageUrlKey)) {
                                if (config.getString(bgImageUrlKey).isNotEmpty()) {
                                    if (config.has(bgScaleTypeFitKey)) {
                                        // getBoolean accepts a boolean or the strings
                                        // "true"/"false"; any other value throws and skips this
                                        // header.
                                        if (config.getBoolean(bgScaleTypeFitKey)) {
                                            setBackground("", config.getString(bgImageUrlKey), true)
                                        } else {
                                            setBackground("", config.getString(bgImageUrlKey), false)
                                        }
                                    } else {
                                        setBackground("", config.getString(bgImageUrlKey), false)
                                    }
                                } else {
                                    if (config.has(bgColorKey)) {
                                        if (config.getString(bgColorKey).isNotEmpty()) {
                                            setBackground(config.getString(bgColorKey), "", false)
                                        }
                                    }
                                }
                            } else {
                                if (config.has(bgColorKey)) {
                                    if (config.getString(bgColorKey).isNotEmpty()) {
                                        setBackground(config.getString(bgColorKey), "", false)
                                    }
                                }
                            }
                            // The background has already been applied before these conversions
                            // run, so a fontSize of "large" or an imageHeight of "40.5" throws
                            // NumberFormatException here. That skips the header but keeps the new
                            // background.
                            setHeader(
                                title,
                                imageUrl,
                                fontSize.toFloat(),
                                imageHeight.toInt(),
                                imageWidth.toInt(),
                                titleColor
                            )
                        }
                    }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadAboutPage() {
        try {
            // Any failure reading the pages object or the about entry is printed and leaves the
            // screen as it was inflated.
            val pages: JSONObject = FeatureFlags.getPagesJSONObject()
            if (pages.has(aboutPageKey)) {
                val aboutObject = pages.getJSONObject(aboutPageKey)

                // parseAddons catches its own exceptions, so a broken header never prevents the
                // list setup that follows.
                parseAddons(aboutObject)

                setupAddonsList(aboutObject)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setHeader(title: String, imageUrl: String, fontSize: Float, imageHeight: Int, imageWidth: Int, titleColor: String) {
        try {
            // The setters run in order, so an unparseable titleColor makes Color.parseColor throw
            // IllegalArgumentException after the title and size are set. The logo is then neither
            // resized nor loaded.
            requireView().findViewById<CustomTextView>(ViewIds.tvTitle).text = title
            requireView().findViewById<CustomTextView>(ViewIds.tvTitle).textSize = fontSize
            requireView().findViewById<CustomTextView>(ViewIds.tvTitle).setTextColor(Color.parseColor(titleColor))

            val imgLogo = requireView().findViewById<AppCompatImageView>(ViewIds.imgLogo)
            requireView().findViewById<AppCompatImageView>(ViewIds.imgLogo).requestLayout()
            // Width and height arrive in dp and are converted to pixels before being written into
            // the logo's existing layout params.
            requireView().findViewById<AppCompatImageView>(ViewIds.imgLogo).layoutParams.height = DialogHelper.dpToPx(imageHeight)
            requireView().findViewById<AppCompatImageView>(ViewIds.imgLogo).layoutParams.width = DialogHelper.dpToPx(imageWidth)

            // On failure the logo is replaced by the title's first letter
            DialogHelper.loadImageWithCallback(imageUrl, imgLogo, requireContext(), {
                ActionLogger.log("AboutFragment", "Success")
            }, {
                // This callback runs later, after the load fails; requireView throws if the view
                // is gone by then, and an empty title makes title[0] throw, and both are caught
                // here.
                try {
                ActionLogger.log("AboutFragment", "Failure : Invalid Image Url")
                requireView().findViewById<AppCompatImageView>(ViewIds.imgLogo).visibility = View.GONE
                requireView().findViewById<CustomTextView>(ViewIds.tvFirstLetter).visibility = View.VISIBLE
                DialogHelper.showFirstLetter(title[0].toString(), requireView().findViewById<CustomTextView>(ViewIds.tvFirstLetter))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupAddonsList(pageJsonObj: JSONObject) {
        try {
            val layoutManager = LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(ViewIds.rvAddons).layoutManager = layoutManager
            val addonsItemList = Gson().fromJson<ArrayList<AddonsItem>>(pageJsonObj.getJSONArray(addonsKey).toString(), object : TypeToken<ArrayList<AddonsItem>>() {}.type)
            // The first entry is dropped whatever its type, so the list shows addons from index 1
            // onwards. An empty array makes removeAt throw, and then no adapter is set.
            addonsItemList.removeAt(0)
            requireView().findViewById<RecyclerView>(ViewIds.rvAddons)?.adapter = AddonsAdapter(requireContext(), addonsItemList, requireActivity())
            requireView().findViewById<RecyclerView>(ViewIds.rvAddons).isNestedScrollingEnabled = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setBackground(color: String, image: String, scaleFit: Boolean) {
        try {
            // parseAddons passes scaleFit as true only together with a non-empty image URL.
            if (scaleFit) {
                DialogHelper.loadFitImage(requireView().findViewById<ImageView>(ViewIds.ivBg),
                    image, requireContext()
                )
            } else {
                // Callers pass either an image or a colour and leave the other empty; an empty
                // image selects the colour branch, where an unparseable colour throws and is
                // caught.
                if (image.isNotEmpty()) {
                    DialogHelper.loadImage(requireView().findViewById<ImageView>(ViewIds.ivBg), image, requireContext())
                } else {
                    requireView().findViewById<ConstraintLayout>(ViewIds.parentLayout)?.setBackgroundColor(
                        Color.parseColor(color)
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about_kt, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume picks up changed feature-flag pages. On first display it repeats the
        // load from onViewCreated, so the header and adapter are built twice.
        loadAboutPage()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load happens here because every helper calls requireView(), which throws
        // before the view exists.
        loadAboutPage()
    }
}
