/*
 * Feeds the filter-name column from a list of FilterItem and draws the entry at selectedIndex as
 * the open one. setItems swaps in the list and the open index together but does not call
 * notifyDataSetChanged, so the caller must refresh the list view. Each row's dot comes from
 * hasSelection, which checks a slider's range or a list filter's values.
 */
package com.qualaro.robin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaro.robin.R;

import store.data.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter names down the side of the filter screen. The open filter is drawn on white in bold,
 * the others on grey; a filter with a selection gets a dot after its name.
 */
public class FilterTitleAdapter extends BaseAdapter {

    private final Context context;
    private List<FilterItem> items = new ArrayList<>();
    /**
     * Index of the open filter. It is only compared with row positions, so an index outside the
     * list leaves every row grey.
     */
    private int selectedIndex = 0;

    public FilterTitleAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<FilterItem> items, int selectedIndex) {
        this.items = items == null ? new ArrayList<FilterItem>() : items;
        this.selectedIndex = selectedIndex;
    }

    /**
     * A slider counts as selected only when it has a range whose isRangeSelected is true. Any
     * other type is selected if at least one of its values is, and an empty value list means none.
     */
    private static boolean hasSelection(FilterItem item) {
        if ("slider".equals(item.getType())) {
            return item.getRange() != null && item.getRange().isRangeSelected();
        }
        for (FilterItem.FilterValue value : item.getFilterValues()) {
            if (value.isSelected()) return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false);
        }
        FilterItem item = items.get(position);
        TextView title = convertView.findViewById(R.id.item_text);
        title.setText(hasSelection(item) ? item.getFilterTitle() + " •" : item.getFilterTitle());
        boolean open = position == selectedIndex;
        title.setTypeface(null, open ? Typeface.BOLD : Typeface.NORMAL);
        convertView.setBackgroundColor(open ? Color.WHITE : Color.parseColor("#EEEEEE"));
        return convertView;
    }
}
