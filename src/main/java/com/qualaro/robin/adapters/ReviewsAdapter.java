/*
 * Accumulates product reviews in a list the adapter owns and only grows. Each review is rendered
 * in item_review as author, star rating, title, message and creation date. Pages are appended in
 * arrival order, and addReviews does not notify the list, so the caller refreshes it after each
 * page.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.qualaro.robin.R;

import store.core.model.ProductReview;

import java.util.ArrayList;
import java.util.List;

/**
 * The product's reviews, page after page as they load: author, stars, title, text and date.
 */
public class ReviewsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Only ever appended to, so reviews already shown keep their positions as new pages arrive.
     */
    private final List<ProductReview> reviews = new ArrayList<>();

    public ReviewsAdapter(Context context) {
        this.context = context;
    }

    public void addReviews(List<ProductReview> page) {
        // A null page is ignored instead of clearing the list or failing.
        if (page != null) reviews.addAll(page);
    }

    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public Object getItem(int position) {
        return reviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false);
        }
        // All five views are looked up again on each bind, as no holder is kept.
        ProductReview review = reviews.get(position);
        ((TextView) convertView.findViewById(R.id.review_author)).setText(review.getAuthor());
        ((RatingBar) convertView.findViewById(R.id.review_rating)).setRating(review.getRating());
        ((TextView) convertView.findViewById(R.id.review_title)).setText(review.getTitle());
        ((TextView) convertView.findViewById(R.id.review_message)).setText(review.getMessage());
        ((TextView) convertView.findViewById(R.id.review_date)).setText(review.getCreatedAt());
        return convertView;
    }
}
