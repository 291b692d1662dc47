/*
 * Turns the JSON object in analyticsData into up to five pager tabs of product statistics, in the
 * order most viewed, wishlist, cart, sold and searched. Each key present is read as an array, each
 * entry becomes a ProductStat, and the list goes to a new ProductVPFragment added to
 * AnalyticsPagerAdapter under its tab title. The adapter is attached to the ViewPager and tab
 * strip only after all tabs are built. analyticsData must hold the object before onCreateView
 * runs; a key that is absent yields no tab.
 */
package com.qualaro.robin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.qualaro.robin.R;
import com.qualaro.robin.adapters.AnalyticsPagerAdapter;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.widget.customTabLayout.CustomTabLayout;

import model.ProductStat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductAnalyticsFragment extends Fragment {

    CustomTabLayout tabLayout;
    ViewPager viewPager;
    AnalyticsPagerAdapter pagerAdapter;
    JSONObject analyticsData;

     public ProductAnalyticsFragment() {
        // Required empty public constructor
        new ArrayList<>();
     }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_product_analytics, container, false);
        initTabs(v);
        return v;
    }

    public void initTabs(final View view) {
        tabLayout = view.findViewById(R.id.tabProductAnalytics);
        viewPager = view.findViewById(R.id.vpProductAnalytics);
        // Uses the child fragment manager because the tab pages are fragments nested inside this
        // one.
        pagerAdapter = new AnalyticsPagerAdapter(getChildFragmentManager());
        populateTabs();
    }

    /**
     * Any exception, such as a key whose value is not an array, is reported and stops the method
     * before setAdapter, so the pager gets no adapter at all.
     */
    public void populateTabs() {
        try {
             ArrayList<ProductStat> productStats;
            ProductStat stat;
            // Most viewed product
            if(analyticsData.has("most_visited_products")){
                productStats = new ArrayList<>();
                JSONArray mostViewedProducts = analyticsData.getJSONArray("most_visited_products");
                for(int i = 0;i<mostViewedProducts.length();i++){
                    JSONObject productStat = mostViewedProducts.getJSONObject(i);
                    // Most-viewed entries fill the label and handle slots with their counts and
                    // leave the key slot empty. optString and optInt give "" and 0 for absent
                    // fields, so {"label":"Hat","label_doc_count":3} becomes ProductStat("", 0,
                    // "Hat", 3, "", 0).
                    stat = new ProductStat("",0, productStat.optString("label"),
                            productStat.optInt("label_doc_count"), productStat.optString("handle"),
                            productStat.optInt("handle_doc_count"));
                    productStats.add(stat);
                }
                // The same title is the tab label and is also passed to the page, which matches it
                // to choose its empty-state message.
                pagerAdapter.addFragment(ProductVPFragment.newInstance(productStats, getResources().getString(R.string.str_tab_viewed)),getResources().getString(R.string.str_tab_viewed));
            }

            // Wishlist
            if(analyticsData.has("most_favorite_product")){
                productStats = new ArrayList<>();
                JSONArray favoriteProducts = analyticsData.getJSONArray("most_favorite_product");
                for(int i = 0;i<favoriteProducts.length();i++){
                    JSONObject productStat = favoriteProducts.getJSONObject(i);
                    // This list and the cart, sold and searched lists use only key and doc_count,
                    // leaving the label and handle slots empty and zero.
                    stat = new ProductStat(productStat.optString("key"),
                            productStat.optInt("doc_count"), "", 0, "",0);
                    productStats.add(stat);
                }
                pagerAdapter.addFragment(ProductVPFragment.newInstance(productStats, getResources().getString(R.string.str_tab_wishlist)),getResources().getString(R.string.str_tab_wishlist));
            }

            //Cart
            if(analyticsData.has("most_added_cart_products")){
                productStats = new ArrayList<>();
                JSONArray favoriteProducts = analyticsData.getJSONArray("most_added_cart_products");
                for(int i = 0;i<favoriteProducts.length();i++){
                    JSONObject productStat = favoriteProducts.getJSONObject(i);
                    stat = new ProductStat(productStat.optString("key"),
                            productStat.optInt("doc_count"), "", 0,"", 0);
                    productStats.add(stat);
                }
                pagerAdapter.addFragment(ProductVPFragment.newInstance(productStats, getResources().getString(R.string.str_tab_cart)),getResources().getString(R.string.str_tab_cart));
            }

            // Sold
            if(analyticsData.has("top_sold_products")){
                productStats = new ArrayList<>();
                JSONArray topSoldProducts = analyticsData.getJSONArray("top_sold_products");
                for(int i = 0;i<topSoldProducts.length();i++){
                    JSONObject productStat = topSoldProducts.getJSONObject(i);
                    stat = new ProductStat(productStat.optString("key"),
                            productStat.optInt("doc_count"), "",0,"",0);
                    productStats.add(stat);
                }
                pagerAdapter.addFragment(ProductVPFragment.newInstance(productStats, getResources().getString(R.string.str_tab_sold)),getResources().getString(R.string.str_tab_sold));
            }

            //Searched
            if(analyticsData.has("products_by_keyword_chart")){
                productStats = new ArrayList<>();
                JSONArray topSearchedProducts = analyticsData.getJSONArray("products_by_keyword_chart");
                for(int i = 0;i<topSearchedProducts.length();i++){
                    JSONObject productStat = topSearchedProducts.getJSONObject(i);
                    stat = new ProductStat(productStat.optString("key"),
                            productStat.optInt("doc_count"), "",0,"", 0);
                    productStats.add(stat);
                }
                pagerAdapter.addFragment(ProductVPFragment.newInstance(productStats, getResources().getString(R.string.str_tab_searched)),getResources().getString(R.string.str_tab_searched));
            }

            // Attached once, after every addFragment call, so the pager sees the full set of tabs.
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setViewPager(viewPager);
        } catch (Exception e) {
            MyApplicationKt.reportException(e,false);
            e.printStackTrace();
        }

    }

}
