/*
 * Shows four conversion funnel counts (products viewed, added to cart, checkout clicks, purchases)
 * from the "app_funnel" object of analyticsData, with each number drawn at twice the label size.
 * bindViews looks up the four text views and at once calls loadFunnelStats, so analyticsData has
 * to be set before the view is created; a null value throws inside the try and is reported through
 * reportException.
 */
package com.qualaro.robin.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.qualaro.robin.R;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.widget.other.FontTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ConversionFunnelAnalyticsFragment extends Fragment {
    FontTextView productViewedView;
    FontTextView addedToCartView;
    FontTextView checkoutView;
    FontTextView purchasedView;
    JSONObject analyticsData;

    public ConversionFunnelAnalyticsFragment() {
        new HashMap<>();
        new ArrayList<>();
    }

    public void loadFunnelStats() {
        try {
            if(analyticsData.has("app_funnel")) {
                // optInt returns 0 when a key is missing, so a partial funnel object still fills
                // all four lines.
                int productVisited = analyticsData.getJSONObject("app_funnel").optInt("most_product_visited_count");
                int addToCart = analyticsData.getJSONObject("app_funnel").optInt("add_to_cart_products_count");
                int checkoutClicked = analyticsData.getJSONObject("app_funnel").optInt("checkout_click_count");
                int purchased = analyticsData.getJSONObject("app_funnel").optInt("order_data_count");

                productViewedView.setText(highlightNumber("Product Viewed - " + productVisited, String.valueOf(productVisited), 2));
                addedToCartView.setText(highlightNumber("Added To Cart - " + addToCart, String.valueOf(addToCart), 2));
                checkoutView.setText(highlightNumber("Checkout Click - " + checkoutClicked, String.valueOf(checkoutClicked), 2));
                purchasedView.setText(highlightNumber("Purchased - " + purchased, String.valueOf(purchased), 2));
            }
        }catch (Exception e){
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversion_funnel_analytics, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Enlarges the first occurrence of numberToHighlight. Example: "Purchased - 7" finds "7" at
     * index 12 and scales characters 12 to 13 by highlightSize. The number must appear in the
     * string, because indexOf returning -1 makes setSpan throw.
     */
    public Spannable highlightNumber(String fullString, String numberToHighlight, float highlightSize) {
        Spannable WordToSpan = new SpannableString(fullString);
        int firstNumIndex = WordToSpan.toString().indexOf(numberToHighlight);
        WordToSpan.setSpan(new RelativeSizeSpan(highlightSize), firstNumIndex,
                firstNumIndex + numberToHighlight.length(),
                0
        );
        return WordToSpan;
    }

    public void bindViews(View view) {
        productViewedView = (FontTextView) view.findViewById(R.id.tvTop1);
        addedToCartView = (FontTextView) view.findViewById(R.id.tvTop2);
        checkoutView = (FontTextView) view.findViewById(R.id.tvTop3);
        purchasedView = (FontTextView) view.findViewById(R.id.tvTop4);
        loadFunnelStats();
    }

}
