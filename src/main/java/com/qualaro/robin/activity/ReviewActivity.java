/*
 * Shows the reviews of one product, taken from the static currentProduct, which must be set before
 * the activity starts; without it the screen finishes at once. onCreate binds the product header
 * and rating summary, attaches the adapter, shows a blocking dialog and requests page 1. After
 * that the scroll listener pages through the reviews. canLoadMore gates each request, and
 * loadReviews' success callback re-opens it only when a page returns reviews. currentPage goes up
 * by one for each request, and the loadReviews callbacks hide the dialog or the footer spinner
 * again.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.R;
import com.qualaro.robin.adapters.ReviewsAdapter;
import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.utils.StringUtils;
import com.qualaro.utils.StoreUiHelper;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.PriceFormatter;
import com.qualaro.utils.ImageLoader;
import com.qualaro.widget.other.CustomRatingBar;
import com.qualaro.widget.other.FontTextView;

import store.core.data.remote.ReviewFetcher;
import app.data.model.Product;
import store.core.model.ProductReview;
import app.core.model.AppConfig;

import java.util.ArrayList;

public class ReviewActivity extends LocalizationActivity {
    ListView reviewsListView;
    LinearLayout progressLayout;
    CardView ratingCard;
    ReviewsAdapter reviewAdapter;
    AlertDialog progressDialog;
    ArrayList<ProductReview> reviews = new ArrayList<>();
    /**
     * Last page requested; it starts at 1 and only the scroll listener increments it, just before
     * calling loadReviews.
     */
    int currentPage = 1;
    /**
     * Static and set from outside this class; onCreate checks it for null before anything here
     * dereferences it.
     */
    public static Product currentProduct;
    /**
     * False while a page request is in flight, and after a page came back empty or failed, so
     * onScroll cannot start overlapping or endless requests.
     */
    boolean canLoadMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setLanguage(StringUtils.getLanguageCode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.activity_review);

        reviewsListView = (ListView) findViewById(R.id.reviews_listview);
        progressLayout = (LinearLayout) findViewById(R.id.llProgressReview);
        ratingCard = (CardView) findViewById(R.id.cvReviewRating);

        baseLayout.setBackgroundColor(Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));

        setupToolbar("RATING & REVIEWS");
        // bindProductDetails calls finish() when there is no product, but finish does not end this
        // method, so the explicit return below keeps bindRatings and loadReviews from
        // dereferencing null.
        bindProductDetails();
        if (currentProduct == null)
            return;
        bindRatings();

        reviewAdapter = new ReviewsAdapter(this);
        reviewsListView.setAdapter(reviewAdapter);

        // The first page uses the modal dialog; later pages use the footer progressLayout instead
        // (see loadReviews).
        showProgress();
        loadReviews(currentPage);

        // Paging cannot begin until the first page's success sets canLoadMore, so installing the
        // listener after the request is harmless.
        setupScrollListener();
    }

    /**
     * The title is set before the try, so it still shows if action-bar setup throws; such failures
     * are reported, and the close icon and back navigation are installed regardless.
     */
    private void setupToolbar(String title) {

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tvTitle = (FontTextView) findViewById(R.id.text_view_toolbar_title);
        tvTitle.setText(title);
        try {
            setSupportActionBar(mToolbar);
            tvTitle.setTextColor(getResources().getColor(R.color.primary_text_color));
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }


        mToolbar.setNavigationIcon(R.mipmap.ic_close_small);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        StoreUiHelper.setStatusBarColor(this, Color.parseColor(AppConfig.SYSTEM_BAR_COLOR));
    }

    private void bindProductDetails() {
        if (currentProduct != null) {
            FontTextView productNameTxt = (FontTextView) findViewById(R.id.product_name_textview);
            FontTextView retailPriceTxt = (FontTextView) findViewById(R.id.retail_price_textview);
            FontTextView sellingPriceTxt = (FontTextView) findViewById(R.id.selling_price_textview);
            FontTextView discountTxt = (FontTextView) findViewById(R.id.discount_textview);

            Float retail = currentProduct.getRetailPrice();
            Float selling = currentProduct.getSellingPrice();
            // The retail price and the discount are hidden when retail is zero or below selling,
            // since there is then no saving to show.
            if (retail == selling || retail == 0F || retail < selling) {
                retailPriceTxt.setVisibility(View.GONE);
                discountTxt.setVisibility(View.GONE);
            } else {
                retailPriceTxt.setVisibility(View.VISIBLE);
                discountTxt.setVisibility(View.VISIBLE);
                retailPriceTxt.setText(PriceFormatter.formatPrice(retail));
                sellingPriceTxt.setText(PriceFormatter.formatPrice(selling));
                // Percentage off retail: retail 200 and selling 150 give (50 / 200) * 100 = 25,
                // which goes to formatDiscount.
                float discount = ((retail - selling) / retail) * 100;
                if (discount > 0) {
                    discountTxt.setText(PriceFormatter.formatDiscount(discount));
                } else {
                    retailPriceTxt.setVisibility(View.GONE);
                    discountTxt.setVisibility(View.GONE);
                }
            }
            // Runs after both branches, so the selling price is always filled in even when the
            // discount views are hidden.
            sellingPriceTxt.setText(PriceFormatter.formatPrice(selling));
            productNameTxt.setText(currentProduct.getName());

            final ImageView imageView = (ImageView) findViewById(R.id.product_imageview);
            // The same placeholder is used while loading and on error; exceptions from the loader
            // are reported and the screen carries on.
            try {
                ImageLoader.with(this).load(currentProduct.getImageUrl())
                        .placeholder(StoreUiHelper.getPlaceholderDrawable(this, false))
                        .error(StoreUiHelper.getPlaceholderDrawable(this, false))
                        .into(imageView);
            } catch (Exception e) {
                MyApplicationKt.reportException(e, false);
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * Any exception here, such as a null average rating reaching toString, is reported and leaves
     * the rating views unfilled.
     */
    private void bindRatings() {
        try {
            CustomRatingBar ratingBar = (CustomRatingBar) findViewById(R.id.rating_bar);
            FontTextView avgRatingTxt = (FontTextView) findViewById(R.id.avg_rating_textview);
            FontTextView reviewCountTxt = (FontTextView) findViewById(R.id.review_count_textview);

            ratingBar.setScore(currentProduct.getAverageRating());
            avgRatingTxt.setText(currentProduct.getAverageRating().toString());
            reviewCountTxt.setText(currentProduct.getReviewCount() + "");
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Returns early if a dialog is already showing, so repeated calls never stack dialogs; the
     * user cannot cancel the dialog, and it stays until dismissProgress runs from a loadReviews
     * callback.
     */
    private void showProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                return;
            LayoutInflater li1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li1.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builderInner = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builderInner.setView(view);
            builderInner.setCancelable(false);
            progressDialog = builderInner.create();
            progressDialog.show();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Review Page", this);
    }

    /**
     * Fetches one page of reviews for currentProduct.productID; the page argument, not the
     * currentPage field, is what gets sent.
     */
    public void loadReviews(final int page) {
        // Reviews already on screen mean this is a later page, so the footer spinner is shown
        // instead of the dialog.
        if (reviews.size() > 0)
            progressLayout.setVisibility(View.VISIBLE);
        ReviewFetcher.fetchReviews(new ApiCallback<Product>() {
            @Override
            public void onError(String error) {
                // An error leaves canLoadMore false, so scrolling requests no further pages after
                // a failure.
                dismissProgress();
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(Product response) {
                dismissProgress();
                progressLayout.setVisibility(View.GONE);
                if (response != null) {
                    // Reviews build up in both this list and the adapter; onScroll compares this
                    // list's size with the item count and with the product's review total.
                    reviews.addAll(response.getReviews());
                    if (response.getReviews().size() > 0) {
                        reviewAdapter.addReviews(response.getReviews());
                        reviewAdapter.notifyDataSetChanged();
                        // An empty page never reaches this line, which leaves canLoadMore false
                        // and ends paging.
                        canLoadMore = true;
                        Log.e("PAGE....", "Loaded..." + currentPage);
                    }
                }
            }
        }, currentProduct.productID, page);
    }

    public void setupScrollListener() {
        reviewsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int visibleItems = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index just past the last visible row: with first row 4 and 6 rows visible this
                // gives 10.
                visibleItems = firstVisibleItem + visibleItemCount;
                // The summary card is hidden once more than ten rows are reached and shown again
                // when the user scrolls back.
                if (visibleItems > 10) {
                    ratingCard.setVisibility(View.GONE);
                } else {
                    ratingCard.setVisibility(View.VISIBLE);
                }
                if (totalItemCount <= 0)
                    return;
                // Request the next page once the last loaded review is visible and more reviews exist
                if (totalItemCount == visibleItems && totalItemCount == reviews.size() && reviews.size() < currentProduct.getReviewCount() && canLoadMore) {
                    // Cleared before the request so the repeated onScroll calls during the fetch
                    // do not send it again; for example, with 10 of 25 reviews loaded and rows 4
                    // to 9 visible, page 2 is requested exactly once.
                    canLoadMore = false;
                    currentPage++;
                    loadReviews(currentPage);
                }
            }
        });
    }
}
