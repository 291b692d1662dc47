/*
 * Fills a two-column grid with one StatItem tile per analytics key found in analyticsData, in a
 * fixed order: sessions, wishlist, orders, sales, average order value, installs. Missing keys add
 * no tile, and negative counts are shown as 0. Money tiles are prefixed with the currency text
 * taken from "currency_format" with the "{{amount}}" placeholder removed. analyticsData has to be
 * set before the view is created; any failure is reported through reportException and the list is
 * left without an adapter.
 */
package com.qualaro.robin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualaro.robin.R;
import com.qualaro.robin.adapters.StatsAdapter;
import com.qualaro.robin.kotlin.MyApplicationKt;

import app.core.model.StatItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class EventAnalyticsFragment extends Fragment {
    /**
     * Captured in onCreate, which runs before onCreateView, so it is available when the layout
     * manager and adapter are built.
     */
    Context hostContext;
    JSONObject analyticsData;
    RecyclerView eventList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_analytics, container, false);

        setupRecyclerView(view);

        return view;
    }

    public void setupRecyclerView(View view) {
        eventList = (RecyclerView) view.findViewById(R.id.rvEventList);
        eventList.setLayoutManager(new GridLayoutManager(hostContext, 2));
        loadEvents();
    }

    public void loadEvents() {
        try {
            ArrayList<StatItem> events = new ArrayList<>();
            int sessionCount = 0, sales = 0, ordersCount = 0, wishlistCount = 0, installs = 0;
            float averageOrderValue = 0.0f;
            String currency = "";
            // Example: a format of "${{amount}}" leaves "$", so a sales value of 120 becomes "$
            // 120".
            if(analyticsData.has("currency_format")) {
                currency = analyticsData.optString("currency_format").replace("{{amount}}", "");
            }
            if (analyticsData.has("mobile_session_count")) {
                sessionCount = analyticsData.optInt("mobile_session_count");
                sessionCount = sessionCount > 0 ? sessionCount : 0;
                events.add(new StatItem(getResources().getString(R.string.str_mobile_session_count), String.valueOf(sessionCount)));
            }
            if (analyticsData.has("total_wishlist_count")) {
                wishlistCount = analyticsData.optInt("total_wishlist_count");
                wishlistCount = wishlistCount > 0 ? wishlistCount : 0;
                events.add(new StatItem(getResources().getString(R.string.str_total_wishlist_count), String.valueOf(wishlistCount)));
            }
            if (analyticsData.has("total_orders")) {
                ordersCount = analyticsData.optInt("total_orders");
                ordersCount = ordersCount > 0 ? ordersCount : 0;
                events.add(new StatItem(getResources().getString(R.string.str_total_orders), String.valueOf(ordersCount)));
            }
            if (analyticsData.has("total_sales")) {
                // optInt truncates a decimal value, so 120.75 in sales is shown as 120.
                sales = analyticsData.optInt("total_sales");
                sales = sales > 0 ? sales : 0;
                events.add(new StatItem(getResources().getString(R.string.str_total_sales), currency + " " + String.valueOf(sales)));
            }
            if (analyticsData.has("average_order_value")) {
                averageOrderValue = (float) analyticsData.optDouble("average_order_value", 0.0);
                // A positive average shows the raw JSON string, keeping its decimals (45.5 gives
                // "$ 45.5"). Zero, a negative or a non-numeric value shows "0".
                events.add(new StatItem(getResources().getString(R.string.str_average_order_value), currency + " " + (averageOrderValue <= 0.0f ? 0 : analyticsData.optString("average_order_value"))));
            }

            if (analyticsData.has("total_installs")) {
                installs = analyticsData.optInt("total_installs");
                installs = installs > 0 ? installs : 0;
                events.add(new StatItem(getResources().getString(R.string.str_total_installs), String.valueOf(installs)));
            }

            // The adapter is set only after every present key has been read, so an exception
            // partway through leaves the grid empty rather than partly filled.
            StatsAdapter adapter = new StatsAdapter(events, hostContext);
            eventList.setAdapter(adapter);
        }catch (Exception e){
            MyApplicationKt.reportException(e, false);
            e.printStackTrace();
        }
    }

}
