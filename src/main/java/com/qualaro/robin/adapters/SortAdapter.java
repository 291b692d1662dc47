/*
 * Lists sort titles as radio buttons in item_choice and checks the one whose index equals
 * selectedIndex. Neither setItems nor setSelectedIndex notifies the list, so the caller sets them
 * before the list is shown or refreshes it afterwards.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.qualaro.robin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sort orders of the sort dialog, with the current one marked.
 */
public class SortAdapter extends BaseAdapter {

    private final Context context;
    private List<String> titles = new ArrayList<>();
    /**
     * -1 matches no position, so no order is marked until setSelectedIndex is called; any
     * out-of-range index has the same effect.
     */
    private int selectedIndex = -1;

    public SortAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<String> titles) {
        this.titles = titles == null ? new ArrayList<String>() : titles;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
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
        RadioButton choice = convertView.findViewById(R.id.choice_radio);
        choice.setText(titles.get(position));
        // Set on every bind so a recycled row drops a stale check.
        choice.setChecked(position == selectedIndex);
        return convertView;
    }
}
