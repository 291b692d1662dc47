/*
 * Supplies the province rows of a picker, each showing getStateName in the item_text view of
 * item_search_text. setProvinces swaps the list, turning null into an empty one, without
 * notifying, so the caller refreshes the list after a country change.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.robin.R;

import app.core.model.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * The states (provinces) of the chosen country in the address form's state picker.
 */
public class StateListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Never null, which keeps getCount at zero for a country with no provinces.
     */
    private List<Country.Province> provinces;

    public StateListAdapter(Context context, List<Country.Province> provinces) {
        this.context = context;
        this.provinces = provinces == null ? new ArrayList<Country.Province>() : provinces;
    }

    public void setProvinces(List<Country.Province> provinces) {
        this.provinces = provinces == null ? new ArrayList<Country.Province>() : provinces;
    }

    @Override
    public int getCount() {
        return provinces.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Country.Province itself, so a click listener can read the chosen province
        // from the adapter.
        return provinces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_text)).setText(provinces.get(position).getStateName());
        return convertView;
    }
}
