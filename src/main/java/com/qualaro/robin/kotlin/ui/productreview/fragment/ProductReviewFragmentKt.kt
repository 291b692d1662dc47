/*
 * Collects a product review (star rating, title, description, plus name and email for guests) with
 * optional photos, checks it and posts it through ReviewViewModel. onViewCreated runs setupViews,
 * then applyFormStyling; setupViews builds submitAction before setupPostButton hands it to the
 * post button, because the button setup dereferences it. A tap on the button runs validateInputs,
 * may run trackReviewEvent, then runs submitReview, whose result reaches handleReviewResponse or
 * an error lambda. Photos follow a separate path: an adapter click records selectedImageIndex,
 * permissions are checked, a source dialog launches the camera or gallery, and
 * handleActivityResult stores the bitmap in selectedBitmaps through addSelectedBitmap.
 * submitReview later reads those shared bitmaps.
 */
package com.qualaro.robin.kotlin.ui.productreview.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.activity.ProductDetailsActivity
import com.qualaro.robin.kotlin.adapter.review.image.ReviewImageAdapter
import com.qualaro.robin.kotlin.customWidget.CustomTextInputEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextInputLayout
import com.qualaro.robin.kotlin.customWidget.RobinLoadingButton
import com.qualaro.robin.kotlin.mvvm.factory.ReviewViewModelFactory
import com.qualaro.robin.kotlin.data.model.request.ReviewRequest
import com.qualaro.robin.kotlin.data.model.response.ReviewApiResponse
import com.qualaro.robin.kotlin.data.viewmodel.ReviewViewModel
import com.qualaro.robin.kotlin.labels.AlertKeys
import com.qualaro.robin.kotlin.labels.CommonKeys
import com.qualaro.robin.kotlin.labels.TranslationKeys
import com.qualaro.robin.kotlin.session.ActionLogger
import com.qualaro.utils.StoreUiHelper
import com.qualaro.widget.other.FontTextView
import com.qualaro.widget.other.MessageDialog
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession
import java.io.ByteArrayOutputStream

class ProductReviewFragmentKt : Fragment(), LifecycleObserver {
    lateinit var productID: String

    /**
     * Built by setupSubmitAction and handed to the post button by setupPostButton. The button
     * setup uses !!, so this must be assigned first.
     */
    private var submitAction: (() -> Unit)? = null

    /**
     * Both flags are written only by the permission launcher callback, and the source dialog opens
     * only when both are true.
     */
    private var cameraGranted = false
    private var storageGranted = false
    private var imageAdapter: ReviewImageAdapter? = null
    /**
     * Position of the image slot the user last tapped in the adapter. addSelectedBitmap reads it
     * to decide between replacing an image and appending one.
     */
    private var selectedImageIndex = 0
    private var selectedHolder: ReviewImageAdapter.ViewHolder? = null
    /**
     * checkPermissionsAndShowPicker reads this array by index: 0 is storage and 1 is camera.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
    )
    private val permissionRequestCode = 1
    /**
     * Holds the photos picked for the review in slot order. The list can be read from outside, but
     * only this fragment replaces it.
     */
    var selectedBitmaps: MutableList<Bitmap> = ArrayList()
        private set
    /**
     * Registered as a property initializer, so it exists before the fragment starts, which the
     * Activity Result API requires. The callback gets one granted flag per requested permission.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->

        permissions.forEach { (permission, granted) ->
            when (permission) {
                // From Android 13 (TIRAMISU) this storage permission counts as granted whatever
                // the result, so only the camera result can block the picker there.
                Manifest.permission.READ_EXTERNAL_STORAGE -> storageGranted =
                    granted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                Manifest.permission.CAMERA -> cameraGranted = granted
            }
        }

        // The picker opens only when both flags are true; any denial shows a long toast instead.
        if (cameraGranted && storageGranted) {
            showImageSourceDialog()

        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.str_live_video_permission),
                Toast.LENGTH_LONG
            ).show()

        }
    }
    /**
     * Created on first use rather than at construction, because requireContext() needs the
     * fragment attached to a host.
     */
    private val viewModel: ReviewViewModel by lazy {
        val factory = ReviewViewModelFactory(requireContext())
        ViewModelProvider(this, factory).get(ReviewViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_product_review_kt,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            setupViews()
            applyFormStyling()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Despite the name, this shows the button's failure state and then returns the button to its
     * normal state one second later. It is used on every failed submission path.
     */
    private fun beginButtonLoading() {
        val handler = Handler(Looper.getMainLooper())

        try {
            requireView().findViewById<RobinLoadingButton>(ViewIds.postButton).showFailure()
            // Reset the button one second after showing the failure state
            val runnable = Runnable {
                // The view may already be destroyed when the delayed runnable fires, for example
                // if the user leaves within the second. In that case the reset is skipped.
                val currentView = view ?: return@Runnable
                currentView.findViewById<RobinLoadingButton>(ViewIds.postButton)
                    .setFailureIcon(currentView.context.getDrawable(R.color.transparent))
                currentView.findViewById<RobinLoadingButton>(ViewIds.postButton).resetState()

            }
            handler.postDelayed(runnable, 1000)
        } catch (e: Exception) {
            com.qualaro.robin.kotlin.MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Handles the server reply for a posted review. Only the exact status "success" counts as
     * success; on success it shows the success state and a translated thanks toast, then finishes
     * the host activity.
     */
    private fun handleReviewResponse(response: ReviewApiResponse) {

        if (response.status == "success") {
            requireView().findViewById<RobinLoadingButton>(ViewIds.postButton).showSuccess()
            StoreUiHelper.showToast(
                activity,
                com.qualaro.utils.StringUtils.fetchTranslation(
                    AlertKeys.thanksForReviewKey(),
                    resources.getString(R.string.thanks_for_review)
                )
            )
            requireActivity().finish()
        } else {
            // On any other status it shows the failure animation first, then a dialog with the
            // error text.
            beginButtonLoading()

            val message: String
            // A non-empty translation key is looked up, with the generic review_error text as the
            // fallback. An empty key falls back to the raw message from the server.
            if (response.message_translate_key!!.isNotEmpty()) {
                message = com.qualaro.utils.StringUtils.fetchTranslation(
                    response.message_translate_key,
                    resources.getString(R.string.review_error)
                )
            } else {
                message = response.message.toString()
            }

            MessageDialog().show(activity, resources.getString(R.string.title_message_text), message)
        }
    }

    /**
     * Connects submitAction to the post button and sets its look: an 800 ms animation, done and
     * close icons, a white progress indicator and the post title.
     */
    private fun setupPostButton() {
        try {
            requireView().findViewById<RobinLoadingButton>(ViewIds.postButton)
                .setRobinLoadingButtonClick(submitAction!!)
            // The two branches differ only in text colour: the configured primary text colour when
            // one is set, white from resources otherwise.
            if (AppConfig.PRIMARY_BUTTON_TEXT_COLOR.isNotEmpty()) {

                (requireView().findViewById<RobinLoadingButton>(ViewIds.postButton) as? RobinLoadingButton)?.apply {
                    setAnimationDuration(800)
                    setSuccessIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done))
                    setFailureIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close))
                    setButtonText(resources.getString(R.string.post_button_title))
                    setProgressColor(Color.WHITE)
                    setButtonTextColor(AppConfig.PRIMARY_BUTTON_TEXT_COLOR)
                }
            } else {
                (requireView().findViewById<RobinLoadingButton>(ViewIds.postButton) as? RobinLoadingButton)?.apply {
                    setAnimationDuration(800)
                    setSuccessIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_done))
                    setFailureIcon(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_close))
                    setButtonText(resources.getString(R.string.post_button_title))
                    setProgressColor(Color.WHITE)
                    setButtonTextColorRes(R.color.white)
                }
            }
        } catch (e: Exception) {
            com.qualaro.robin.kotlin.MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Gives the four input layouts the configured accent colour for their outline and hint, then
     * sets translated hints, the button title and the intro text.
     */
    private fun applyFormStyling() {
        try {
            // Color.parseColor throws on a string it cannot parse. The catch then skips every
            // later step here, so the hints and texts keep their layout defaults.
            val accentColor = Color.parseColor(AppConfig.ACCENT_COLOR)

            val colorState = ColorStateList.valueOf(accentColor)

            val layouts = listOf(
                requireView().findViewById<CustomTextInputLayout>(ViewIds.nameInputLayout) ,
                requireView().findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout),
                requireView().findViewById<CustomTextInputLayout>(ViewIds.titleInputLayout),
                requireView().findViewById<CustomTextInputLayout>(ViewIds.descriptionInputLayout)
            )

            layouts.forEach { layout ->
                layout.setBoxStrokeColor(accentColor)
                layout.setHintTextColor(colorState)
            }
            // Each text is looked up by translation key, with the local string resource as the
            // fallback.
            requireView().findViewById<CustomTextInputLayout>(ViewIds.nameInputLayout)
                .setHint(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        TranslationKeys.reviewNameKey(),
                        resources.getString(R.string.review_name)
                    )
                )
            requireView().findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout)
                .setHint(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        TranslationKeys.emailKey(),
                        resources.getString(R.string.email_text)
                    )
                )
            requireView().findViewById<CustomTextInputLayout>(ViewIds.titleInputLayout)
                .setHint(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        TranslationKeys.reviewTitleKey(),
                        resources.getString(R.string.review_title)
                    )
                )
            requireView().findViewById<CustomTextInputLayout>(ViewIds.descriptionInputLayout)
                .setHint(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        TranslationKeys.reviewDescriptionKey(),
                        resources.getString(R.string.review_description)
                    )
                )
            requireView().findViewById<RobinLoadingButton>(ViewIds.postButton)
                .setButtonText(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        TranslationKeys.postButtonTitleKey(),
                        resources.getString(R.string.post_button_title)
                    )
                )
            requireView().findViewById<FontTextView>(ViewIds.writeReviewDescriptionText)
                .setText(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        TranslationKeys.writeReviewDescriptionKey(),
                        resources.getString(R.string.write_review_description_text)
                    )
                )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the button's click action. On valid input it submits, and first logs the loyalty
     * event when a user is signed in and the loyalty feature is on. On invalid input it hides the
     * button's loading state.
     */
    private fun setupSubmitAction() {
        try {
            submitAction = {
                if (validateInputs()) {
                    if (UserSession.getCurrentUser() != null && FeatureFlags.loyaltyProgramEnabled) {
                        trackReviewEvent()
                    }
                    submitReview()
                } else {
                    requireView().findViewById<RobinLoadingButton>(ViewIds.postButton).hideLoading()
                }
            }
        } catch (e: Exception) {
            com.qualaro.robin.kotlin.MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Sets up the form once the view exists. Catches at two levels keep a failed sub-step from
     * crashing the screen; an outer failure stops the rest of the setup.
     */
    private fun setupViews() {
        try {
            setupSubmitAction()
            setupPostButton()
            // productID is set only when the host intent carries the extra, so the lateinit field
            // stays unset otherwise.
            if (requireActivity().intent.hasExtra("productID")) {
                productID = requireActivity().intent.getStringExtra("productID")!!
            }
            requireView().findViewById<FontTextView>(ViewIds.ratingValueText)
                .setTypeface(AppConfig.TYPEFACE_DEFAULT)

            requireView().findViewById<CustomTextInputEditText>(ViewIds.descriptionEditText)
                .setText(requireView().findViewById<CustomTextInputEditText>(ViewIds.descriptionEditText).text.toString())

            try {
                // A signed-in user does not type a name or email. The fields are hidden and filled
                // from the session, so validateInputs and submitReview still read values from
                // them.
                if (UserSession.getCurrentUser() != null) {
                    requireView().findViewById<CustomTextInputLayout>(ViewIds.nameInputLayout)
                        .visibility = View.GONE
                    requireView().findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout)
                        .visibility = View.GONE
                    requireView().findViewById<CustomTextInputEditText>(ViewIds.nameEditText)
                        .setText(UserSession.getCurrentUser().name)
                    requireView().findViewById<CustomTextInputEditText>(ViewIds.emailEditText)
                        .setText(UserSession.getCurrentUser().email)
                } else {
                    requireView().findViewById<CustomTextInputLayout>(ViewIds.nameInputLayout).visibility =
                        View.VISIBLE
                    requireView().findViewById<CustomTextInputLayout>(ViewIds.emailInputLayout).visibility =
                        View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Tints the stars only when a star colour is configured. A colour that does not parse
            // is caught here without affecting the rest of setup.
            if (!AppConfig.REVIEW_STAR_COLOR.isNullOrEmpty()) {
                try {
                    requireView().findViewById<RatingBar>(ViewIds.ratingBar).progressTintList =
                        ColorStateList.valueOf(Color.parseColor(AppConfig.REVIEW_STAR_COLOR))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Mirrors the rating into the text view that submitReview sends as the rating value.
            // For example, picking 4 stars shows "4.0".
            requireView().findViewById<RatingBar>(ViewIds.ratingBar)
                .setOnRatingBarChangeListener { ratingBar, v, fl ->
                    requireView().findViewById<FontTextView>(ViewIds.ratingValueText)
                        .setText(v.toString())
                    // From the first rating change on, the bar moves in whole-star steps.
                    ratingBar!!.stepSize = 1.0f
                }

            // The image strip and its adapter exist only when the review-image feature is on.
            // Otherwise imageAdapter stays null and the ?. calls on it do nothing.
            if (FeatureFlags.writeReviewImageEnabled) {
                requireView().findViewById<RecyclerView>(ViewIds.imagesRecyclerView).visibility = View.VISIBLE

                imageAdapter = ReviewImageAdapter(
                    requireContext(),
                    { index, holder ->
                        selectedImageIndex = index
                        selectedHolder = holder
                        // A pick is offered while the list holds at most three images. With three
                        // images, tapping slot 3 appends a fourth, so the list can reach four.
                        if (selectedBitmaps.size <= 3) {
                            checkPermissionsAndShowPicker()
                        }
                    },
                    {
                        // The remove callback drops the bitmap at the given position. When the
                        // list becomes empty it tells the adapter that no images are added, then
                        // refreshes the adapter with the remaining list.
                        index: Int ->
                        selectedBitmaps.removeAt(index)
                        if (selectedBitmaps.size == 0) {
                            imageAdapter?.setImagesAdded(false)
                        }
                        imageAdapter?.updateImages(selectedBitmaps)

                    }
                )
                // The constructor asks for a reversed layout, but the next line turns that off, so
                // items run left to right.
                val lm = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, true)
                lm.reverseLayout = false
                requireView().findViewById<RecyclerView>(ViewIds.imagesRecyclerView).layoutManager = lm

                requireView().findViewById<RecyclerView>(ViewIds.imagesRecyclerView).adapter = imageAdapter
            } else {
                requireView().findViewById<RecyclerView>(ViewIds.imagesRecyclerView).visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both launchers send their results to handleActivityResult. The codes 1 (camera) and 2
     * (gallery) tell the two sources apart.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(requestCode = 1, result)
    }

    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(requestCode = 2, result)
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick changes nothing. After storing the bitmap, the
     * adapter is marked as having images and refreshed with the whole list.
     */
    private fun handleActivityResult(requestCode: Int, result: ActivityResult) {
        try {
            if (result.resultCode == Activity.RESULT_OK) {
                when (requestCode) {
                    1 -> {
                        // ACTION_IMAGE_CAPTURE without an output URI returns a small thumbnail
                        // bitmap in the "data" extra. If that extra is missing, the cast throws
                        // and the catch ignores the result.
                        val bitmap = result.data?.extras?.get("data") as Bitmap
                        addSelectedBitmap(bitmap)
                        imageAdapter?.setImagesAdded(true)
                        imageAdapter?.updateImages(selectedBitmaps)
                    }

                    2 -> {
                        val gUri = result.data?.data!!
                        val inputStream =
                            requireContext().contentResolver.openInputStream(gUri)
                        // use closes the content stream after decoding, even when decoding throws.
                        val gBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                        addSelectedBitmap(gBitmap)
                        imageAdapter?.setImagesAdded(true)
                        imageAdapter?.updateImages(selectedBitmaps)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requests storage and camera together. The answers come back in permissionLauncher's
     * callback, which decides whether to show the source dialog.
     */
    private fun requestPermissions() {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
            )
        )
    }

    /**
     * Returns false only when the permission is reported as not granted. If the check itself
     * throws, the error is reported and the method returns true.
     */
    private fun hasPermission(permission: String, requestCode: Int): Boolean {
        try {
            if (ContextCompat.checkSelfPermission(requireContext(), permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        } catch (e: Exception) {
            com.qualaro.robin.kotlin.MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

        return true
    }

    private fun checkPermissionsAndShowPicker() {
        try {
            // Below Android 6 (M) permissions are granted at install, so the dialog opens
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasPermission(
                        permissions[0],
                        permissionRequestCode
                    ) && hasPermission(permissions[1], permissionRequestCode)
                ) {
                    showImageSourceDialog()
                } else {
                    requestPermissions()
                }
            } else {
                showImageSourceDialog()
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    /**
     * Offers "take photo" and "choose from gallery" in a translated dialog. Item 0 starts the
     * camera intent and item 1 starts a gallery pick over external images; neither is picked until
     * the user chooses.
     */
    private fun showImageSourceDialog() {
        try {
            val options = arrayOf<CharSequence>(
                com.qualaro.utils.StringUtils.fetchTranslation(
                    TranslationKeys.takePhotoKey(),
                    resources.getString(R.string.take_photo)
                ),
                com.qualaro.utils.StringUtils.fetchTranslation(
                    TranslationKeys.chooseFromGalleryKey(),
                    resources.getString(R.string.choose_from_gallery)
                )
            )

            // Declared before the builder so the cancel button's lambda can reach the dialog that
            // create() assigns below. The following also then shows it.
            var dialog: AlertDialog? = null
            AlertDialog.Builder(requireContext()).apply {
                setTitle(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        TranslationKeys.addPhotoKey(),
                        resources.getString(R.string.add_photo)
                    )
                )
                setItems(options) { _, which ->
                    when {
                        which == 0 -> {
                            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            cameraLauncher.launch(cameraIntent)
                        }

                        which == 1 -> {
                            val galleryIntent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            galleryLauncher.launch(galleryIntent)
                        }
                    }
                }
                setPositiveButton(
                    com.qualaro.utils.StringUtils.fetchTranslation(
                        CommonKeys.cancelButtonTitleKey(),
                        resources.getString(R.string.cancel_button_title)
                    )
                ) { _, _ -> dialog?.dismiss() }
                dialog = create()
            }.also { dialog?.show() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the loading state, then builds a ReviewRequest from the form fields, the product ID,
     * the current product's name and the encoded images, and posts it. The response goes to
     * handleReviewResponse; a request error shows the failure animation and a generic error
     * dialog.
     */
    private fun submitReview() {
        try {
            requireView().findViewById<RobinLoadingButton>(ViewIds.postButton).showLoading()
            var encodedImages = ""

            // Images are sent as one string of data URIs separated by '#'
            if (selectedBitmaps.size > 0) {
                for (i in 0..selectedBitmaps.size - 1) {
                    encodedImages =
                        encodedImages + "data:image/png;base64," + toBase64(selectedBitmaps[i]) + "#"
                }
                encodedImages = encodedImages.substring(0, encodedImages.length - 1)
            }
            viewModel.postReview(
                ReviewRequest(
                    AppConfig.APP_ID,
                    requireView().findViewById<CustomTextInputEditText>(ViewIds.nameEditText).text.toString(),
                    requireView().findViewById<CustomTextInputEditText>(ViewIds.emailEditText).text.toString(),
                    productID,
                    requireView().findViewById<FontTextView>(ViewIds.ratingValueText).text.toString(),
                    requireView().findViewById<CustomTextInputEditText>(ViewIds.titleEditText).text.toString(),
                    requireView().findViewById<CustomTextInputEditText>(ViewIds.descriptionEditText).text.toString(),
                    ProductDetailsActivity.currentProduct.getName(),
                    encodedImages
                ),
                ::handleReviewResponse,
                {
                    beginButtonLoading()
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.review_error)
                    )
                })
        } catch (e: Exception) {
            // Any exception while building or posting the request also ends in the failure
            // animation.
            beginButtonLoading()
            com.qualaro.robin.kotlin.MyApplicationKt.reportException(e, true)
            println(e.printStackTrace())
        }
    }


    /**
     * Replaces the image at selectedImageIndex when that position already exists in the list, and
     * appends otherwise. For example, with 2 images, index 1 replaces the second and index 2
     * appends a third. An empty list always appends, and the branches end at size 3, so any larger
     * list also appends.
     */
    private fun addSelectedBitmap(bitmap: Bitmap) {
        try {
            if (selectedBitmaps.size == 1) {
                if (selectedImageIndex == 0) {
                    selectedBitmaps[0] = bitmap
                } else {
                    selectedBitmaps.add(bitmap)
                }

            } else if (selectedBitmaps.size == 2) {
                when (selectedImageIndex) {
                    0 -> selectedBitmaps[0] = bitmap
                    1 -> selectedBitmaps[1] = bitmap
                    else -> selectedBitmaps.add(bitmap)
                }
            } else if (selectedBitmaps.size == 3) {
                when (selectedImageIndex) {
                    0 -> selectedBitmaps[0] = bitmap
                    1 -> selectedBitmaps[1] = bitmap
                    2 -> selectedBitmaps[2] = bitmap
                    else -> selectedBitmaps.add(bitmap)
                }
            } else {
                selectedBitmaps.add(bitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Checks the form in a fixed order and stops at the first problem, showing one dialog for it.
     * If rating, title and description are all empty, a single combined message is shown. After
     * that the order is rating, title, email, name, email format, then description.
     */
    private fun validateInputs(): Boolean {
        try {
            when {
                requireView().findViewById<RatingBar>(ViewIds.ratingBar).rating == 0f &&
                        requireView().findViewById<CustomTextInputEditText>(ViewIds.titleEditText).text.toString().isEmpty() &&
                        requireView().findViewById<CustomTextInputEditText>(ViewIds.descriptionEditText).text.toString().isEmpty() -> {
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.fields_cant_empty_text)
                    )
                    return false
                }

                requireView().findViewById<RatingBar>(ViewIds.ratingBar).rating == 0f -> {
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.ratings_cant_empty_text)
                    )
                    return false
                }

                requireView().findViewById<CustomTextInputEditText>(ViewIds.titleEditText).text.toString().isEmpty() -> {
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.title_for_review)
                    )
                    return false
                }

                requireView().findViewById<CustomTextInputEditText>(ViewIds.emailEditText).text.toString()
                    .isEmpty() -> {
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.email_for_review)
                    )
                    return false
                }

                requireView().findViewById<CustomTextInputEditText>(ViewIds.nameEditText).text.toString()
                    .isEmpty() -> {
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.name_for_review)
                    )
                    return false
                }

                // Format is checked only after the email is known to be non-empty, so an empty
                // field gets its own message.
                !StoreUiHelper.isValidEmail(requireView().findViewById<CustomTextInputEditText>(ViewIds.emailEditText).text.toString()) -> {
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.validemail_for_review)
                    )
                    return false
                }

                requireView().findViewById<CustomTextInputEditText>(ViewIds.descriptionEditText).text.toString()
                    .isEmpty() -> {
                    MessageDialog().show(
                        activity,
                        resources.getString(R.string.title_message_text),
                        resources.getString(R.string.enter_comment_text)
                    )
                    return false
                }

                else -> return true
            }
        } catch (e: Exception) {
            com.qualaro.robin.kotlin.MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
        // Reached only when a lookup throws; the exception is reported and the input then counts
        // as valid.
        return true
    }

    /**
     * Scales every image to exactly 300×400 whatever its aspect ratio, then encodes it as PNG and
     * turns it into Base64. PNG is lossless, so the quality value 100 has no effect.
     * Base64.DEFAULT also inserts line breaks into the output.
     */
    fun toBase64(image: Bitmap): String {
        val decodedImage = Bitmap.createScaledBitmap(image, 300, 400, true)
        val baos = ByteArrayOutputStream()
        decodedImage.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val bytes = baos.toByteArray()
        val encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT)
        return encodedImage
    }

    /**
     * Sends a "leave_review" loyalty action for the signed-in user's email. On success it logs the
     * points earned under "RedeemPoints"; errors from the request are ignored.
     */
    private fun trackReviewEvent() {
        try {
            viewModel.trackLoyaltyAction(UserSession.getCurrentUser().email, "leave_review", { response1 ->

                ActionLogger.log("RedeemPoints", response1.data!!.earnedPoints.toString())
            }, { error1 -> })
        } catch (e: Exception) {

            com.qualaro.robin.kotlin.MyApplicationKt.reportException(e, true)
        }

    }

}
