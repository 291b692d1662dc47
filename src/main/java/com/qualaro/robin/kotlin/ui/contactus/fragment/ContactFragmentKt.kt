/*
 * Builds a contact screen from the "contact-page" object inside AppConfig.DEFAULT_PAGES_JSON:
 * support mail, phone numbers, address, header logo, background, a titled blurb and up to two
 * lists of tappable items. Once the view exists, setupListeners wires the fixed rows to onClick
 * and calls loadContactPage. loadContactPage first copies the contact strings into fields, then
 * passes the same JSONObject to each binder in a fixed order, and the click handlers later read
 * those fields. Each binder catches and logs its own exceptions, so a missing key stops only that
 * step. When price testing is enabled, the fragment also registers the device or refreshes its
 * session token through LeafletViewModel, and stores the results in LeafletPreferences.
 */
package com.qualaro.robin.kotlin.ui.contactus.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.BrowserActivity
import com.qualaro.robin.kotlin.customWidget.CustomTextView
import com.qualaro.robin.kotlin.mvvm.factory.LeafletViewModelFactory
import com.qualaro.robin.kotlin.data.model.request.PriceTestingRequest
import com.qualaro.robin.kotlin.data.model.request.PriceTestingSessionRequest
import com.qualaro.robin.kotlin.data.viewmodel.LeafletViewModel
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.labels.FallbackContactConfig
import com.qualaro.robin.kotlin.labels.PrimaryContactConfig
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils

import model.ActionItem
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import services.EventTracker
import core.app.util.leaflet.LeafletPreferences

import org.json.JSONException
import org.json.JSONObject

import java.util.ArrayList

/**
 * Registers itself as a lifecycle observer in onCreate and is the shared click listener for the
 * fixed contact rows; dynamic list rows get their own lambdas through bindClick instead.
 */
class ContactFragmentKt : Fragment(), LifecycleObserver, View.OnClickListener {
    // JSON keys
    private val pageKey = "contact-page"
    /**
     * Keys are matched exactly, so bgColor and darkText must stay camel case in the JSON while the
     * others are lower case.
     */
    private val supportMailKey = "supportmail"
    private val phoneNumberKey = "phonenumber"
    private val mailSubjectKey = "mailsubject"
    private val mapsUrlKey = "mapsurl"
    private val pageTitleKey = "pagetitle"
    private val imageUrlKey = "imageurl"
    private val bgImageUrlKey = "bgimageurl"
    private val bgColorKey = "bgColor"
    private val appNameKey = "appname"
    /**
     * extra_phonenumber, bgimageurl, bgColor, imageurl and darkText are checked with has() before
     * use and may be absent; most other keys are read with getString and throw when missing.
     */
    private val extraPhoneKey = "extra_phonenumber"
    private val addressKey = "address"
    private val quirkyTitleKey = "quirkytitle"
    private val quirkyDescriptionKey = "quirkydescription"
    /**
     * dynamiclists is an array of sections, each with title, textsize and a data array whose items
     * carry name, type, value and imageurl.
     */
    private val dynamicListsKey = "dynamiclists"
    private val titleKey = "title"
    private val textSizeKey = "textsize"
    private val nameKey = "name"
    private val dataKey = "data"
    private val typeKey = "type"
    private val valueKey = "value"
    private val darkTextKey = "darkText"

    // Item types and tracking events
    companion object {
        /**
         * Set from the host activity's "source" extra in readContactFields. Because it is a
         * lateinit in the companion, all instances share it, and reading it before any instance
         * has set it throws.
         */
        lateinit var source: String
        /**
         * Set by applyDarkText from the page's darkText flag. It lives in the companion, so when
         * the key is absent it keeps whatever an earlier instance stored.
         */
        private var darkTextEnabled = false
        /**
         * These strings are compared with ActionItem.type in handleItemClick; an item whose type
         * matches none of them does nothing when tapped.
         */
        private val TYPE_URL = "url"
        private val TYPE_EURL = "eUrl"
        private val TYPE_MAIL = "mail"
        private val TYPE_PHONE = "phone"
        private val TYPE_SMS = "sms"
        /**
         * The facebook, instagram and twitter strings are not item types: openUrl searches the URL
         * text for them to choose which tracking event to send.
         */
        private val TYPE_FB = "facebook"
        private val FB_EVENT = "facebook_page_visit"
        private val TYPE_IG = "instagram"
        private val IG_EVENT = "instagram_follow"
        private val TYPE_TW = "twitter"
        private val TW_EVENT = "twitter_follow"
    }

    // Contact data
    private var supportMail = ""
    /**
     * Used by the call row and by every phone and sms list item through getContactPhoneNumber,
     * whatever value the item itself carries.
     */
    private var phoneNumber = ""
    /**
     * Filled only in bindContactInfo when the page has extra_phonenumber; otherwise it stays empty
     * and the extra call row's visibility is left unchanged.
     */
    private var extraPhoneNumber = ""
    /**
     * Opened by the map row only when it is longer than one character.
     */
    private var mapsUrl = ""
    private var mailSubject = ""
    /**
     * Subject for every mail action. readContactFields derives it from mailSubject as its last
     * step, so it stays empty if any earlier read there throws.
     */
    private var translatedMailSubject = ""
    /**
     * Created on first use, which happens only in registerDevice or refreshSessionToken, and
     * scoped to this fragment through ViewModelProvider(this, factory). requireContext() throws if
     * the fragment is not attached at that moment.
     */
    private val viewModel: LeafletViewModel by lazy {
        val context = requireContext()
        val factory = LeafletViewModelFactory(context)

        ViewModelProvider(
            this,
            factory
        )[LeafletViewModel::class.java]
    }

    // Price testing errors are ignored
    private object DefaultErrorHandler : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
        }
    }

    /**
     * Passed as onError to loadPriceTesting, as DefaultErrorHandler is to
     * registerPriceTestingDevice. After a failed refresh, the previously stored token stays as it
     * was.
     */
    private object DefaultFailureHandler : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
        }
    }

    /**
     * Returns the primary number stored by readContactFields; the value is empty until that method
     * has run.
     */
    fun getContactPhoneNumber(): String {
        return phoneNumber
    }

    /* ---------------------------- lifecycle ---------------------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_contact_kt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This call must come after onCreateView, because every binder goes through requireView(),
        // which throws until a view has been returned.
        setupListeners()
    }

    /* ---------------------------- UI helpers ---------------------------- */

    private fun measureHeight(view: View): Int {
        // Measures the view at up to the full display width with unbounded height, so the badge
        // can be sized before layout has run. For example, on a 1080-pixel-wide display a one-line
        // text view is measured with an AT_MOST width of 1080, and its natural height is returned.
        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val point = Point()
        display.getSize(point)
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.AT_MOST)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthMeasureSpec, heightMeasureSpec)
        return view.measuredHeight
    }

    /* ---------------------------- click handling ---------------------------- */

    private fun bindClick(obj: ActionItem, view: View) {
        // The lambda captures this item, so each inflated row dispatches its own ActionItem;
        // setting the listener replaces any earlier one on the container.
        view.setOnClickListener { handleItemClick(obj, it) }
    }

    private fun handleItemClick(obj: ActionItem, view: View) {
        try {
            // Dispatches on the type string, and null or unknown types fall through silently. The
            // surrounding try catches any exception from this dispatch, such as a null value
            // hitting !! or startActivity finding no activity for the intent, and only logs it.
            when (obj.type) {
                TYPE_URL -> {
                    // Opens the link inside the app's BrowserActivity, passing the item name as
                    // screenName and its value as url.
                    val intent = Intent(requireActivity(), BrowserActivity::class.java)
                    intent.putExtra("screenName", obj.name)
                    intent.putExtra("url", obj.value)
                    startActivity(intent)
                }

                TYPE_EURL -> {
                    // Opens the link outside the app through openUrl, which also tracks visits to
                    // social pages.
                    openUrl(obj.value!!)
                }

                TYPE_MAIL -> {
                    // An item with its own address mails that address, and an empty value falls
                    // back to supportMail; both use the translated subject.
                    if (obj.value!!.isNotEmpty()) sendMail(obj.value!!, translatedMailSubject)
                    else sendMail(supportMail, translatedMailSubject)
                }

                // Phone and sms items always use the page's primary number.
                TYPE_PHONE -> dialPhone(getContactPhoneNumber())
                TYPE_SMS -> sendSms(getContactPhoneNumber())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the logo with a circular badge showing the given text. loadHeaderImage calls it
     * when the logo image fails to load.
     */
    private fun showFirstLetter(s1: String) {
        requireView().findViewById<AppCompatImageView>(ViewIds.ivLogo).visibility = View.GONE
        requireView().findViewById<CustomTextView>(ViewIds.tvFirstLetter).visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(ViewIds.tvFirstLetter).text = s1

        val drawable = GradientDrawable().apply { shape = GradientDrawable.OVAL }

        // With a dark toolbar, the badge uses the toolbar colors: content-colored text on a
        // toolbar-colored fill. Otherwise it uses system-bar-colored text on a content-colored
        // fill. When TOOLBAR_CONTENT_COLOR is null, neither branch colors anything. If
        // Color.parseColor throws, the exception propagates to the catch in the Glide failure
        // listener.
        if (StoreUiHelper.isToolbarColorDark()) {
            AppConfig.TOOLBAR_CONTENT_COLOR?.let {
                requireView().findViewById<CustomTextView>(ViewIds.tvFirstLetter)
                    .setTextColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR))
                drawable.setColor(Color.parseColor(AppConfig.TOOLBAR_COLOR))
            }
        } else {
            AppConfig.TOOLBAR_CONTENT_COLOR?.let {
                requireView().findViewById<CustomTextView>(ViewIds.tvFirstLetter)
                    .setTextColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR))
                drawable.setColor(Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR))
            }
        }

        // Draws a one-pixel stroke in color -0x1, which as an ARGB int is opaque white.
        drawable.setStroke(1, -0x1)
        // Width and height are both the measured height of the text view, so the oval is a circle;
        // a view that measures 48 pixels tall gets a 48 by 48 drawable.
        drawable.setSize(measureHeight(requireView().findViewById<View>(ViewIds.tvFirstLetter)), measureHeight(requireView().findViewById<View>(ViewIds.tvFirstLetter)))
        requireView().findViewById<CustomTextView>(ViewIds.tvFirstLetter).background = drawable
    }

    /* ---------------------------- UI loading ---------------------------- */

    private fun applyBackground(contactPage: JSONObject) {
        try {
            // The toolbar color is painted first, so the background is not left blank while an
            // image loads or if a later lookup throws.
            requireView().findViewById<AppCompatImageView>(ViewIds.ivBg)
                .setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR))

            // Only one branch runs. bgimageurl wins over bgColor, and with neither key the toolbar
            // color is applied again.
            when {
                contactPage.has(bgImageUrlKey) -> {
                    DialogHelper.loadImage(
                        requireView().findViewById<ImageView>(ViewIds.ivBg),
                        contactPage.getString(bgImageUrlKey),
                        requireContext()
                    )
                }

                contactPage.has(bgColorKey) -> {
                    requireView().findViewById<AppCompatImageView>(
                        ViewIds.ivBg
                    )
                        .setBackgroundColor(Color.parseColor(contactPage.getString(bgColorKey)))
                }

                else -> {
                    requireView().findViewById<AppCompatImageView>(ViewIds.ivBg)
                        .setBackgroundColor(Color.parseColor(AppConfig.TOOLBAR_COLOR))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows or hides each contact row using the stored fields and the page. A missing appname or
     * address makes getString throw, which skips every row after it in this method.
     */
    private fun bindContactInfo(contactPage: JSONObject) {
        try {
            requireView().findViewById<CustomTextView>(ViewIds.tvMail).text = supportMail

            if (contactPage.getString(appNameKey).isNotEmpty()) {
                // Looks up a translation under the configured app-name key, passing the raw JSON
                // value along with the key.
                val display = StringUtils.fetchTranslation(PrimaryContactConfig.appNameKey(),
                    contactPage.getString(appNameKey)
                )
                requireView().findViewById<CustomTextView>(ViewIds.tvAppName).text = display
                requireView().findViewById<CustomTextView>(ViewIds.tvAppName).visibility = View.VISIBLE
            } else {
                requireView().findViewById<CustomTextView>(ViewIds.tvAppName).visibility = View.GONE
            }

            // The length must be above one, so a one-character placeholder such as "-" hides the
            // call row just as an empty string does.
            if (phoneNumber.length > 1) {
                requireView().findViewById<CustomTextView>(ViewIds.tvPhone).text = phoneNumber
                requireView().findViewById<LinearLayoutCompat>(ViewIds.llCall).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<LinearLayoutCompat>(ViewIds.llCall).visibility =
                    View.GONE
            }

            // When extra_phonenumber is absent, this method does not touch the extra row's
            // visibility.
            if (contactPage.has(extraPhoneKey)) {
                extraPhoneNumber = contactPage.getString(extraPhoneKey)
                if (extraPhoneNumber.length > 1) {
                    requireView().findViewById<CustomTextView>(ViewIds.tvExtraPhone).text =
                        extraPhoneNumber
                    requireView().findViewById<LinearLayoutCompat>(ViewIds.llExtraCall).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<LinearLayoutCompat>(ViewIds.llExtraCall).visibility =
                        View.GONE
                }
            }

            // Same length rule as the phone: an address of one character or less hides the map
            // row.
            val address = contactPage.getString(addressKey)
            if (address.length > 1) {
                val translated = StringUtils.fetchTranslation(PrimaryContactConfig.addressKey(), address)
                requireView().findViewById<CustomTextView>(ViewIds.tvAddress).text = translated
                requireView().findViewById<LinearLayout>(ViewIds.llMap).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.llMap).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called only when darkText is true. It recolors the four text rows and tints three icons with
     * primary_text_color.
     */
    private fun applyTextAndIconColors() {
        // Texts
        requireView().findViewById<CustomTextView>(ViewIds.tvAppName).setTextColor(ContextCompat.getColor(requireContext(),R.color.primary_text_color))
        requireView().findViewById<CustomTextView>(ViewIds.tvMail).setTextColor(ContextCompat.getColor(requireContext(),R.color.primary_text_color))
        requireView().findViewById<CustomTextView>(ViewIds.tvPhone).setTextColor(ContextCompat.getColor(requireContext(),R.color.primary_text_color))
        requireView().findViewById<CustomTextView>(ViewIds.tvAddress).setTextColor(ContextCompat.getColor(requireContext(),R.color.primary_text_color))
        // Icons, with black drawables as fallback
        try {
            requireView().findViewById<AppCompatImageView>(ViewIds.ivPhone).setColorFilter(ContextCompat.getColor(requireContext(),R.color.primary_text_color))
            requireView().findViewById<AppCompatImageView>(ViewIds.ivLocation).setColorFilter(ContextCompat.getColor(requireContext(),R.color.primary_text_color))
            requireView().findViewById<AppCompatImageView>(ViewIds.ivMail).setColorFilter(ContextCompat.getColor(requireContext(),R.color.primary_text_color))
        } catch (e: Exception) {
            e.printStackTrace()
            // Below API 21 the icons keep whatever they showed when tinting failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requireView().findViewById<AppCompatImageView>(ViewIds.ivPhone).setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_phone_black))
                requireView().findViewById<AppCompatImageView>(ViewIds.ivLocation).setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_location_black))
                requireView().findViewById<AppCompatImageView>(ViewIds.ivMail).setImageDrawable(
                    AppCompatResources.getDrawable(requireContext(), R.drawable.ic_mail_black))
            }
        }
    }
    /**
     * Runs last in loadContactPage, so the recoloring lands on text that has already been bound.
     * getBoolean throws for a value it cannot read as a boolean, and the catch here only logs it.
     */
    private fun applyDarkText(contactPage: JSONObject) {
        try {
            if (contactPage.has(darkTextKey)) {
                darkTextEnabled = contactPage.getBoolean(darkTextKey)
                if (darkTextEnabled) {
                    applyTextAndIconColors()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Holds one parsed dynamic list. listData is lateinit, so it must be assigned before
     * addListViews iterates it; parseDynamicLists assigns it right after reading textsize.
     */
    class ContactSection {
        var title: String? = null
        var textSize: Int? = null
        lateinit var listData: ArrayList<ActionItem>
    }
    /**
     * Walks dynamiclists and each section's data with index loops that break after the last
     * element, so a count of zero skips the loop body. A missing title, textsize or data throws
     * out of the whole method. Sections already added stay on screen; the remaining sections are
     * lost.
     */
    private fun parseDynamicLists(contactPage: JSONObject) {
        try {
            val listCount = contactPage.getJSONArray(dynamicListsKey).length()
            if (listCount > 0) {
                var listIndex = 0
                // For listCount 3, listIndex runs 0, 1, 2 and breaks once it equals listCount - 1
                // = 2.
                while (true) {
                    val listJson = contactPage.getJSONArray(dynamicListsKey).getJSONObject(listIndex)
                    val section = ContactSection()
                    section.title = listJson.getString(titleKey)

                    try {
                        // The title is copied into the section object under name because
                        // getLocalizedName reads from the object, and a non-empty result replaces
                        // the raw title. put changes the object held inside the shared page JSON.
                        listJson.put(nameKey, section.title)
                        val localizedTitle = StringUtils.getLocalizedName(listJson)
                        if (localizedTitle.isNotEmpty()) section.title = localizedTitle
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The value is read as an int and applied later as an sp text size for every
                    // row in the section.
                    section.textSize = listJson.getInt(textSizeKey)
                    section.listData = ArrayList()

                    val itemCount = listJson.getJSONArray(dataKey).length()
                    if (itemCount > 0) {
                        var itemIndex = 0
                        while (true) {
                            val itemJson = listJson.getJSONArray(dataKey).getJSONObject(itemIndex)
                            val item = ActionItem()

                            // A localized name is preferred; with none, the raw name is used.
                            // Without the name key, item.name is left unset.
                            if (itemJson.has(nameKey)) {
                                val loc = StringUtils.getLocalizedName(itemJson)
                                if (loc.isNotEmpty()) item.name = loc
                                else item.name = itemJson.getString(nameKey)
                            }
                            if (itemJson.has(typeKey)) item.type = itemJson.getString(typeKey)
                            // An empty value string is not assigned, so item.value keeps what a
                            // new ActionItem holds.
                            if (itemJson.has(valueKey)) itemJson.getString(valueKey)
                                .takeIf { it.isNotEmpty() }?.let { item.value = it }

                            // A missing imageurl throws JSONException, which is caught here, so
                            // the item is still added with its imageUrl unchanged.
                            try {
                                item.imageUrl = if (itemJson.has(imageUrlKey))
                                    itemJson.getString(imageUrlKey) else itemJson.getString(
                                    imageUrlKey
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            section.listData!!.add(item)
                            // The index advances only after the check, so the last item is added
                            // before the loop ends.
                            if (itemIndex >= itemCount - 1) break else itemIndex++
                        }
                    }

                    // Only the first two sections are shown
                    if (listIndex < 2) addListViews(section, listIndex)
                    if (listIndex >= listCount - 1) break else listIndex++
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Without an imageurl key, the logo keeps its layout state. An empty URL hides the logo but
     * keeps its space (INVISIBLE). Otherwise Glide, tied to this fragment's lifecycle, loads the
     * URL center-cropped and circle-cropped into ivLogo.
     */
    private fun loadHeaderImage(contactPage: JSONObject) {
        try {
            if (contactPage.has(imageUrlKey)) {
                if (contactPage.getString(imageUrlKey).isEmpty()) {
                    requireView().findViewById<AppCompatImageView>(ViewIds.ivLogo).visibility = View.INVISIBLE
                } else {
                    Glide.with(this)
                        .load(contactPage.getString(imageUrlKey))
                        .centerCrop()
                        .apply(RequestOptions.circleCropTransform())
                        .listener(object : RequestListener<Drawable> {
                            // On failure, the logo is replaced by the first character of appname;
                            // an empty or missing appname throws and is only logged. Returning
                            // false lets Glide carry on with its normal failure handling for the
                            // target.
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                try {
                                    showFirstLetter(contactPage.getString(appNameKey).get(0).toString())
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                                return false
                            }

                            // Returning false lets Glide place the drawable into ivLogo as usual.
                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean = false
                        })
                        .into(requireView().findViewById<ImageView>(ViewIds.ivLogo))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * First shows the JSON title and description, or hides both when the title is empty. Any
     * non-empty translation then overrides the text and makes its view visible again, so a
     * translation can show a title the JSON left blank.
     */
    private fun bindQuirkyTitle(contactPage: JSONObject) {
        try {
            if (contactPage.getString(quirkyTitleKey).isNotEmpty()) {
                requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyTitle).text =
                    contactPage.getString(quirkyTitleKey)
                requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyDescription).text =
                    contactPage.getString(quirkyDescriptionKey)
            } else {
                requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyTitle).visibility = View.GONE
                requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyDescription).visibility = View.GONE
            }

            try {
                val title = StringUtils.fetchTranslation(PrimaryContactConfig.quirkyTitleKey())
                if (title.isNotEmpty()) {
                    requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyTitle).text = title
                    requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyTitle).visibility =
                        View.VISIBLE
                }

                val description = StringUtils.fetchTranslation(PrimaryContactConfig.quirkyDescriptionKey())
                if (!description.isEmpty()) {
                    requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyDescription).text = description
                    requireView().findViewById<CustomTextView>(ViewIds.tvQuirkyDescription).visibility =
                        View.VISIBLE
                }

                val fallbackDescription = StringUtils.fetchTranslation(FallbackContactConfig.labelKey())
                if (fallbackDescription.isNotEmpty()) {
                    // The translated text is not used here
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* ---------------------------- wiring ---------------------------- */

    private fun setupListeners() {
        // The four fixed rows get their listener before the page is parsed, so they stay clickable
        // even if parsing fails partway.
        try {
            requireView().findViewById<LinearLayoutCompat>(ViewIds.llExtraCall)
                .setOnClickListener(this)
            requireView().findViewById<LinearLayoutCompat>(ViewIds.llCall)
                .setOnClickListener(this)
            requireView().findViewById<LinearLayout>(ViewIds.llMail)
                .setOnClickListener(this)
            requireView().findViewById<LinearLayout>(ViewIds.llMap)
                .setOnClickListener(this)
            // loadContactPage catches only JSONException, so any other exception escaping it skips
            // the price-testing step below.
            loadContactPage()
            // With no stored leaflet device id, the device registers, and registration stores an
            // id on success; with an id present, only the session token is refreshed.
            if (FeatureFlags.isPriceTestingEnabled) {
                val deviceId = (LeafletPreferences.getLeafletDeviceId(requireContext()))
                if (deviceId.isEmpty()) {
                    registerDevice()
                } else {
                    refreshSessionToken()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * The order matters. readContactFields must run first because the binders, list rows and
     * clicks read the fields it sets, and applyDarkText runs last to recolor text that is already
     * bound. A missing contact-page object throws JSONException and skips everything.
     */
    private fun loadContactPage() {
        try {
            val contactPage = AppConfig.DEFAULT_PAGES_JSON.getJSONObject(pageKey)
            readContactFields(contactPage)
            loadHeaderImage(contactPage)
            applyBackground(contactPage)
            bindContactInfo(contactPage)
            bindQuirkyTitle(contactPage)
            parseDynamicLists(contactPage)
            applyDarkText(contactPage)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    /**
     * All reads share one try in a fixed order, so a missing key stops the rest. For example,
     * without phonenumber, mailSubject, mapsUrl and translatedMailSubject stay empty.
     */
    private fun readContactFields(contactPage: JSONObject) {
        try {
            if (requireActivity().intent.hasExtra("source")) {
                source = requireActivity().intent.getStringExtra("source")!!
            }
            supportMail = contactPage.getString(supportMailKey)
            phoneNumber = contactPage.getString(phoneNumberKey)
            mailSubject = contactPage.getString(mailSubjectKey)
            mapsUrl = contactPage.getString(mapsUrlKey)
            // The page title is required but not shown
            contactPage.getString(pageTitleKey)
            translatedMailSubject = StringUtils.fetchTranslation( PrimaryContactConfig.mailSubjectKey(), mailSubject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /* ---------------------------- actions ---------------------------- */

    private fun dialPhone(s1: String) {
        try {
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in but does not
            // place the call; "123" becomes tel:123.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:$s1"))
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tracking checks facebook, then instagram, then twitter, and records only the first match, so
     * a URL containing both facebook and twitter sends only facebook_page_visit. Tracking errors
     * are swallowed, but startActivity sits outside the try, so a URL no app can open throws to
     * the caller.
     */
    private fun openUrl(s1: String) {
        try {
            if (s1.contains(TYPE_FB)) EventTracker.trackEvent(FB_EVENT)
            else if (s1.contains(TYPE_IG)) EventTracker.trackEvent(IG_EVENT)
            else if (s1.contains(TYPE_TW)) EventTracker.trackEvent(TW_EVENT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse(s1))
        startActivity(browse)
    }

    /**
     * EXTRA_EMAIL takes a String array of recipients. The chooser lets the user pick a mail app,
     * and its title is a fixed literal.
     */
    private fun sendMail(s1: String, s2: String) {
        try {
            val mail = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(s1))
                putExtra(Intent.EXTRA_SUBJECT, s2)
                putExtra(Intent.EXTRA_TEXT, "")
            }
            startActivity(Intent.createChooser(mail, "Send mail..."))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * ACTION_SENDTO with an sms: URI limits the handlers to messaging apps, and no message body is
     * attached.
     */
    private fun sendSms(s1: String) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("sms:$s1")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For each item, inflates a row, shows its image only when imageUrl is non-empty, sets the
     * text size in sp from the section's textsize, and appends the row to the first or second list
     * depending on index. The list title is set again for each item, with the same result as
     * setting it once.
     */
    private fun addListViews(section: ContactSection, index: Int) {
        try {
            for (item in section.listData) {
                val view = View.inflate(
                    requireContext(),
                    R.layout.template_contact_list_kt,
                    null
                )
                val txtView = view.findViewById<View>(R.id.tvItem) as CustomTextView
                val imgView = view.findViewById<AppCompatImageView>(R.id.ivItem)
                val container = view.findViewById<LinearLayoutCompat>(R.id.llContainer)

                if (item.imageUrl.isNotEmpty()) {
                    DialogHelper.loadImage(
                        imgView,
                        item.imageUrl,
                        requireContext()
                    )
                    imgView.visibility = View.VISIBLE
                } else {
                    imgView.visibility = View.GONE
                }

                txtView.text = item.name
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, section.textSize!!.toFloat())

                when (index) {
                    0 -> {
                        requireView().findViewById<CustomTextView>(ViewIds.tvFirstListTitle).text = section.title
                        requireView().findViewById<LinearLayout>(ViewIds.llFirstList).addView(view)
                        // In the first list, the tap container is visible when the item has a
                        // value or, failing that, when the page has a primary phone number; it is
                        // hidden only when both are empty.
                        if (item.value.isNotEmpty()) container.visibility = View.VISIBLE
                        else if (item.value.isNotEmpty() && supportMail.length > 0) container.visibility = View.VISIBLE
                        else if (phoneNumber.isNotEmpty()) container.visibility = View.VISIBLE
                        else container.visibility = View.GONE
                    }
                    1 -> {
                        requireView().findViewById<CustomTextView>(ViewIds.tvSecondListTitle).text = section.title
                        requireView().findViewById<LinearLayout>(ViewIds.llSecondList).addView(view)
                        // In the second list, visibility depends only on the item's own value.
                        if (item.value.isNotEmpty()) container.visibility = View.VISIBLE
                        else container.visibility = View.GONE
                    }
                }

                // The click is bound even on a hidden container; a GONE view receives no touches.
                bindClick(item, container)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* ---------------------------- device/session ---------------------------- */

    private fun registerDevice() {
        // Builds the registration request from stored preferences and the device version. On
        // success, it stores the returned session token and device id, and setupListeners checks
        // that id next time to choose a refresh over registration.
        viewModel.registerPriceTestingDevice(
            deviceInfo = PriceTestingRequest(
                companyId = LeafletPreferences.getCompanyId(requireContext()),
                deviceType = LeafletPreferences.getDeviceType(requireContext()),
                companyId2 = LeafletPreferences.getCompanyId(requireContext()),
                deviceId = LeafletPreferences.getDeviceId(requireContext()),
                deviceName = LeafletPreferences.getDeviceName(requireContext()),
                deviceVersion = StringUtils.getDeviceVersion(),
                companyId3 = LeafletPreferences.getDeviceType(requireContext())
            ),
            onSuccess = { response->
                LeafletPreferences.setLeafletSessionToken(context, response.sessionToken)
                LeafletPreferences.setLeafletDeviceId(context, response.deviceId.toString())
            },
            onError = DefaultErrorHandler
        )
    }

    private fun refreshSessionToken() {
        val deviceId = (LeafletPreferences.getLeafletDeviceId(requireContext()))
        // For example, with base URL B, device id 42 and app id A, the request goes to
        // B/v4/priceTesting/42?appId=A.
        val url = AppConfig.BASE_API_URL + "/v4/priceTesting/" + deviceId + "?appId=" + AppConfig.APP_ID
        val sessionToken = (LeafletPreferences.getLeafletSessionToken(requireContext()))
        // The request body carries the stored device name.
        val bodyDataValue = (LeafletPreferences.getDeviceName(requireContext()))

        // On success, only the session token is replaced; the stored device id stays as it is.
        viewModel.loadPriceTesting(
            sessionToken,
            url,
            PriceTestingSessionRequest(bodyDataValue),
            onSuccess = { tokenResponse->
                LeafletPreferences.setLeafletSessionToken(context, tokenResponse.sessionToken)
            },
            onError = DefaultFailureHandler
        )
    }

    /* ---------------------------- click switch ---------------------------- */

    override fun onClick(v: View) {
        // Dispatches by view id among the rows wired in setupListeners; any other id does nothing.
        when (v.id) {
            R.id.llCall -> dialPhone(phoneNumber)
            R.id.llMail -> sendMail(supportMail, translatedMailSubject)
            // A maps URL of one character or less makes the map row do nothing.
            R.id.llMap -> if (mapsUrl.length > 1) openUrl(mapsUrl)
            // Dials extraPhoneNumber, which is empty when the page has no extra number.
            R.id.llExtraCall -> dialPhone(extraPhoneNumber)
            else -> { /* no-op */
            }
        }
    }


}
