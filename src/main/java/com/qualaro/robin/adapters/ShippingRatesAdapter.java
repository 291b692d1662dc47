/*
 * Lists shipping rates as radio buttons in item_choice and checks the one at selectedPosition.
 * Each button's label is the rate title, two spaces, then the formatted price. setSelectedPosition
 * notifies the list so every row re-renders, which keeps only one button checked.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.qualaro.robin.R;
import com.qualaro.utils.PriceFormatter;

import app.store.model.ShippingRate;

import java.util.ArrayList;
import java.util.List;

/**
 * The shipping rates offered for the checkout, title and price, with the chosen one marked.
 * Taps are handled by the list's item click listener, which calls setSelectedPosition.
 */
public class ShippingRatesAdapter extends BaseAdapter {

    private final Context context;
    private final List<ShippingRate> rates;
    /**
     * Starts at 0, so the first rate shows as chosen before any tap; with no rates, nothing is
     * checked.
     */
    private int selectedPosition = 0;

    public ShippingRatesAdapter(Context context, List<ShippingRate> rates) {
        this.context = context;
        this.rates = rates == null ? new ArrayList<ShippingRate>() : rates;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public Object getItem(int position) {
        return rates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_choice, parent, false);
        }
        ShippingRate rate = rates.get(position);
        RadioButton choice = convertView.findViewById(R.id.choice_radio);
        // For example, a rate titled Standard shows as Standard, two spaces, then whatever
        // formatPrice returns for its price.
        choice.setText(rate.title + "  " + PriceFormatter.formatPrice(rate.price));
        // Set on every bind so a recycled row never keeps an old check.
        choice.setChecked(position == selectedPosition);
        return convertView;
    }
}
