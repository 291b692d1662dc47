/*
 * Shows one product's header (name, image, prices, discount, average rating, review count) above a
 * paginated list of its reviews, and lets the user vote on reviews and open their media in a
 * popup. Everything reads the product stored in the companion object, so that product must be
 * assigned before the fragment's view is created. setupViews builds the ReviewAdapterKt, binds the
 * header and loads page 1; later pages are requested by PaginateListener as the list scrolls, and
 * each page returned by ReviewViewModel.getReviews is appended to the adapter's own list. A vote
 * travels from the adapter callback to submitVote, then ReviewViewModel.voteReview, then
 * handleVote, and finally applyVoteChange, which edits the Review2 in place and refreshes the
 * list.
 */
package com.qualaro.robin.kotlin.ui.reviewlist.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.core.model.AppConfig
import app.data.model.Product
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.mvvm.factory.ReviewViewModelFactory
import com.qualaro.robin.kotlin.data.model.request.VoteRequest
import com.qualaro.robin.kotlin.clienthistory.ImageItem
import com.qualaro.robin.kotlin.clienthistory.Review2
import com.qualaro.robin.kotlin.clienthistory.ReviewMedia
import com.qualaro.robin.kotlin.clienthistory.ReviewsResponse
import com.qualaro.robin.kotlin.data.viewmodel.ReviewViewModel
import com.qualaro.robin.kotlin.labels.TranslationKeys
import com.qualaro.robin.kotlin.session.PaginateListener
import com.qualaro.robin.kotlin.ui.reviewlist.adapter.ImagePagerAdapter
import com.qualaro.robin.kotlin.ui.reviewlist.adapter.ReviewAdapterKt
import com.qualaro.utils.Analytics
import com.qualaro.utils.ImageLoader
import com.qualaro.utils.PriceFormatter
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.horizontalview.CustomLinearLayoutManager
import com.qualaro.widget.indicator.ImageIndicatorAdapter
import com.qualaro.widget.other.CustomRatingBar
import com.qualaro.widget.other.FontTextView
import com.qualaro.robin.kotlin.customWidget.ProgressDialogManager

/**
 *
 * This class handles all the functionality of product review (Query Reviews; Load More Reviews; Vote Review;).
 *
 * Fragment - ReviewFragmentKt
 * Layout file - fragment_review_kt(.xml)
 * Parent Fragment - Fragment (Main)
 * List Adapter - ReviewAdapterKt
 *
 */
class ReviewFragmentKt : Fragment(), LifecycleObserver {

    /**
     * Members here are shared by every instance of the fragment, so the product last assigned is
     * the one any instance binds.
     */
    companion object {
        /**
         * Reading this before it is assigned throws; inside setupViews that exception is caught
         * and reported by onViewCreated.
         */
        lateinit var product: Product
        /**
         * showImagePopup function is to show Review Images/Videos on popup
         * @param mContext supply your Activity context
         */
        fun showImagePopup(
            mContext: Context,
            listImage: List<String>?,
            listVideo: List<ReviewMedia>?,
            activity: Activity
        ) {
            // Any failure while building the popup is logged and no dialog is shown. For example,
            // a null or empty listImage with a null listVideo throws at the listVideo!! below.
            try {
                val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.popup_image)
                val wmlp = WindowManager.LayoutParams()
                wmlp.copyFrom(dialog.window!!.attributes)
                wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
                dialog.window!!.setBackgroundDrawable(ColorDrawable(0x07000000))
                wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT
                wmlp.gravity = Gravity.CENTER
                dialog.window!!.attributes = wmlp
                val viewPager = dialog.findViewById<ViewPager>(R.id.viewPager)
                val rvIndicatorList = dialog.findViewById<RecyclerView>(R.id.rvIndicatorList)
                val videoPlay = dialog.findViewById<ImageView>(R.id.playVideo)
                // Images and videos go into one pager list, images first. Image items carry only
                // the path in the middle field; video items carry src and thumbnail. For example,
                // 2 images and 1 video give 3 pages, with the video at index 2.
                val imageItemList = ArrayList<ImageItem>()
                if (listImage != null)
                    for (path in listImage) imageItemList.add(ImageItem("", path, ""))
                if (listVideo != null)
                    for (video in listVideo) imageItemList.add(ImageItem(video.src, "", video.thumbnail))
                viewPager.adapter = ImagePagerAdapter(
                    mContext = mContext,
                    imageItems = imageItemList,
                    activity = activity
                )
                val indicatorAdapter = ImageIndicatorAdapter(mContext)
                indicatorAdapter.setSelectedIndex(0)
                // The indicator counts only one kind of media: images when there are any,
                // otherwise videos. With 2 images and 1 video the count is 2 while the pager holds
                // 3 pages, and the play icon stays hidden.
                var totalPage = 0
                if (listImage != null && listImage.isNotEmpty()) {
                    totalPage = listImage.size
                    videoPlay.visibility = View.GONE
                } else {
                    totalPage = listVideo!!.size
                    videoPlay.visibility = View.VISIBLE
                }
                indicatorAdapter.setIndicatorCount(totalPage)
                rvIndicatorList.layoutManager = CustomLinearLayoutManager(
                    mContext, RecyclerView.HORIZONTAL, false
                )
                rvIndicatorList.adapter = indicatorAdapter

                // Only page selection matters here: it moves the highlighted indicator and redraws
                // the whole indicator list.
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    }

                    override fun onPageSelected(position: Int) {
                        indicatorAdapter.setSelectedIndex(position)
                        indicatorAdapter.notifyDataSetChanged()
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })
                (dialog.findViewById(R.id.ivClose) as ImageView).setOnClickListener(View.OnClickListener {
                    dialog.dismiss()
                })
                dialog.show()
            } catch (e: Exception) {
                MyApplicationKt.logException(e, false)
                e.printStackTrace()
            }

        }
    }

    /**
     * Stays null until setupViews runs. applyVoteChange and loadReviews dereference it with !!, so
     * they depend on setupViews having run first.
     */
    private var adapter: ReviewAdapterKt? = null
    /**
     * Assigned in setupViews and added there as the RecyclerView's scroll listener.
     */
    private lateinit var paginateListener: PaginateListener

    /**
     * Built lazily so that requireContext is called only on first use, after the fragment is
     * attached. Scoping it to this fragment keeps the same ReviewViewModel across configuration
     * changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, ReviewViewModelFactory(requireContext())).get(ReviewViewModel::class.java)
    }

    //Override Functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Add Life Cycle Observer
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_review_kt, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen records another screen view.
        Analytics.trackScreen("Review Page", requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If setupViews throws, the exception is reported instead of crashing, and the views stay
        // only partly bound.
        try {
            setupViews()
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Order matters here: the adapter must exist before loadReviews reads its list. The progress
     * dialog shown here is dismissed only by a loadReviews outcome, either a callback or the
     * no-more-reviews branch.
     */
    private fun setupViews() {
        requireView().findViewById<FontTextView>(ViewIds.tvReviewTitle).text =
            StringUtils.fetchTranslation(TranslationKeys.userReviewsTitle(), this!!.resources
                    .getString(R.string.user_reviews_title_text))
        requireView().findViewById<ConstraintLayout>(ViewIds.clHeader)
            .setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR))
        val mContext: Context = requireContext()
        // Both callbacks look up the context and activity when clicked, not when created.
        // voteCallback hands the review id, vote string and Review2 to submitVote.
        adapter = ReviewAdapterKt(context = mContext,
            showImagePopupCallback={ imageList,videoList->
                    showImagePopup(requireContext(),
                        imageList,
                        videoList,
                        requireActivity())
            },
            voteCallback = { review_id,
                             vote_content,
                             item->
                submitVote(review_id,
                    vote_content,
                    item)
            },
            callerID = product.productID
        )
        val linearLayoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(ViewIds.rvReviewList).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(ViewIds.rvReviewList).adapter = adapter
        // This dialog covers the first page load and is closed by the first loadReviews result.
        ProgressDialogManager.show(requireContext())
        bindPrices()
        bindRating()
        //Instantiate Pagination
        paginateListener = PaginateListener(
            linearLayoutManager,
            { page, _, _ ->
                this.requireView().findViewById<LinearLayout>(ViewIds.llPaginateLoader).visibility = View.VISIBLE
                // The loader shown just above is hidden by the success callback, the error
                // callback and the no-more-reviews branch of loadReviews.
                loadReviews(page)
            }
        )
        // The listener is attached after the layout manager and adapter are set; the first page is
        // then requested directly with page 1.
        this.requireView().findViewById<RecyclerView>(ViewIds.rvReviewList).addOnScrollListener(this.paginateListener)
        //Fetch reviews starting with first page
        loadReviews(1)
    }

    /**
     * The retail price and discount are shown only when retail is above selling and non-zero.
     * Retail 100 and selling 80 show the retail price struck through and a discount of
     * (100-80)/100*100 = 20. Retail 80 and selling 100, equal prices, or retail 0 hide both. A
     * single null price reaching the < comparison throws from !!, and that exception is caught in
     * onViewCreated.
     */
    private fun bindPrices() {
        val retail_price = product.retailPrice
        val selling_price = product.sellingPrice
        // Select Price Bands
        if (retail_price == selling_price ||
            retail_price == 0f || retail_price!! < selling_price!!
        ) {
            //Hide Retail Price If Retail Price Equal To Or Less Than Selling Price
            requireView().findViewById<FontTextView>(ViewIds.tvRetailPrice).visibility = View.GONE
            requireView().findViewById<FontTextView>(ViewIds.tvDiscount).visibility = View.GONE
        } else {
            requireView().findViewById<FontTextView>(ViewIds.tvRetailPrice).visibility = View.VISIBLE
            requireView().findViewById<FontTextView>(ViewIds.tvDiscount).visibility = View.VISIBLE
            //set retail_price
            requireView().findViewById<FontTextView>(ViewIds.tvRetailPrice).text =
                PriceFormatter.formatPrice(
                    retail_price
                )
            requireView().findViewById<FontTextView>(ViewIds.tvRetailPrice).paintFlags =
                requireView().findViewById<FontTextView>(ViewIds.tvRetailPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            //set SellingPrice
            requireView().findViewById<FontTextView>(ViewIds.tvSellingPrice).text =
                PriceFormatter.formatPrice(selling_price)

            //set Discount Percentage
            var discount_percent = (retail_price - selling_price) / retail_price * 100
            // In this branch the percentage is positive unless the retail price is negative. For
            // example, retail -10 and selling -20 give -100, and the retail and discount views are
            // hidden again.
            if (discount_percent > 0) {
                requireView().findViewById<FontTextView>(ViewIds.tvDiscount).text =
                    PriceFormatter.formatDiscount(discount_percent)
            } else {
                requireView().findViewById<FontTextView>(ViewIds.tvRetailPrice).visibility = View.GONE
                requireView().findViewById<FontTextView>(ViewIds.tvDiscount).visibility = View.GONE
            }
        }
        // The selling price is set outside the if, so it appears even when the retail band is
        // hidden. In the else branch it is written twice with the same value.
        requireView().findViewById<FontTextView>(ViewIds.tvSellingPrice).text =
            PriceFormatter.formatPrice(selling_price)
        requireView().findViewById<FontTextView>(ViewIds.tvProductName).text = product.name
        // Both the placeholder and the error image come from StoreUiHelper.getRandomColorRes. A
        // load failure is only logged.
        try {
            ImageLoader.with(requireContext()).load(product.imageUrl)
                .placeholder(StoreUiHelper.getRandomColorRes())
                .error(StoreUiHelper.getRandomColorRes())
                .into(requireView().findViewById<ImageView>(ViewIds.ivProductImage))
        } catch (e: Exception) {
            MyApplicationKt.logException(e, false)
            e.printStackTrace()
        }

    }

    /**
     * A null averageRating or reviewCount throws at !!, is logged, and leaves the views from that
     * point on unset.
     */
    private fun bindRating() {
        try {
            requireView().findViewById<CustomRatingBar>(ViewIds.ratingBar).setScore(product.averageRating!!.toFloat())
            requireView().findViewById<FontTextView>(ViewIds.tvAverageRating).text =
                product.averageRating.toString()
            // This concatenated text is the fallback passed to fetchTranslation. In whichever
            // string comes back, {{REVIEWCOUNT}} is replaced with the count, so a count of 12
            // turns that placeholder into 12.
            var user_ratings =
                (resources.getString(R.string.based_on_text)
                        + product.reviewCount!!.toInt()
                        + resources.getString(R.string.user_ratings_text))
            requireView().findViewById<FontTextView>(ViewIds.tvRatingCount).text =
                StringUtils.fetchTranslation(TranslationKeys.reviewLabelTotalCount(),user_ratings)
                    .replace("{{REVIEWCOUNT}}",
                    product.reviewCount.toString()
                )
        } catch (e: Exception) {
            MyApplicationKt.logException(e, false)
            e.printStackTrace()
        }

    }


    /**
     *  This is to display a toast message to user
     *
     * @param msg supply your message to display
     */
    private fun showToast(msg: String) {
        // requireContext throws once the fragment is detached, for instance when a late network
        // callback calls this. The catch turns that into a logged exception instead of a crash.
        try {
            StoreUiHelper.showToast(requireContext(), msg)
        } catch (e: Exception) {
            MyApplicationKt.logException(e, false)
            e.printStackTrace()
        }

    }

    /**
     * After successful voting, update UI
     *
     * @param voteType supports 6 values: upvote, downvote, upvote-cancel, downvote-cancel, swap-to-upvote and swap-to-downvote
     *
     * 1. [upvote] - set upVoted to true; increment up_vote_count;
     * 2. [downvote] - set downVoted to true; increment down_vote_count;
     * 3. [upvote-cancel] - set upVoted to false; decrement up_vote_count;
     * 4. [downvote-cancel] - set downVoted to false; decrement down_vote_count;
     * 5. [swap-to-upvote] - set upVoted to true; increment up_vote_count; set downVoted to false; decrement down_vote_count;
     * 6. [swap-to-downvote] - set downVoted to true; increment down_vote_count; set upVoted to false; decrement up_vote_count;
     */
    private fun applyVoteChange(
        voteType: String?,
        item: Review2
    ) {
        // A null or unlisted voteType changes nothing, though the whole list is still refreshed
        // afterwards. For example, swap-to-downvote on votesUp 4 and votesDown 2 gives 3 and 3. A
        // null count throws at !!.
        when (voteType) {
            "upvote" -> {
                item.upVoted = true
                item.votesUp = item.votesUp!!.plus(1)
            }

            "downvote" -> {
                item.downVoted = true
                item.votesDown = item.votesDown!!.plus(1)
            }

            "upvote-cancel" -> {
                item.upVoted = false
                item.votesUp = item.votesUp!!.minus(1)
            }

            "downvote-cancel" -> {
                item.downVoted = false
                item.votesDown = item.votesDown!!.minus(1)
            }

            "swap-to-upvote" -> {
                item.upVoted = true
                item.downVoted = false
                item.votesUp = item.votesUp!!.plus(1)
                item.votesDown = item.votesDown!!.minus(1)
            }

            "swap-to-downvote" -> {
                item.upVoted = false
                item.downVoted = true
                item.votesUp = item.votesUp!!.minus(1)
                item.votesDown = item.votesDown!!.plus(1)
            }
        }
        //Update changes
        adapter!!.notifyDataSetChanged()
    }

    //Get more reviews
    private fun loadReviews(pageNumber: Int) {
        // Fetching stops once the number of loaded reviews equals product.reviewCount. With
        // reviewCount 25 and 20 loaded, the page is requested; with 25 loaded, the no-more-reviews
        // toast shows. A null reviewCount always fetches.
        try {
            val items = adapter!!.getReviewList()
            val savedReviewsCount = items.size
            val reviewCount: Int? = product.reviewCount
            //If fetched reviews count is not equal to review count of product, then fetch more reviews
            if (reviewCount == null || savedReviewsCount
                != reviewCount) {
                val productID: String = product.productID
                // Both callbacks dismiss the progress dialog and hide the pagination loader, so
                // the first load and later pages end the same way.
                this.viewModel.getReviews(productID, pageNumber, {
                        response ->
                    ProgressDialogManager.dismiss()
                    // The size is read before addAll, so the inserted range starts at the old end.
                    // With 10 items and a page of 10, notifyItemRangeInserted(10, 10) is called.
                    val curSize = (requireView().findViewById<RecyclerView>(ViewIds.rvReviewList).adapter as ReviewAdapterKt).itemCount
                    // An empty page appends nothing.
                    if (response.reviews.isNotEmpty()) {
                        adapter!!.getReviewList().addAll(response!!.reviews)
                        adapter!!.notifyItemRangeInserted(curSize, response.reviews.size)
                    }
                    //Hide paginate loader
                    requireView().findViewById<LinearLayout>(ViewIds.llPaginateLoader).visibility = View.GONE
                    }, {
                        // On failure nothing is appended and no message is shown.
                        ProgressDialogManager.dismiss()
                        requireView().findViewById<LinearLayout>(ViewIds.llPaginateLoader).visibility = View.GONE
                    })
            } else {
                // Reached when every review counted by the product is already loaded. The dialog
                // and loader are cleared, and the user gets a translated toast.
                ProgressDialogManager.dismiss()

                //Hide paginate loader
                requireView().findViewById<LinearLayout>(ViewIds.llPaginateLoader).visibility = View.GONE
                var noMoreReviewText: String = StringUtils.fetchTranslation(TranslationKeys.noMoreReviewsToast(),
                    this.getString(R.string.toast_no_more_reviews))
                showToast(noMoreReviewText)
            }
        } catch (e: Exception) {
            // Anything thrown while deciding or starting the request is reported with the true
            // flag instead of crashing the screen.
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
        }
    }


    //Update vote change to server
    private fun submitVote(
        review_id: String,
        vote_content: String,
        item: Review2
    ) {
        try {
            // The same vote_content string is sent to the server and later used as the voteType in
            // applyVoteChange. Local counts change only if it matches one of the names handled
            // there.
            val voteRequest: VoteRequest = VoteRequest(vote_content)
            // The error callback shows the error's toString output directly in a toast.
            this.viewModel.voteReview(review_id,
                voteRequest,
                { response ->
                    handleVote(response, vote_content, item)
                }, { error ->
                    StoreUiHelper.showToast(this.activity, error.toString())
                })
        } catch (e: Exception) {
            MyApplicationKt.reportException(e, true)
            e.printStackTrace()
            println(Unit)
        }
    }

    /**
     * Local vote state changes only after the server answers with status exactly "success". Any
     * other status shows vote_error and leaves the Review2 untouched.
     */
    private fun handleVote(
        it1: ReviewsResponse,
        vote_content: String,
        item: Review2
    ) {
        // After a successful vote, the thanks toast is shown before the counts and the list are
        // updated.
        if (it1.status == "success") {
            StoreUiHelper.showToast(this.activity, this.resources.getString(R.string.thanks_for_vote))
            this.applyVoteChange(vote_content, item)
        } else {
            StoreUiHelper.showToast(this.activity, this.resources.getString(R.string.vote_error))
        }
    }
}
